/*
 * Sends queued notifications: each pending item is posted to its own URL through a REST client,
 * and the result is written back through a pluggable storage engine. The scheduler base class
 * calls initWorkSet once per run. It reloads the tunables from the static config, builds a fresh
 * REST client (with a PKCS12 client keystore if one is configured) and asks the storage engine for
 * the items that are due under the retry limit and expiry window. doWorkUnit then handles one item
 * at a time, adding per-domain admin parameters for OTP activation items. setConfig must run
 * before initWorkSet, because initWorkSet reads the static config directly.
 */
package zalmeno.notify;

import zalmeno.jobs.job.JdbcScheduler;
import zalmeno.jobs.job.JdbcWorkSetJob;
import zalmeno.notify.bean.NotifyParam;
import zalmeno.notify.bean.NotifyRequest;
import zalmeno.notify.bean.NotifyResponse;
import zalmeno.notify.client.NotifyRestClient;
import zalmeno.tomcatutils.WebAppConfig;

import it.actalis.ellips.capi.http.arubautils.NetworkConfig;
import it.actalis.ellips.capi.http.arubautils.URLCredentials;

import java.io.FileInputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.security.KeyStore;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;

public class NotifyQueueJob extends JdbcWorkSetJob {

    private NotifyStorageEngine storageEngine = null;
    private static Logger logger;
    private static WebAppConfig config;
    private SimpleDateFormat sdfStatus = new SimpleDateFormat("yyyyMMddHHmmss");
    /**
     * Retry limit passed to storageEngine.list; it starts at 5 and initWorkSet replaces it from
     * licencenotify_retycount whenever that value parses.
     */
    private Integer retryCount = 5;
    /**
     * Expiry window in milliseconds passed to storageEngine.list: 300000 = 5 × 60 × 1000.
     */
    private Long notifyExpireTime = 300000L; //5 min
    private NotifyRestClient notifyClient;
    private static NetworkConfig default_conf = new NetworkConfig();
    /**
     * Static and assigned only when the secure property is non-empty, so a value set in an earlier
     * run persists even if the property is later emptied.
     */
    private static String clientSecret;

    /**
     * Cache of domain parameters keyed by the text after the last "@" of an object id, shared by
     * all instances and cleared at the start of every initWorkSet so each run reads fresh values.
     */
    private static HashMap<String, List<DomainParams>> domainParams = new HashMap<String, List<DomainParams>>();

    /**
     * The engine class named by the system property is built through its first public constructor
     * with no arguments; any failure, including a constructor that needs arguments, falls back to
     * JDBCNotifyStorageEngine.
     */
    public NotifyQueueJob(String name, JdbcScheduler scheduler, Logger logger) {
        super(name, scheduler, logger);
        // Get the notify storage engine
        String storageEngineClass = System.getProperty("zalmeno.licencenotify.queueStorageEngine");
        if (storageEngineClass != null && !storageEngineClass.isEmpty()) {
            try {
                Class<?> clazz = Class.forName(storageEngineClass);
                Constructor<?> ctor = clazz.getConstructors()[0];
                storageEngine = (NotifyStorageEngine) ctor.newInstance();
            } catch (Exception e) {
                logger.error("Impossibile istanziare la classe {}, uso lo storage engine JDBC di default", storageEngineClass, e);
            }
        }
        // The logger is static, so the most recently constructed job sets it for all instances.
        NotifyQueueJob.logger = logger;
        if (storageEngine == null || !(storageEngine instanceof NotifyStorageEngine)) {
            storageEngine = new JDBCNotifyStorageEngine();
            ((JDBCNotifyStorageEngine)storageEngine).setDefaultLogger(logger);
        }

    }

