/*
 * Loads, fills in and saves one properties file per application name, and gives typed, encrypted
 * and environment-overridable access to its keys, all stored under the prefix "<appname>.".
 * Instances are cached per application name in a static map through getConf, and construction runs
 * initWebAppConfig: it makes the config directory, loads or creates the file, registers the
 * logger, writes defaults, builds the mail and SMS template managers and saves. Secret values go
 * through a SecretStore that is built once per store name from an environment value or a store
 * file, and cached in a second static map. Reads check the environment and system properties
 * before the file. Data sources and loggers are created on first request and cached.
 */
package zalmeno.tomcatutils;

import zalmeno.command.Command;
import zalmeno.db.datasource.DataSourceMap;
import zalmeno.db.sequence.exception.DBSequenceException;
import zalmeno.statistics.OperationStatisticsMap;
import zalmeno.tomcatutils.logging.WebAppLogger;

import org.bouncycastle.util.encoders.Base64;
import it.actalis.ellips.capi.logging.EllipsLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.PropertiesConfigurationLayout;
import org.apache.commons.io.FileUtils;

import secretstoreutils.ApplicationSecretStore;
import secretstoreutils.SecretStore;

/**
 * Each instance owns one loaded PropertiesConfiguration and its file. The static maps tie
 * instances, config paths and secret stores to application names.
 */
public class WebAppConfig {
    
    /**
     * Base system property for the config root; a per-app override is read from
     * "user.home.<appname>" (see composeUserHomeKey).
     */
    public static final String PARAMETER_SYSTEM_USER_HOME = "user.home";
    public static final String PARAMETER_SYSTEM_CATALINA_BASE = "catalina.base";
    /**
     * Property suffix naming an application's secret store given inline as Base64, read in
     * buildStore.
     */
    public static final String PARAMETER_CONFIG_STORE = "config_store";

    public static final String CONFIG_FILE_DIR = "webconf";
    public static final String CONFIG_FILE_EXT = ".properties";
    /**
     * Infix between the file path and the timestamp in backup copies.
     */
    public static final String CONFIG_FILE_BACKUP = ".backup_";

    public static final String CONFIG_PARAMETER_SEPARATOR = ".";
    
    public static final String SECRET_STORE_DIR = "store";
    public static final String SECRET_STORE_EXT = ".sec";

    public static final String PARAMETER_APPNAME = "appname";

    /**
     * Type constants: the one-argument constructor gives CONFIG_TYPE_WEBAPP, the constructor with
     * an explicit file path gives CONFIG_TYPE_JOB.
     */
    public final static int CONFIG_TYPE_WEBAPP = 1;
    public final static int CONFIG_TYPE_JOB = 2;
    private int configType = CONFIG_TYPE_WEBAPP;

    /**
     * Caches the resolved config directory per application name, so the system property lookup in
     * getConfigFilePath runs once per name.
     */
    private final static HashMap<String, String> configFilePathMap = new HashMap<String, String>();
    /**
     * Registry of instances keyed by application name, read and written only inside the
     * synchronized static methods below.
     */
    private final static HashMap<String, WebAppConfig> webconfig = new HashMap<String, WebAppConfig>();
    /**
     * Secret stores keyed by store name, shared by every instance; both getStore variants guard it
     * with the class lock.
     */
    private final static HashMap<String, SecretStore> stores = new HashMap<String, SecretStore>();
    
    /**
     * Loggers of this instance keyed by logger name. It stays empty until initWebAppConfig
     * registers the application logger, and the logging helpers check its size to choose a
     * fallback.
     */
    private HashMap<String, EllipsLogger> loggers = new HashMap<String, EllipsLogger>();
    
    private String appname;
    private PropertiesConfiguration propsConfig;
    /**
     * Lazily filled from the static store cache the first time a secret operation needs it.
     */
    private SecretStore store;
    private File conffile;
    private int appNameType;
    private int defTemplateType;
    private String customTemplateDirName;

    private MailTemplateManager mail_manager = null;
    private SmsTemplateManager sms_manager = null;

    /**
     * Runnable that notifies update listeners, together with the daemon thread running it; both
     * are null while no listener is registered.
     */
    private ThreadUpdateConfig thobj = null;
    private Thread th = null;

    /**
     * Resolves the file as "<config dir>/<appname>.properties", where the directory comes from
     * getConfigFilePath(appname). Example: appname "shop" with no per-app override gives
     * "<user.home>/webconf/shop.properties".
     */
    public WebAppConfig(String appname) {

        this.appname = appname;
        this.configType = CONFIG_TYPE_WEBAPP;
        String propertiesFilePath = getConfigFilePath(this.appname) + File.separator + appname + CONFIG_FILE_EXT;

        initWebAppConfig(appname, propertiesFilePath);
    }

