/*
 * Lazily builds one shared LoginSecurityEventManager from static settings read out of a web app
 * config. setLogger and loadParamsConfig must run before the first getInstance, because the
 * settings are captured only when the instance is built.
 */
package zalmeno.securityevents;

import zalmeno.tomcatutils.WebAppConfig;

import org.slf4j.Logger;

public class LoginSEManagerFactory {
    private static final Object lock = new Object();
    public static volatile LoginSecurityEventManager instance;
    public static Long retentionTime;
    public static String securityEventTableName;
    public static Integer koSuspendTime;
    public static Integer koSuspendThreshold;
    public static Integer koSuspendAttemps;
    public static Logger logger;

    private LoginSEManagerFactory(){
    
    }


    public static LoginSecurityEventManager getInstance() {
        if (instance != null) {
            return instance;
        }
        // Double-checked locking: the volatile field serves the fast path, and the recheck under
        // the lock keeps two threads from both creating an instance.
        synchronized (lock) {
            if (instance == null) {
		// If loadParamsConfig never ran, the null retentionTime is unboxed into a long parameter
		// and throws NullPointerException.
		instance=new LoginSecurityEventManager(logger,koSuspendThreshold, koSuspendAttemps,securityEventTableName,true, retentionTime);
            }
	}
	return instance;
    }

    public static void setLogger(Logger logger){
        LoginSEManagerFactory.logger=logger;
    }
    
    public static void loadParamsConfig(WebAppConfig config) {
        try {
            securityEventTableName = config.getProperty("tabella_eventi_sicurezza", "eventi_sicurezza");
            koSuspendTime = config.getPropertyInt("ko_suspend_time", 10);
            retentionTime = config.getPropertyLong("retentionTime", 1000 * 60 * 10);
            koSuspendThreshold = config.getPropertyInt("ko_suspend_threshold", 10);
            koSuspendAttemps = config.getPropertyInt("ko_suspend_attemps", 5);
        } catch (Exception ex) {
            logger.error("errore nei parametri config:",ex.getMessage(),ex);
        }
    }

}