    @Override
    public List<Serializable> initWorkSet() {
        List<Serializable> lstReturn = new ArrayList<>();
        domainParams.clear();
        // An empty, missing or unparsable value keeps the previous retry limit; a parse failure is
        // only logged.
        if (config.getProperty("licencenotify_retycount") != null && !config.getProperty("licencenotify_retycount").isEmpty()) {
            try {
                retryCount = Integer.parseInt(config.getProperty("licencenotify_retycount"));
            } catch (Exception ex) {
                logger.error(" error config for licencenotify_retycount is not a number " + ex.getMessage(), ex);
            }
        }

        if (config.getProperty("licencenotify_expiretime") != null && !config.getProperty("licencenotify_expiretime").isEmpty()) {
            try {
                notifyExpireTime = Long.parseLong(config.getProperty("licencenotify_expiretime"));
            } catch (Exception ex) {
                logger.error(" error config for licencenotify_expiretime is not a number " + ex.getMessage(), ex);
            }
        }
        
        // Presence is checked on the plain property, but the value used is read through
        // getSecureProperty.
        if (config.getProperty("licencenotify_queue_client_secret") != null && !config.getProperty("licencenotify_queue_client_secret").isEmpty()) {
            String secretClear = config.getSecureProperty("licencenotify_queue_client_secret");
            if(secretClear != null && !secretClear.isEmpty()){
                clientSecret = secretClear;
            }
        }
        
        // Credentials without a keystore; they are replaced only after the keystore loads
        // successfully, so a missing path or a load error leaves them in place.
        URLCredentials creds = new URLCredentials(null, null, null, null);
        KeyStore ks = null;
        try{
        if (config.getProperty("licencenotify_client_keystore_path") != null && !config.getProperty("licencenotify_client_keystore_path").isEmpty()) {
        
                ks = KeyStore.getInstance("PKCS12");
                String keystorePwd = config.getSecureProperty("licencenotify_client_keystore_pwd");
                try (FileInputStream ksStream = new FileInputStream(config.getProperty("licencenotify_client_keystore_path"))) {
                    ks.load(ksStream, keystorePwd.toCharArray());
                }
                creds = new URLCredentials(null, null, ks, keystorePwd);
            }
            
        }catch(Exception ex){
            logger.error(ex.getMessage(), ex);
        }
        // A new client is built on every run, so keystore and credential changes take effect at
        // the next run without a restart.
        notifyClient = new NotifyRestClient(logger, default_conf, creds);
        // The storage engine decides which items are due; they are copied into a Serializable list
        // for the base class.
        List<NotifyQueueItem> licenceWorkset = storageEngine.list(retryCount, notifyExpireTime);
        for (NotifyQueueItem notifyI : licenceWorkset) {
            lstReturn.add(notifyI);
        }
        return lstReturn;
    }