    /**
     * Uses the given file path as is, and marks the instance as a job configuration.
     */
    public WebAppConfig(String appname, String propertiesFilePath) {
        
        this.appname = appname;
        this.configType = CONFIG_TYPE_JOB;

        initWebAppConfig(appname, propertiesFilePath);
    }

    /**
     * Order matters here: the file must be loaded before defaults are written, defaults must exist
     * before the template managers read them, and save must run last so every default added here
     * reaches disk in one write.
     */
    private void initWebAppConfig(String appname, String propertiesFilePath) {

        // Attiva subito le politiche di log statistiche
        OperationStatisticsMap.getInstance();
        
        // effettua init del properties file
        conffile = new File(propertiesFilePath);
        // The file's parent directory is also the base for the "mail" and "sms" template folders
        // below.
        String appConfHomePath = conffile.getAbsoluteFile().getParent();

        File dir = new File(appConfHomePath);
        if (!dir.exists() || !dir.isDirectory())
            dir.mkdirs();

        // Runs while the logger map is still empty, so any load error goes to java.util.logging
        // through logErrorWithFallback.
        reload();

        // registra il logger dell'applicazione, sostituendo eventuali logger creati prima del caricamento del file di configurazione
        loggers.put(appname, WebAppLogger.createLogger(this, appname));

        // inizializzazione
        setPropertyIfNull(TemplateManager.PARAMETER_APPNAME_TEMPLATE_TYPE, TemplateManager.DEFAULT_APPNAME_TEMPLATE_TYPE);
        // getPropertyInt gives -1 when the value can't be parsed, so a bad value in the file
        // reaches the template managers as -1.
        appNameType = this.getPropertyInt(TemplateManager.PARAMETER_APPNAME_TEMPLATE_TYPE);

        setPropertyIfNull(TemplateManager.PARAMETER_DEFAULT_TEMPLATE_TYPE, TemplateManager.DEFAULT_DEFAULT_TEMPLATE_TYPE);
        defTemplateType = this.getPropertyInt(TemplateManager.PARAMETER_DEFAULT_TEMPLATE_TYPE);

        setPropertyIfNull(TemplateManager.PARAMETER_CUSTOM_TEMPLATE_DIR_NAME, TemplateManager.DEFAULT_CUSTOM_TEMPLATE_DIR_NAME);
        customTemplateDirName = this.getProperty(TemplateManager.PARAMETER_CUSTOM_TEMPLATE_DIR_NAME);

        File mailfile = new File(appConfHomePath + File.separator + "mail");
        mail_manager = new MailTemplateManager(mailfile.getAbsolutePath(), appname, this, appNameType, defTemplateType, customTemplateDirName);

        File smsfile = new File(appConfHomePath + File.separator + "sms");
        sms_manager = new SmsTemplateManager(smsfile.getAbsolutePath(), appname, this, appNameType, defTemplateType, customTemplateDirName);

        // inizializzazione Email
        setPropertyIfNull("sendmail_protocollo", "smtp");
        setPropertyIfNull("sendmail_ispec", "false");
        setPropertyIfNull("sendmail_smtpserver", "smtpdaconfigurare");
        setPropertyIfNull("sendmail_smtpport", "25");
        setPropertyIfNull("sendmail_smtpauth", "false");
        setPropertyIfNull("sendmail_smtpauth_username", "");
        // Reads the stored value, or the empty default, and encrypts it in place if it is still
        // plain text; exceptions from decrypting are not logged at this point.
        setSecurePropertyWithDefault("sendmail_smtpauth_password", "");

        // inizializzazione SMS
        setPropertyIfNull("sendsms_url", "http://sms.arubapec.it/sms/send.php");
        setPropertyIfNull("sendsms_quality", "n");
        setPropertyIfNull("sendsms_username", "smsuser");
        setPropertyIfNull("sendsms_retycount", "3");
        setPropertyIfNull("sendsms_queueretention", "86400000");
        setPropertyIfNull("sendsms_read_timeout", "30000");
        setPropertyIfNull("sendsms_connection_timeout", "25000");
        setPropertyIfNull("sendsms_expiretime", "90000");
        setSecurePropertyWithDefault("sendsms_password", "SMS_PASSWORD_PLACEHOLDER");

        // inizializzazione show_properties servlet
        String old = getProperty("ShowProperties.enabled");
        if (old == null) {
            setPropertyIfNull("ShowProperties.enabled", "false");
        }
        setPropertyIfNull("ShowProperties.username", "admin");
        setPropertyIfNull("ShowProperties.ipAddresses", "");
        setSecurePropertyWithDefault("ShowProperties.password", "ADMIN_PASSWORD_PLACEHOLDER");

        // Writes all defaults and any newly encrypted values at once.
        save();

        // Sets a static value shared by every Command. The last configuration constructed decides
        // it, and a missing or non-numeric value keeps the current default.
        Command.DEFAULT_ITERATIONS = getNumeroTentativi(this, Command.PARAMETER_ITERATIONS);
    }

