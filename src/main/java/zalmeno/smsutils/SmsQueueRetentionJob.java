/*
 * Purges old SMS queue records. initWorkSet reads the retry count and retention period from the
 * shared config and asks the storage engine for items past retention; doWorkUnit deletes each item
 * and logs how long delivery took when a delivery date exists. A retention period of zero or less
 * returns an empty work set, which disables purging. The storage engine is chosen the same way as
 * in SmsQueueJob: a class named by a system property, else the JDBC engine.
 */
package zalmeno.smsutils;

import zalmeno.jobs.job.JdbcScheduler;
import zalmeno.jobs.job.JdbcWorkSetJob;
import zalmeno.tomcatutils.SmsTemplateManager;
import zalmeno.tomcatutils.WebAppConfig;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class SmsQueueRetentionJob extends JdbcWorkSetJob {

	private SmsStorageEngine storageEngine = null;
	private SmsTemplateManager smsTemplateManager = null;
	private static Logger logger;

	private static WebAppConfig config;
	private SimpleDateFormat sdfStatus = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * Default retry count passed to retentionList; it is refreshed from sendsms_retycount on each
	 * run.
	 */
	private Integer retryCount = 3;
	/**
	 * Default retention passed to retentionList; a non-numeric sendsms_queueretention keeps the
	 * previous value.
	 */
	private Long queueRetention = 86400000L;

	public SmsQueueRetentionJob(String name, JdbcScheduler scheduler, Logger plogger) {
		super(name, scheduler, plogger);
		String storageEngineClass = System.getProperty("zalmeno.sms.queueStorageEngine");
		if (storageEngineClass != null && !storageEngineClass.isEmpty()) {
			try {
				Class<?> clazz = Class.forName(storageEngineClass);
				// The first public constructor is called with no arguments; any failure leads to
				// the JDBC fallback.
				Constructor<?> ctor = clazz.getConstructors()[0];
				storageEngine = (SmsStorageEngine) ctor.newInstance();
			} catch (Exception e) {
				plogger.error("Impossibile istanziare la classe {}, uso lo storage engine JDBC di default", storageEngineClass, e);
			}
		}
		logger = plogger;
		if (storageEngine == null || !(storageEngine instanceof SmsStorageEngine)) {
			storageEngine = new JDBCSmsStorageEngine();
			((JDBCSmsStorageEngine) storageEngine).setDefaultLogger(plogger);
		}

	}

	@Override
	public List<Serializable> initWorkSet() {
		List<Serializable> lstReturn = new ArrayList<Serializable>();

		if (config.getProperty("sendsms_retycount") != null && !config.getProperty("sendsms_retycount").isEmpty()) {
			try {
				retryCount = Integer.parseInt(config.getProperty("sendsms_retycount"));
			} catch (Exception ex) {
				logger.error(" error config for sendsms_retycount is not a number " + ex.getMessage(), ex);
			}
		}
		if (config.getProperty("sendsms_queueretention") != null && !config.getProperty("sendsms_queueretention").isEmpty()) {
			try {
				queueRetention = Long.parseLong(config.getProperty("sendsms_queueretention"));
			} catch (Exception ex) {
				logger.error(" error config for sendsms_queueretention is not a number " + ex.getMessage(), ex);
			}
		}

		// A non-positive retention skips the storage query entirely.
		if (queueRetention != null && queueRetention > 0) {
			List<SmsQueueItem> smsWorkset = storageEngine.retentionList(retryCount, queueRetention);
			for (SmsQueueItem smsI : smsWorkset) {
				lstReturn.add(smsI);
			}
		}

		return lstReturn;
	}

	@Override
	public boolean doWorkUnit(Serializable workUnit) {
		SmsQueueItem smsQueueItem = (SmsQueueItem) workUnit;
		String smsExternalIdentifier = smsQueueItem.getSmsExternalIdentifier();
		String smsStatus = smsQueueItem.getMessageStatus();
		Long smsQueueId = smsQueueItem.getId();

		logger.info("Sms Queue Retention job process queue id " + smsQueueId + " smsExternalIdentifier "
				+ smsExternalIdentifier + " message status " + smsStatus);

		// Timestamps are read before the delete so they can be logged afterwards.
		Long insertTs = smsQueueItem.getInsertTs().getTime();
		Long deliveredTs = smsQueueItem.getDeliveryDate() != null ? smsQueueItem.getDeliveryDate().getTime() : null;

		try {
			storageEngine.delete(smsQueueItem);

			// Delivery time is the delivery date minus the insert time, e.g. inserted at 1000 and
			// delivered at 4000 logs 3000 ms.
			if (deliveredTs != null) {
				logger.info("Sms Queue Retention job SmsExternalIdentifier " + smsQueueItem.getSmsExternalIdentifier()
						+ " of provider " + smsQueueItem.getProviderName() + " delivered in "
						+ (deliveredTs - insertTs) + " ms - deleted from queue");
			} else {
				logger.info("Sms Queue Retention job SmsExternalIdentifier " + smsQueueItem.getSmsExternalIdentifier()
						+ " of provider " + smsQueueItem.getProviderName() + " - deleted from queue");
			}

			return true;
		} catch (Exception ex) {
			// A failed delete is logged and reported as false, and the record stays in storage.
			logger.error(ex.getMessage(), ex);
			return false;
		}

	}

	public SmsStorageEngine getStorageEngine() {
		return storageEngine;
	}

	public SmsTemplateManager getSmsTemplateManager() {
		return smsTemplateManager;
	}

	public void setSmsTemplateManager(SmsTemplateManager smsTemplateManager) {
		this.smsTemplateManager = smsTemplateManager;
	}

	public static WebAppConfig getConfig() {
		return config;
	}

	public static void setConfig(WebAppConfig config) {
		SmsQueueRetentionJob.config = config;
	}

}