    /**
     * Returns true whenever the remote call completes and the item is updated, whatever the remote
     * result; it returns false only when an exception escapes, in which case the item may be left
     * as it was.
     */
    @Override
    public boolean doWorkUnit(Serializable workUnit) {
        try {
            NotifyQueueItem licenceQueueItem = (NotifyQueueItem) workUnit;
            NotifyRequest request = new NotifyRequest();
            request.setNotifyType(licenceQueueItem.getNotifyType());
            request.setObjectId(licenceQueueItem.getObjectId());
            request.setObjectType(licenceQueueItem.getObjectType());
            ///////get configured secret/////////
            if(clientSecret != null && !clientSecret.isEmpty()){
                request.setSecret(clientSecret);
            }
            //////////params///////////////////
            if (NotifyTypeEnum.OTPACTIVATIONNOTIFY.getNotifyType().equalsIgnoreCase(licenceQueueItem.getObjectType())) {
                logger.debug("getting domain parameter for type " + NotifyTypeEnum.OTPACTIVATIONNOTIFY.getNotifyType() + " ...");
                int indexchiocciola = licenceQueueItem.getObjectId().lastIndexOf("@");
                String userDomain = licenceQueueItem.getObjectId().substring(indexchiocciola+1, licenceQueueItem.getObjectId().length());
                // A null or empty result is not cached, so the lookup repeats for each item of
                // that domain.
                if (domainParams.get(userDomain) == null) {
                    List<DomainParams> domParams = storageEngine.getDomainParamsByObjectID(licenceQueueItem.getObjectId(), licenceQueueItem.getObjectType(), "aid_def_domain_parameters_t", "aid_domain_id");
                    if (domParams != null && domParams.size() > 0) {
                        domainParams.put(userDomain, domParams);
                    }
                }
                List<NotifyParam> paramsList = new ArrayList<NotifyParam>();
                List<DomainParams> domParams = domainParams.get(userDomain);
                if(domParams != null){
                    logger.debug("the number of domain parameter for type " + NotifyTypeEnum.OTPACTIVATIONNOTIFY.getNotifyType() + " is " + domParams.size());
                    for (DomainParams p : domParams) {
                        // Only these three keys are copied into the request; any other key is
                        // skipped but still logged.
                        if ("DOMAIN_NOTIFY_ADMIN_USER".equalsIgnoreCase(p.getDomainKey())) {
                            NotifyParam pa = new NotifyParam();
                            pa.setParamKey("DOMAIN_NOTIFY_ADMIN_USER");
                            pa.setParamValue(p.getDomainValue());
                            paramsList.add(pa);
                        }
                        if ("DOMAIN_NOTIFY_ADMIN_DOMAIN".equalsIgnoreCase(p.getDomainKey())) {
                            NotifyParam pa = new NotifyParam();
                            pa.setParamKey("DOMAIN_NOTIFY_ADMIN_DOMAIN");
                            pa.setParamValue(p.getDomainValue());
                            paramsList.add(pa);
                        }
                        if ("DOMAIN_NOTIFY_ADMIN_PWD".equalsIgnoreCase(p.getDomainKey())) {
                            NotifyParam pa = new NotifyParam();
                            pa.setParamKey("DOMAIN_NOTIFY_ADMIN_PWD");
                            // The stored password is decrypted through the config store; if
                            // decryption yields an empty string, the raw stored value is sent
                            // instead.
                            String clearAdmPwd = config.getStore().Decrypt(p.getDomainValue());
                            if(!clearAdmPwd.isEmpty()){
                                pa.setParamValue(clearAdmPwd);
                            }else{
                                pa.setParamValue(p.getDomainValue());
                            }
                            paramsList.add(pa);
                        }
                        // Password values are masked as "****" in the log.
                        logger.debug("added domain parameter for type " + NotifyTypeEnum.OTPACTIVATIONNOTIFY.getNotifyType() + " key " + p.getDomainKey() + " value "  + ("DOMAIN_NOTIFY_ADMIN_PWD".equalsIgnoreCase(p.getDomainKey()) ? "****" : p.getDomainValue()));
                    }
                    request.setParams(paramsList);
                }
            }
            NotifyResponse response = notifyClient.doNotify(licenceQueueItem.getNotifyUrl(), request);
            // Only the code "0000" counts as success; any other code increments the item's retry
            // count and marks it KO.
            if(!response.getCode().equalsIgnoreCase("0000")){
                licenceQueueItem.setRetryCount(licenceQueueItem.getRetryCount() + 1);
                licenceQueueItem.setNotifyStatus("KO");
                storageEngine.update(licenceQueueItem);
                logger.error("error notify queue item id " + licenceQueueItem.getId() + " object id " + licenceQueueItem.getObjectId() + " object type " + licenceQueueItem.getObjectType() + " return code " + response.getCode() + " return msg " + response.getMsg());
            }else{
                licenceQueueItem.setNotifyStatus("OK");
                // The send timestamp is set only on success; the retention job uses it to log the
                // delivery time.
                licenceQueueItem.setNotifySendTs(new Timestamp(new Date().getTime()));
                storageEngine.update(licenceQueueItem);
                logger.error("notified successfully queue item id " + licenceQueueItem.getId() + " object id " + licenceQueueItem.getObjectId() + " object type " + licenceQueueItem.getObjectType() + " return code " + response.getCode() + " return msg " + response.getMsg());
            }
            return true;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return false;
        }
    }

    public NotifyStorageEngine getStorageEngine() {
        return storageEngine;
    }

    public void setStorageEngine(NotifyStorageEngine storageEngine) {
        this.storageEngine = storageEngine;
    }

    public static WebAppConfig getConfig() {
        return config;
    }

    /**
     * Also applies a non-empty notify_queue_tablename as a static table name on
     * JDBCNotifyStorageEngine, which the retention job shares.
     */
    public static void setConfig(WebAppConfig config) {
        NotifyQueueJob.config = config;
        String tableName = config.getProperty("notify_queue_tablename");
        if (tableName != null && !tableName.isEmpty()) {
            JDBCNotifyStorageEngine.setNotifyQueueTableName(tableName);
        }
    }
}