    /**
     * Encrypts, in the file of the registered configuration for appname, every listed key whose
     * value is non-empty and does not decrypt to non-empty text. The file is saved once at the
     * end, and only if at least one key changed. Any missing input is logged and the method
     * returns.
     */
    public void initSecureProperties(String appname, List<String> securePropertiesList) {

        if (securePropertiesList != null && !securePropertiesList.isEmpty()) {

            WebAppConfig config = getConf(appname);
            if (config != null) {

                SecretStore store = null;
                try {
                    store = getStore(appname);
                } catch (Exception ex) {
                    Logger.getLogger(WebAppConfig.class.getName()).log(Level.SEVERE, null, ex);
                }

                if (store != null) {

                    boolean save = false;
                    for (int i = 0; i < securePropertiesList.size(); i++) {
                        String currentProperty = securePropertiesList.get(i);

                        String currentPropertyClearValue = config.getProperty(currentProperty);
                        // A value the store can't turn into non-empty clear text is taken as still
                        // plain. That test drives the encryption below.
                        String currentPropertyDecryptedValue = store.Decrypt(currentPropertyClearValue, false);

                        if (currentPropertyClearValue != null && !"".equals(currentPropertyClearValue)) {
                            if (currentPropertyDecryptedValue == null || "".equals(currentPropertyDecryptedValue)) {
                                // property in chiaro

                                // cifratura property
                                save = true;

                                String currentPropertyCryptValue = store.Crypt(currentPropertyClearValue);
                                // If encryption gives null or empty, the plain value stays in the
                                // file, but save is still true, so the file gets rewritten anyway.
                                if (currentPropertyCryptValue != null && !"".equals(currentPropertyCryptValue)) {
                                    // property cifrata correttamente
                                    config.setProperty(currentProperty, currentPropertyCryptValue);
                                }
                            }
                        }
                    }

                    if (save) {
                        config.save();
                    }
                } else {
                    Logger.getLogger(WebAppConfig.class.getName()).log(Level.SEVERE, "SecretStore null");
                }
            } else {
                Logger.getLogger(WebAppConfig.class.getName()).log(Level.SEVERE, "WebAppConfig null");
            }
        } else {
            Logger.getLogger(WebAppConfig.class.getName()).log(Level.SEVERE, "securePropertiesList null or empty");
        }
    }
    

    /**
     * Default config directory, "<user.home>/webconf".
     */
    public static String getConfigFilePath() {
        return System.getProperty(PARAMETER_SYSTEM_USER_HOME) + File.separator + CONFIG_FILE_DIR;
    }

    /**
     * A null appname skips the cache and gives the default directory. Otherwise, if a system
     * property "user.home.<appname>" is set, the result is "<that value>/webconf". The result is
     * cached on first resolution, so later changes to that property are ignored.
     */
    public static String getConfigFilePath(String appname) {
        String result = null;

        if (appname != null) {

            String configFilePath = configFilePathMap.get(appname);
            if (configFilePath == null) {
                String appUserHomeKey = composeUserHomeKey(appname);
                String appUserHomeVal = System.getProperty(appUserHomeKey);

                if (appUserHomeVal == null) {
                    configFilePath = getConfigFilePath();
                } else {
                    configFilePath = appUserHomeVal + File.separator + CONFIG_FILE_DIR;
                }

                configFilePathMap.put(appname, configFilePath);

                result = configFilePath;
            } else {
                result = configFilePath;
            }
        } else {
            result = getConfigFilePath();
        }

        return result;
    }

    public static String composeUserHomeKey(String appname) {
        return PARAMETER_SYSTEM_USER_HOME + CONFIG_PARAMETER_SEPARATOR + appname;
    }

    /**
     * Integer.parseInt throws NumberFormatException on null as well, so a missing key also gives
     * the current Command default.
     */
    public static int getNumeroTentativi(WebAppConfig config, String property) {
        int numTentativi = Command.DEFAULT_ITERATIONS;
        try {
            numTentativi = Integer.parseInt(config.getProperty(property));
        } catch (NumberFormatException e) {
            numTentativi = Command.DEFAULT_ITERATIONS;
        }
        return numTentativi;
    }

    /**
     * Starts a single daemon update thread per instance, on the first registration. Later
     * listeners are only added to that thread's list.
     */
    public void registerUpdateListner(WebConfigUpdateListner listner) {
        if (thobj == null) {
            // una sola istanza del thread
            thobj = new ThreadUpdateConfig(this, loggers);
            thobj.getListners().add(listner);
            th = new Thread(thobj);
            th.setDaemon(true);
            th.start();
        } else {
            thobj.getListners().add(listner);
        }
    }

