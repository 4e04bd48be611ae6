package zalmeno.file.util;

/**
 * Chiusura di risorse ignorando gli eventuali errori
 */
public class ClosableUtils {

	public static void closeQuietly(AutoCloseable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception ex) {
				// no op
			}
		}
	}

}
