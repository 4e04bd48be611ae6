/*
 * Builds an EllipsLogger for a web app or a job from a WebAppConfig, choosing its directory, file
 * name, level, pattern, appenders and rolling limits. The single static method createLogger first
 * resolves the log directory, then maps the logger name, then reads each setting with a fallback
 * default, and finally passes a LoggerConfig to EllipsLoggerFactory. It also writes some defaults
 * back into the config: a missing log_debug is set in memory, and a missing or rejected pattern is
 * set and saved. Exceptions are caught and reported, so callers may receive null instead of an
 * exception.
 */
package zalmeno.tomcatutils.logging;

import zalmeno.tomcatutils.WebAppConfig;

import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.ellips.capi.logging.LoggerConfig;
import it.actalis.ellips.capi.logging.LoggerLevel;

import java.io.File;
import java.net.InetAddress;

public class WebAppLogger {
    /**
     * Last-resort log directory, used when neither log_dir nor a job or Catalina base yields one.
     */
    public static final String TMP_DIR = "/tmp/";
    public static final String LOG_DIR = "/logs/";
    public static final String LOG_EXT = ".log";

    public static final String PARAMETER_LOG_PATTERN = "log_pattern";
    public static final String PARAMETER_LOG_OUTPUT_FORMAT = "log_output_format";
    /**
     * Default layout pattern; it also replaces any configured pattern that contains %-5level or
     * %throwable{full}.
     */
    public static final String DEFAULT_LOG_PATTERN = "%d [%t] [%p] %C{1}.%M(%F:%L) - %m%n";

    public static final String PARAMETER_LOG_DIR = "log_dir";

    public static final String PARAMETER_LOGGER_TYPE = "log_type";
    public static final String DEFAULT_PARAMETER_LOGGER_TYPE = "FILE";

    public static final String PARAMETER_LOG_DEBUG = "log_debug";
    public static final boolean DEFAULT_PARAMETER_LOG_FILE_WITH_HOST = false;

    public static final String PARAMETER_LOG_FILE_WITH_HOST = "log_file_with_host";

    public static final String DEFAULT_LOG_DEBUG = "false";
    
    public static final String PARAMETER_ZALMENO_DEBUG = "esecutiry.webapp.debug";


    public static final String ENABLE_DAILY_ROLLING = "log_enable_daily_rolling";

    public static final String SPACE_ROLLING_MB = "log_space_rolling_mb";

    public static final String TIME_ROLLING_MSEC = "log_time_rolling_msec";

    /**
     * Each app-name constant is paired with the log name that replaces it in createLogger, but
     * only when both the configured app name and the requested logger name equal that constant.
     */
    public static final String APP_NAME_ARUBA_ID_SERVER = "ArubaIDServer";
    public static final String LOG_NAME_ARUBA_ID_SERVER = "arubaidserver";
    public static final String APP_NAME_ARS_PROVISIONER = "ARSProvisioner";
    public static final String LOG_NAME_ARS_PROVISIONER = "arspservice";
    public static final String APP_NAME_ARUBA_SIGNER_SERVICE = "ArubaSignerService";
    public static final String LOG_NAME_ARUBA_SIGNER_SERVICE = "signer_service";
    public static final String APP_NAME_ARUBA_ID_FE = "ArubaIDFe";
    public static final String LOG_NAME_ARUBA_ID_FE = "arubaidserver_fe";

    public static final String DEFAULT_DAILY_ROLLING_PATTERN = "yyyy-MM-dd";

