package zalmeno.tomcatutils;

import java.io.InputStream;
import java.util.Properties;

public class Version {
	public static String PARAMETER_VERSION = "version";
	public static String DEFAULT_VERSION = "";

	public static String DEBUG_VERSION = "DEBUG VERSION";

	/*
	 * va verificato quando si cambia il progetto
	 */
	public static String MAVEN_PROPERTIES_FILE_PATH="META-INF/maven/it.arubapec/zalmeno/pom.properties";

	private static String version = null;

	public static String getVersion(){
		// The result is cached in a static field, so it is computed only until the first non-null
		// value is found.
		if(version != null){
			return version;
		}

		// recupero della versione dal file pom.properties di maven
		try (InputStream is = Version.class.getClassLoader().getResourceAsStream(MAVEN_PROPERTIES_FILE_PATH)) {
			Properties p = new Properties();
			if (is != null)
			{
				p.load(is);
				// If the file exists but has no version key, the non-null default is stored and
				// the manifest lookup below is skipped.
				version = p.getProperty(PARAMETER_VERSION, DEFAULT_VERSION);
			}

		}catch(Exception e){}

		// recupero della versione del file Manifest come package
		if (version == null)
		{
			Package aPackage = Version.class.getPackage();
			if (aPackage != null) {
				version = aPackage.getImplementationVersion();
				if (version == null) {
					version = aPackage.getSpecificationVersion();
				}
			}
		}
		
		// versione di debug se non e stata trovata altra versione
		if(version == null){
			version = DEBUG_VERSION; 
		}
		
		return version;
	}
}