    /**
     * Signals the update thread to stop and waits for it to finish. If interrupted, the fields are
     * not cleared.
     */
    public void unregisterAllUpdateListner() {
        try {
            if (thobj != null) {
                thobj.setDestroy(true);
                th.join();

                thobj = null;
                th = null;
            }

        } catch (InterruptedException ex) {
            Logger.getLogger(WebAppConfig.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Stops and joins the thread when the last listener is removed, so a later
     * registerUpdateListner starts a new one.
     */
    public void unregisterUpdateListner(WebConfigUpdateListner listner) {
        try {
            if (thobj != null) {
                thobj.getListners().remove(listner);
                if (thobj.getListners().isEmpty()) {
                    thobj.setDestroy(true);
                    th.join();

                    thobj = null;
                    th = null;
                }
            }
        } catch (InterruptedException ex) {
            Logger.getLogger(WebAppConfig.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Lookup order: environment variable, then system property, then file. Values from the first
     * two are returned untrimmed.
     */
    public String getProperty(String name) {
        // prima ottiene la property definita come environment variable o come java argument -D
        String property = getPropertyByEnv(name);
        if (property == null) {
            // se no ottiene la property dal file di configurazione
            property = getPropertyNoEnv(name);
        }
        return property;
    }

    private String getPropertyByEnv(String name) {
        // Builds the environment name from the full key: appname "shop" and name
        // "sendmail_smtpport" give "SHOP_SENDMAIL_SMTPPORT". The system property fallback uses the
        // dotted form "shop.sendmail_smtpport".
        String env_name = (appname + "." + name).replace(".", "_").toUpperCase();
        String property = System.getenv().get(env_name);
        if (property == null) {
            property = System.getProperties().getProperty(appname + "." + name);
        }
        return property;
    }

    /**
     * Returns null before any file is loaded. File values are trimmed.
     */
    private String getPropertyNoEnv(String name) {
        if (propsConfig == null) {
            return null;
        }

        String property = propsConfig.getString(appname + "." + name);
        if (property != null) {
            property = property.trim();
        }

        return property;
    }

    /**
     * Only null counts as missing; an empty string is returned as is.
     */
    public String getProperty(String name, String defaultValue) {
        String val = getProperty(name);
        return val == null ? defaultValue : val;
    }

    /**
     * Returns -1 when the key is missing, empty or not an integer, so a stored -1 can't be told
     * apart from a missing value.
     */
    public int getPropertyInt(String name) {
        return getJobParameterInt(name);
    }

    /**
     * Falls back to defaultValue on the -1 sentinel, including when -1 is the stored value.
     */
    public int getPropertyInt(String name, int defaultValue) {
        int val = getJobParameterInt(name);
        return val == -1 ? defaultValue : val;
    }

    public long getPropertyLong(String name) {
        return getJobParameterLong(name);
    }

    public long getPropertyLong(String name, long defaultValue) {
        long val = getJobParameterLong(name);
        return val == -1 ? defaultValue : val;
    }

    public boolean getPropertyBoolean(String name) {
        return getJobParameterBoolean(name);
    }

    /**
     * The default is used when no file is loaded or when no source defines the key. Otherwise
     * "true" (any case) or "1" count as true.
     */
    public boolean getPropertyBoolean(String name, boolean defaultValue) {
        if (propsConfig != null) {
            if (this.getProperty(name) != null) {
                return getJobParameterBoolean(name);
            } else {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * Changes only the in-memory configuration; callers must call save to persist. Does nothing if
     * no file was loaded.
     */
    public void setProperty(String name, String value) {
        if (propsConfig != null) {
            propsConfig.setProperty(appname + "." + name, value);
        }
    }

    /**
     * Checks only the file, not environment overrides, and never replaces an existing value, empty
     * ones included.
     */
    private void setPropertyIfNull(String name, String value) {
        if (propsConfig != null && propsConfig.getProperty(appname + "." + name) == null) {
            propsConfig.setProperty(appname + "." + name, value);
        }
    }

    public void setSecureProperty(String name, String value) {
        setSecureProperty(name, value, true);
    }

    /**
     * Writes and saves value encrypted only when it is non-empty and does not already decrypt to
     * non-empty text. A value that already decrypts is left untouched, so calling this again with
     * a stored encrypted value does not encrypt it twice. Nothing happens if no store can be
     * obtained.
     */
    public void setSecureProperty(String name, String value, boolean logDecryptException) {
        if (store == null) {
            try {
                store = getStore(appname);
            } catch (Exception ex) {
                Logger.getLogger(WebAppConfig.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if (store != null) {
            String decryptedVal = store.Decrypt(value, logDecryptException);
            if (value != null && !"".equals(value)) {
                if (decryptedVal == null || "".equals(decryptedVal)) {
                    // property in chiaro
                    String t_value = store.Crypt(value);

                    if (t_value != null && !"".equals(t_value)) {
                        setProperty(name, t_value);
                        save();
                    }
                }
            }
        }
    }

    /**
     * Reads the raw file value directly, not environment overrides, so only file content or the
     * default gets encrypted.
     */
    private void setSecurePropertyWithDefault(String name, String defaultValue) {
        if (propsConfig != null) {
            String valueToCript = propsConfig.getString(appname + "." + name);
            if (valueToCript == null) {
                valueToCript = defaultValue;
            }
            setSecureProperty(name, valueToCript, false);
        }
    }

    // Legge la property e la salva cifrata
    public String getSecureProperty(String name) {
        // Reads the secret and, if the file still holds it in plain text, rewrites it encrypted.
        return getSecureProperty(name, true, true);
    }

    // Legge solo la property
    public String readSecureProperty(String name) {
        // Reads the secret without rewriting the file and without logging decryption errors.
        return getSecureProperty(name, false, false);
    }

    /**
     * Returns clear text from the first source that has it: an encrypted environment or -D value,
     * then the file. Without a store the result is always "". A plain file value is returned as
     * is, and when saveEnabled is true it is first encrypted and saved; if that encryption gives
     * nothing, "" is returned. A null or empty file value returns whatever the store's Decrypt
     * gives for it.
     */
    public String getSecureProperty(String name, boolean saveEnabled, boolean logDecryptException) {

        if (store == null) {
            try {
                store = getStore(appname);
            } catch (Exception ex) {
                Logger.getLogger(WebAppConfig.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        // prima ottiene la property definita come environment variable o come java argument -D -- il valore è cifrato
        String clearval = getPropertyByEnv(name);
        // Environment values are expected encrypted. One that doesn't decrypt to non-empty text is
        // ignored, and lookup continues with the file.
        if (clearval != null && store != null) {
            clearval = store.Decrypt(clearval, false);
            if (clearval != null && !clearval.isEmpty()) {
                return clearval;
            }
        }

        // se no ottiene la property dal file di configurazione
        clearval = getPropertyNoEnv(name);

        if (store != null) {

            String decryptedVal = store.Decrypt(clearval, logDecryptException);

            if (clearval != null && !"".equals(clearval)) {
                if (decryptedVal == null || "".equals(decryptedVal)) {
                    // property in chiaro
                    // torna il valore come è salvato sul file
                    // effettua la cifratura della property

                    if (saveEnabled) {
                        String t_value = store.Crypt(clearval);
                        if (t_value != null && !"".equals(t_value)) {

                            setProperty(name, t_value);
                            save();

                            // valore chiaro
                            return clearval;
                        }

                        // valore vuoto
                        return "";
                    } else {
                        // valore chiaro
                        return clearval;
                    }
                } else {
                    // valore chiaro
                    return decryptedVal;
                }
            } else {
                // valore vuoto
                return decryptedVal;
            }
        } else {
            // valore vuoto
            return "";
        }
    }

    /**
     * Returns null when no secret store can be built for this application.
     */
    public String crypt(String value) {
        String result = null;
        if (store == null) {
            try {
                store = getStore(appname);
            } catch (Exception ex) {
                Logger.getLogger(WebAppConfig.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if (store != null) {
            result = store.Crypt(value);
        }
        return result;
    }

    public String decrypt(String clearval) {
        String result = null;
        if (store == null) {
            try {
                store = getStore(appname);
            } catch (Exception ex) {
                Logger.getLogger(WebAppConfig.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        if (store != null) {
            result = store.Decrypt(clearval);
        }
        return result;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public String getAppname() {
        return appname;
    }

    public int getConfigType() {
        return configType;
    }

    public File getConfigFile() {
        return conffile;
    }

    public MailTemplateManager getMailManger() {
        return mail_manager;
    }

    public SmsTemplateManager getSmsManager() {
        return sms_manager;
    }

    /**
     * Replaces the configuration object on every call, so earlier changes not yet saved are lost.
     * A missing file is created empty instead of loaded.
     */
    public void reload() {
        if (conffile.exists()) {
            try {
                propsConfig = new PropertiesConfiguration();
                // Must be set before loading, so values containing commas stay single strings
                // instead of being split into lists.
                propsConfig.setDelimiterParsingDisabled(true);
                propsConfig.setFile(conffile);
                propsConfig.refresh();
                // rimuove gli spazi dai separatori chiave/valore
                for (String key : propsConfig.getLayout().getKeys()) {
                    String separator = propsConfig.getLayout().getSeparator(key);
                    propsConfig.getLayout().setSeparator(key, separator.replaceAll("\\s", ""));
                }
                // The logger map is empty during the first load in the constructor, so no log call
                // is made then.
                if (loggers.size() > 0) {
                    getLog(appname).info("Configurazione Ricaricata");
                }
            } catch (ConfigurationException ex) {
                logErrorWithFallback(ex);
            }
        } else {
            try {
                conffile.createNewFile();

                propsConfig = new PropertiesConfiguration();
                propsConfig.setDelimiterParsingDisabled(true);
                propsConfig.setFile(conffile);
                if (loggers.size() > 0) {
                    getLog(appname).info("File di configurazione vuoto");
                }
            } catch (IOException ex) {
                Logger.getLogger(WebAppConfig.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    public void save() {
        if (propsConfig != null) {
            File tempPropsConfigFile = null;
            boolean tempPropsConfigFileSalvato = false;
            try {
                File currentPropsConfigFile = propsConfig.getFile();
                String currentPropsConfigFileAbsolutePath = currentPropsConfigFile.getAbsolutePath();

                String tempPropsConfigFileAbsolutePath = currentPropsConfigFileAbsolutePath.concat(".modified");
                tempPropsConfigFile = new File(tempPropsConfigFileAbsolutePath);
                
                tempPropsConfigFileSalvato = false;
                propsConfig.save(tempPropsConfigFile);
                tempPropsConfigFileSalvato = true;
                
                FileUtils.deleteQuietly(currentPropsConfigFile);

                FileUtils.moveFile(tempPropsConfigFile, currentPropsConfigFile);
                // The move has already taken the temporary file, so this only clears a leftover if
                // one remains.
                FileUtils.deleteQuietly(tempPropsConfigFile);
            } catch (ConfigurationException ex) {
                logErrorWithFallback("Errore salvataggio file configurazione: errore in scrittura file temporaneo");
                logErrorWithFallback(ex);
            } catch (IOException ex) {
                logErrorWithFallback("Errore salvataggio file configurazione: errore in scrittura file temporaneo");
                logErrorWithFallback(ex);
            } finally {
                if (!tempPropsConfigFileSalvato) {
                    if (tempPropsConfigFile != null) {
                        FileUtils.deleteQuietly(tempPropsConfigFile);
                    }
                }
            }
        } else {
            logErrorWithFallback("Errore caricamento file configurazione: propsConfig is null");
        }
    }

    /**
     * Copies the file next to itself with a millisecond timestamp appended, so repeated backups
     * don't overwrite each other.
     */
    public void backup() {
        try {
            String dstFilePath;
            dstFilePath = this.conffile.getAbsolutePath() + CONFIG_FILE_BACKUP + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
            copyFile(this.conffile, new File(dstFilePath));
        } catch (IOException ex) {
            getLog(appname).error("Errore caricamento file configurazione", ex);
        }

    }

    /**
     * Copies in 1 KB chunks until read returns -1 at end of file. Errors from closing are printed
     * and not rethrown, while errors from opening, reading or writing reach the caller.
     */
    public static void copyFile(File srcFile, File dstFile) throws IOException {
        InputStream input = null;
        OutputStream output = null;

        try {

            input = new FileInputStream(srcFile);
            output = new FileOutputStream(dstFile);
            byte[] buf = new byte[1024];
            int bytesRead;

            while ((bytesRead = input.read(buf)) > 0)
                output.write(buf, 0, bytesRead);

        } finally {
            if (input != null)
                try {
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            if (output != null)
                try {
                    output.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }

    }

    /**
     * A non-empty path creates a job configuration for that file. Once an appname is cached, later
     * calls return the cached instance whatever path they pass.
     */
    public static synchronized WebAppConfig getConf(String appname, String propertiesFilePath) {

        WebAppConfig conf = webconfig.get(appname);
        
        if (conf == null) {
            if (propertiesFilePath != null && !"".equals(propertiesFilePath)) {
                conf = new WebAppConfig(appname, propertiesFilePath);
            } else {
                conf = new WebAppConfig(appname);
            }
            webconfig.put(appname, conf);
        }
        return conf;
    }

    /**
     * Creates a web-application configuration at the default path if none is cached. Construction
     * runs under the class lock, including its file I/O.
     */
    public static synchronized WebAppConfig getConf(String appname) {

        WebAppConfig conf = webconfig.get(appname);
        if (conf == null) {
            conf = new WebAppConfig(appname);
            webconfig.put(appname, conf);
            return conf;
        } else {
            return conf;
        }
    }

    /**
     * Replaces the cached instance, so later getConf and getLogger calls for appname use config.
     */
    public static synchronized void overrideConfig(String appname, WebAppConfig config) {
        webconfig.put(appname, config);
    }

    private void overrideDataSource(String dataSourceName, DataSource dataSource, org.slf4j.Logger logger) throws DBSequenceException, SQLException, ClassNotFoundException {
        DataSourceMap.addDataSource(dataSourceName, dataSource, logger);
    }

    /**
     * Creating the configuration if needed and registering the data source under the given name.
     * Registration errors are logged to the application logger instead of being thrown.
     */
    public static void overrideDataSource(String appName, String dataSourceName, DataSource dataSource) {
        WebAppConfig conf = getConf(appName);
        org.slf4j.Logger logger = getLogger(appName);
        try {
            conf.overrideDataSource(dataSourceName, dataSource, logger);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    public static synchronized boolean isConfExisting(String appname) {
        return webconfig.containsKey(appname);
    }

    /**
     * Creates and caches loggers by name on first request. The method lock plus the lock on the
     * map make each name get exactly one logger per instance.
     */
    private synchronized org.slf4j.Logger getLog(String loggername) {
        EllipsLogger objReturn = this.loggers.get(loggername);
        if (objReturn == null) {
            synchronized (loggers) {
                objReturn = loggers.get(loggername);

                if (objReturn == null) {
                    objReturn = WebAppLogger.createLogger(this, loggername);
                    loggers.put(loggername, objReturn);
                }
            }
        }
        return objReturn;
    }

    /**
     * Checks the shared DataSourceMap, then checks again under this instance's lock before
     * creating, so concurrent callers build a source only once. If registration fails, the source
     * just built is still returned but not cached, and the next call builds another.
     */
    public DataSource getDataSource(String dataSourceName) throws IOException {
        DataSource objReturn = DataSourceMap.getDataSource(dataSourceName);

        if (objReturn == null) {
            synchronized (this) {
                objReturn = DataSourceMap.getDataSource(dataSourceName);

                if (objReturn == null) {
                    objReturn = ExternalDataSourceFactory.newDataSource(this.getAppname(), dataSourceName);

                    org.slf4j.Logger logger = getLogger(appname);
                    try {
                        DataSourceMap.addDataSource(dataSourceName, objReturn, logger);
                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                    }
                }

            }
        }
        return objReturn;
    }

    public static org.slf4j.Logger getLogger(String appname) {
        WebAppConfig conf = getConf(appname);
        return conf.getLog(appname);
    }

    public static org.slf4j.Logger getLogger(String appname, String loggername) {
        WebAppConfig conf = getConf(appname);
        return conf.getLog(loggername);
    }

    public SecretStore getStore() throws Exception {
        return getStore(appname, appname);
    }

    /**
     * Takes the same class lock as the static synchronized getStore, so both paths update the
     * shared map in turn. The cache key is storename only, so applications using the same store
     * name share one store.
     */
    public SecretStore getStore(String appname, String storename) throws Exception {
        synchronized (WebAppConfig.class) {
            SecretStore store = stores.get(storename);
            if (store == null) {
                store = buildStore(appname, storename);
                stores.put(storename, store);
            }
            return store;
        }
    }

    public static DataSource getDataSource(String appName, String dataSourceName) throws IOException {

        WebAppConfig conf = getConf(appName);

        return conf.getDataSource(dataSourceName);

    }

    /**
     * Caches under appname, which is also used as the store name.
     */
    public static synchronized SecretStore getStore(String appname) throws Exception {
        SecretStore store = stores.get(appname);
        if (store == null) {
            store = buildStore(appname, appname);
            stores.put(appname, store);
        }
        return store;
    }

    /**
     * Source of the store: a Base64 value in the environment variable "<APPNAME>_CONFIG_STORE" or
     * the system property "<appname>.config_store". If neither is set, the file "<config
     * dir>/store/<storename>.sec" is used, and it is created by SecretStore.initApplicationStore
     * when missing. The result is null when that creation returns false, and the caller then
     * caches that null.
     */
    private static SecretStore buildStore(String appname, String storename) throws Exception {
        ApplicationSecretStore store = null;

        String env_name = (appname + "." + PARAMETER_CONFIG_STORE).replace(".", "_").toUpperCase();
        String appStore = System.getenv().get(env_name);
        if (appStore == null) {
            appStore = System.getProperties().getProperty(appname + "." + PARAMETER_CONFIG_STORE);
        }

        InputStream is = null;
        // A blank value counts as unset and falls through to the file.
        if (appStore != null && !appStore.trim().isEmpty()) {
            byte[] bStore = Base64.decode(appStore);
            is = new ByteArrayInputStream(bStore);
        } else {
            String appConfHomePath = getConfigFilePath(appname);

            File dir = new File(appConfHomePath + File.separator + SECRET_STORE_DIR);
            if (!dir.exists() || !dir.isDirectory()) {
                dir.mkdirs();
            }

            File fstore = new File(appConfHomePath + File.separator + SECRET_STORE_DIR + File.separator + storename + SECRET_STORE_EXT);
            if (fstore.exists()) {
                is = new FileInputStream(fstore.getAbsolutePath());
            } else {
                if (SecretStore.initApplicationStore(fstore.getAbsolutePath())) {
                    is = new FileInputStream(fstore.getAbsolutePath());
                }
            }
        }

        if (is != null) {
            try {
                // The stream is closed whether or not the store constructor throws.
                store = new ApplicationSecretStore(is);
            } finally {
                is.close();
            }
            is = null;
        }

        return store;
    }

    /**
     * Returns null for a missing key. Environment values are trimmed here, since getProperty trims
     * only file values.
     */
    public String getJobParameterString(String c_par) {
        String stringParameter = getProperty(c_par);
        if (stringParameter != null && !stringParameter.isEmpty()) {
            stringParameter = stringParameter.trim();
        }
        return stringParameter;
    }

    /**
     * Returns -1 for a missing, empty or unparseable value, and prints parse errors to standard
     * error. The long, float and double variants below follow the same rule.
     */
    public int getJobParameterInt(String c_par) {
        int intParameter = -1;

        String stringParameter = getProperty(c_par);
        if (stringParameter != null && !stringParameter.isEmpty()) {
            stringParameter = stringParameter.trim();
            try {
                intParameter = Integer.parseInt(stringParameter);
            } catch (NumberFormatException nfe) {
                intParameter = -1;
                System.err.println("Errore nel parsing INT del parametro " + c_par + " > " + stringParameter);
                System.err.println(nfe);
            }
        }

        return intParameter;
    }

    public long getJobParameterLong(String c_par) {
        long longParameter = -1;

        String stringParameter = getProperty(c_par);
        if (stringParameter != null && !stringParameter.isEmpty()) {
            stringParameter = stringParameter.trim();
            try {
                longParameter = Long.parseLong(stringParameter);
            } catch (NumberFormatException nfe) {
                longParameter = -1;
                System.err.println("Errore nel parsing LONG del parametro " + c_par + " > " + stringParameter);
                System.err.println(nfe);
            }
        }

        return longParameter;
    }

    public float getJobParameterFloat(String c_par) {
        float floatParameter = -1;

        String stringParameter = getProperty(c_par);
        if (stringParameter != null && !stringParameter.isEmpty()) {
            stringParameter = stringParameter.trim();
            try {
                floatParameter = Float.parseFloat(stringParameter);
            } catch (NumberFormatException nfe) {
                floatParameter = -1;
                System.err.println("Errore nel parsing FLOAT del parametro " + c_par + " > " + stringParameter);
                System.err.println(nfe);
            }
        }

        return floatParameter;
    }

    public double getJobParameterDouble(String c_par) {
        double doubleParameter = -1;

        String stringParameter = getProperty(c_par);
        if (stringParameter != null && !stringParameter.isEmpty()) {
            stringParameter = stringParameter.trim();
            try {
                doubleParameter = Double.parseDouble(stringParameter);
            } catch (NumberFormatException nfe) {
                doubleParameter = -1;
                System.err.println("Errore nel parsing DOUBLE del parametro " + c_par + " > " + stringParameter);
                System.err.println(nfe);
            }
        }

        return doubleParameter;
    }

    /**
     * False when the value is missing. Otherwise true for "true" in any case or for "1", so " 1 "
     * also counts as true after trimming.
     */
    public boolean getJobParameterBoolean(String c_par) {
        boolean booleanParameter = false;

        String stringParameter = getProperty(c_par);
        if (stringParameter != null && !stringParameter.isEmpty()) {
            stringParameter = stringParameter.trim();
            booleanParameter = Boolean.parseBoolean(stringParameter);
            if (booleanParameter == false) {
                booleanParameter = "1".equals(stringParameter);
            }
        }

        return booleanParameter;
    }

    public List<String> getKeys() {
        return getKeys(false);
    }

    /**
     * Lists only keys under "<appname>." and, unless showPrefix is set, removes that prefix:
     * appname "shop" gives prefixLength 5, so "shop.sendmail_smtpport" becomes
     * "sendmail_smtpport". Returns null when no file is loaded.
     */
    public List<String> getKeys(boolean showPrefix) {
        List<String> rv = null;
        if (propsConfig != null) {
            rv = new ArrayList<String>();
            Iterator<String> it = propsConfig.getKeys(appname);
            int prefixLength = appname.length() + 1;
            while (it.hasNext()) {
                String fullkey = it.next();
                if (showPrefix) {
                    rv.add(fullkey);
                } else {
                    rv.add(fullkey.substring(prefixLength));
                }
            }
        }
        return rv;
    }

    /**
     * Assumes reload has loaded a configuration, since propsConfig is used without a check.
     */
    public PropertiesConfigurationLayout getPropertiesConfigurationLayout() {
        return this.propsConfig.getLayout();
    }

    public Configuration getConfiguration() {
        return this.propsConfig;
    }


	/**
	 * Before the application logger is registered (first load in the constructor), errors go to
	 * java.util.logging. Afterwards they go to the application's own logger.
	 */
	private void logErrorWithFallback(Throwable t) {
		if (loggers.size() > 0) {
			getLog(appname).error("Errore caricamento file configurazione", t);
		} else {
			Logger.getLogger(WebAppConfig.class.getName()).log(Level.SEVERE, null, t);
		}
	}

	private void logErrorWithFallback(String s) {
		if (loggers.size() > 0) {
			getLog(appname).error(s);
		} else {
			Logger.getLogger(WebAppConfig.class.getName()).log(Level.SEVERE, s);
		}
	}    
}