    public static EllipsLogger createLogger(WebAppConfig conf, String loggername) {
        EllipsLogger logger = null;
        String strLogDir = null;
        try {

            /**
             * Inizializzazione directory base di logging
             */
            try {
                // A failing lookup is swallowed, so the directory falls through to the derived
                // defaults below.
                strLogDir = conf.getProperty(PARAMETER_LOG_DIR);
            } catch (Exception ee) {
            }

            if (strLogDir == null || "".equals(strLogDir)) {
                // For jobs the config file is expected one level below the app home: e.g.
                // /opt/app/conf/x.properties gives parent /opt/app/conf, then /opt/app, so the log
                // dir is /opt/app/logs/.
                if (conf.getConfigType() == WebAppConfig.CONFIG_TYPE_JOB) {
                    String appConfHomePath = conf.getConfigFile().getParent();
                    String appHomePath = new File(appConfHomePath).getParent();
                    if (conf.getPropertyBoolean(PARAMETER_LOG_DEBUG, false)) {
                        System.out.println("Job Dir :" + appHomePath);
                    }
                    strLogDir = appHomePath + LOG_DIR;
                } else {
                    // If the Catalina base system property is absent, strLogDir stays null and the
                    // /tmp/ fallback below applies.
                    String strCatalina = System.getProperty(WebAppConfig.PARAMETER_SYSTEM_CATALINA_BASE);
                    if (conf.getPropertyBoolean(PARAMETER_LOG_DEBUG, false)) {
                        System.out.println("Catalina Dir: " + strCatalina);
                    }
                    if (strCatalina != null) {
                        strLogDir = strCatalina + LOG_DIR;
                    }
                }
            }
            if (strLogDir == null || "".equals(strLogDir)) {
                strLogDir = TMP_DIR;
            }
            if (strLogDir == null || "".equals(strLogDir)) {
                return null;
            }

            /**
             * Configurazioni nome log
             *
             */
            String log_name = loggername;
            if (conf.getAppname() != null) {
                if (APP_NAME_ARUBA_ID_SERVER.equals(conf.getAppname()) && APP_NAME_ARUBA_ID_SERVER.equals(log_name)) {
                    log_name = LOG_NAME_ARUBA_ID_SERVER;
                }
                if (APP_NAME_ARS_PROVISIONER.equals(conf.getAppname()) && APP_NAME_ARS_PROVISIONER.equals(log_name)) {
                    log_name = LOG_NAME_ARS_PROVISIONER;
                }
                if (APP_NAME_ARUBA_SIGNER_SERVICE.equals(conf.getAppname()) && APP_NAME_ARUBA_SIGNER_SERVICE.equals(log_name)) {
                    log_name = LOG_NAME_ARUBA_SIGNER_SERVICE;
                }
                if(APP_NAME_ARUBA_ID_FE.equals(conf.getAppname()) && APP_NAME_ARUBA_ID_FE.equals(log_name)) {
                    log_name = LOG_NAME_ARUBA_ID_FE;
                }
            }

            // Lettura informazioni da parametri di configurazione
            String debug = conf.getProperty(PARAMETER_LOG_DEBUG);
            // The default is stored in conf only; the local debug variable stays null, so this
            // call still selects INFO below.
            if (debug == null) {
                // Inizializzazione parametro by default
                conf.setProperty(PARAMETER_LOG_DEBUG, DEFAULT_LOG_DEBUG);
            }
            String type = conf.getProperty(PARAMETER_LOGGER_TYPE, DEFAULT_PARAMETER_LOGGER_TYPE);

            boolean isLogFileWithHost = conf.getPropertyBoolean(PARAMETER_LOG_FILE_WITH_HOST,DEFAULT_PARAMETER_LOG_FILE_WITH_HOST);
            
            String outputFormat = conf.getProperty(PARAMETER_LOG_OUTPUT_FORMAT,"TEXT");
            
            String pattern = conf.getProperty(PARAMETER_LOG_PATTERN);
            // The default is written back and save is called, so the stored config carries the
            // pattern for later reads.
            if (pattern == null) {
                // Inizializza il pattern di log di default
                pattern = DEFAULT_LOG_PATTERN;
                conf.setProperty(PARAMETER_LOG_PATTERN, pattern);
                conf.save();
            } else {
                // A pattern containing either of these two tokens is discarded in favour of the
                // default, which is then saved the same way.
                if (pattern.contains("%-5level") || pattern.contains("%throwable{full}")) {
                    pattern = DEFAULT_LOG_PATTERN;
                    conf.setProperty(PARAMETER_LOG_PATTERN, pattern);
                    conf.save();
                }
            }
            
            String strLogEnableDaily = null;
            try {
                strLogEnableDaily = conf.getProperty(ENABLE_DAILY_ROLLING);
            } catch (Exception ee) {
            }
            boolean enableDailyRolling = true;
            // Daily rolling is on by default; only a case-insensitive "false" turns it off.
            if (strLogEnableDaily != null && strLogEnableDaily.equalsIgnoreCase("false")) {
                enableDailyRolling = false;
            }
            
            String strLogSpaceRollingMB = null;
            try {
                strLogSpaceRollingMB = conf.getProperty(SPACE_ROLLING_MB);
            } catch (Exception ee) {
            }

            // An absent, empty or non-numeric value leaves 0; e.g. "abc" fails parseInt and keeps
            // 0. The time limit below follows the same rule.
            int spaceRollingMB = 0;
            if (strLogSpaceRollingMB != null && !strLogSpaceRollingMB.isEmpty()) {
                try {
                    spaceRollingMB = Integer.parseInt(strLogSpaceRollingMB);
                } catch (NumberFormatException ignore) {

                }
            }
            
            String strLogTimeRollingMSec = null;
            try {
                strLogTimeRollingMSec = conf.getProperty(TIME_ROLLING_MSEC);
            } catch (Exception ee) {
            }
          
            int timeRollingMSec = 0;
            if (strLogTimeRollingMSec != null && !strLogTimeRollingMSec.isEmpty()) {
                try {
                    timeRollingMSec = Integer.parseInt(strLogTimeRollingMSec);
                } catch (NumberFormatException ignore) {

                }
            }

            LoggerLevel level = LoggerLevel.INFO;
            // Only the exact lowercase string "true" selects DEBUG; "TRUE" or "yes" stay INFO.
            if (debug != null && "true".equals(debug)) {
                level = LoggerLevel.DEBUG;
            }

            LoggerConfig logConf = new LoggerConfig();
            logConf.setOutputFormat(outputFormat);

            // The FILE and CONSOLE checks are independent substring tests on the upper-cased type.
            // A value like "file,console" sets both a file and a console appender, while a value
            // containing neither sets no appender.
            if (type.toUpperCase().contains("FILE")) {
                File logFile = new File(strLogDir + File.separator + log_name + LOG_EXT);

                // With host naming on, a host named web1 and a log name app give web1-app.log in
                // the same directory. getLocalHost can throw, and that lands in the catch below
                // before any logger exists.
                if (isLogFileWithHost) {
                    String hostName = InetAddress.getLocalHost().getHostName();
                    logFile = new File(strLogDir + File.separator + hostName + "-" + log_name + LOG_EXT);
                }

                logConf.setFileAppender(logFile);
                
                // Configure daily rolling
                logConf.setDailyRollingPattern(DEFAULT_DAILY_ROLLING_PATTERN);
                logConf.setDailyRollingEnable(enableDailyRolling);
                
                // Configure space rolling 
                logConf.setSpaceRolling(spaceRollingMB);
                
                // Configure time rolling 
                logConf.setTimeRolling(timeRollingMSec);
            }
            

            if (type.toUpperCase().contains("CONSOLE")) {
                logConf.setConsoleAppender(true);
            }

            logger = EllipsLoggerFactory.createLogger(log_name, pattern, level, logConf);
            
            // The startup line is written only for the app's own logger, compared against the
            // requested name as it was before mapping.
            if (conf.getAppname() != null && conf.getAppname().equals(loggername)) {
                logger.info(conf.getAppname() + " Creato file di log. Inizializzata App ...");
            }

        } catch (Exception ex) {
            // logger is non-null here only if the failure came after the factory call, so the
            // error goes to the new logger; otherwise it goes to stderr and null is returned.
            if (logger != null) {
                logger.error("Errore in WebAppLogger.createLogger", ex);
            } else {
                System.err.println("Errore in WebAppLogger.createLogger");
                ex.printStackTrace(System.err);
            }
        }
        return logger;
    }

}
