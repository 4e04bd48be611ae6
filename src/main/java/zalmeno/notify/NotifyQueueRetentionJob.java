/*
 * Purges old notification queue items. initWorkSet refreshes the retry limit and retention window
 * from the static config, then asks the storage engine for items older than that window.
 * doWorkUnit deletes each item and logs its delivery time when it was sent. Engine selection and
 * table-name setup match the sending job, and setConfig must run before the first initWorkSet.
 */
package zalmeno.notify;

import zalmeno.jobs.job.JdbcScheduler;
import zalmeno.jobs.job.JdbcWorkSetJob;
import zalmeno.tomcatutils.WebAppConfig;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class NotifyQueueRetentionJob extends JdbcWorkSetJob {

    private NotifyStorageEngine storageEngine = null;
    private static Logger logger;
    private static WebAppConfig config;
    private SimpleDateFormat sdfStatus = new SimpleDateFormat("yyyyMMddHHmmss");
    private Integer retryCount = 5;
    /**
     * Retention window in milliseconds: 86400000 = 24 × 60 × 60 × 1000, one day.
     */
    private Long queueRetention = 86400000L;
    
    public NotifyQueueRetentionJob(String name, JdbcScheduler scheduler, Logger logger) {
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
        NotifyQueueRetentionJob.logger = logger;
        if (storageEngine == null || !(storageEngine instanceof NotifyStorageEngine)) {
            storageEngine = new JDBCNotifyStorageEngine();
            ((JDBCNotifyStorageEngine)storageEngine).setDefaultLogger(logger);
        }
    }
    
    @Override
    public List<Serializable> initWorkSet() {
        List<Serializable> lstReturn = new ArrayList<>();
        // An empty, missing or unparsable value keeps the previous value; parse errors are only
        // logged.
        if (config.getProperty("licencenotify_retycount") != null && !config.getProperty("licencenotify_retycount").isEmpty()) {
            try {
                retryCount = Integer.parseInt(config.getProperty("licencenotify_retycount"));
            } catch (Exception ex) {
                logger.error(" error config for licencenotify_retycount is not a number " + ex.getMessage(), ex);
            }
        }

        if (config.getProperty("licencenotify_queueretention") != null && !config.getProperty("licencenotify_queueretention").isEmpty()) {
            try {
                queueRetention = Long.parseLong(config.getProperty("licencenotify_queueretention"));
            } catch (Exception ex) {
                logger.error(" error config for licencenotify_queueretention is not a number " + ex.getMessage(), ex);
            }
        }
        
        // A zero or negative retention disables purging, and the run gets an empty work set.
        if(queueRetention != null && queueRetention > 0){
            List<NotifyQueueItem> notifyWorkset = storageEngine.retentionList(retryCount, queueRetention);
            for (NotifyQueueItem notifyI : notifyWorkset) {
                lstReturn.add(notifyI);
            }
        }
        return lstReturn;
    }

    @Override
    public boolean doWorkUnit(Serializable workUnit) {
        // Timestamps are read before the delete so they can still be logged afterwards.
        NotifyQueueItem licQueueItem = (NotifyQueueItem) workUnit;
        String notifyStatus = licQueueItem.getNotifyStatus();
        Long notifyQueueId = licQueueItem.getId();
        logger.info("LicenceNotify Queue Retention job process queue id " + notifyQueueId + " notify status " + notifyStatus);
        Long insertTs = licQueueItem.getInsertTs().getTime();
        Long notifySendTs = licQueueItem.getNotifySendTs() != null ? licQueueItem.getNotifySendTs().getTime() : null;
        try {
            storageEngine.delete(licQueueItem);
            if (notifySendTs != null) {
                // With an insert at 1000 ms and a send at 1750 ms, the log reports 750 ms.
                logger.info("LicenceNotify Queue Retention job  notifyQueueId " + notifyQueueId + " notifyed in " + (notifySendTs - insertTs) + " ms - deleted from queue");
            } else {
                logger.info("LicenceNotify Queue Retention job notifyQueueId " + notifyQueueId + " deleted from queue");
            }
            // True once deleted; on an exception it returns false and the item stays in the queue
            // for a later run.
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

    public static void setConfig(WebAppConfig config) {
        NotifyQueueRetentionJob.config = config;
        String tableName = config.getProperty("notify_queue_tablename");
        if (tableName != null && !tableName.isEmpty()) {
            JDBCNotifyStorageEngine.setNotifyQueueTableName(tableName);
        }
    }
    
}
