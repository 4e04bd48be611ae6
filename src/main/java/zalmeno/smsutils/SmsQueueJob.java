/*
 * Reprocesses queued SMS records. initWorkSet reloads the retry limit, the expiry limit and the
 * per-domain overrides from the shared config, then loads pending items from the storage engine;
 * doWorkUnit then handles each item. An item in KO state with no provider identifier is resent
 * through the template manager while it is under the retry limit. An item with an identifier but
 * no delivery date is polled for status and, on an OK answer, stored again with the recipient
 * status and delivery date. initWorkSet reads config without a null check, so setConfig must be
 * called before the job runs.
 */
package zalmeno.smsutils;

import zalmeno.jobs.job.JdbcScheduler;
import zalmeno.jobs.job.JdbcWorkSetJob;
import zalmeno.tomcatutils.SmsTemplateManager;
import zalmeno.tomcatutils.WebAppConfig;

import it.arubapec.ca.sms.bean.SmsRecipient;
import it.arubapec.ca.sms.bean.SmsSendRequest;
import it.arubapec.ca.sms.bean.SmsSendResponse;
import it.arubapec.ca.sms.bean.SmsStatusRequest;
import it.arubapec.ca.sms.bean.SmsStatusResponse;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;

public class SmsQueueJob extends JdbcWorkSetJob {

	/**
	 * Chosen once in the constructor, then used for listing items, loading domain parameters and
	 * saving updates.
	 */
	private SmsStorageEngine storageEngine = null;
	private SmsTemplateManager smsTemplateManager = null;
	/**
	 * Static, so every newly constructed job replaces the logger used by all instances.
	 */
	private static Logger logger;

	/**
	 * Shared by all instances and read directly by initWorkSet and doWorkUnit.
	 */
	private static WebAppConfig config;
	/**
	 * Parses provider delivery dates written as 14 digits, from year down to second.
	 */
	private SimpleDateFormat sdfStatus = new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * Default limit; initWorkSet overwrites it from sendsms_retycount on every run, and a
	 * non-numeric value keeps whatever value the field already had.
	 */
	private Integer retryCount = 3;
	/**
	 * Default expiry passed to storageEngine.list; it is refreshed from sendsms_expiretime under
	 * the same rules as retryCount.
	 */
	private Long smsExpireTime = 90000L;
	/**
	 * Domain id mapped to its custom SMS parameters; static, and left unchanged when a reload
	 * fails.
	 */
	private static HashMap<String, List<SmsDomainCustomParams>> smsDomCustomParams;

	public SmsQueueJob(String name, JdbcScheduler scheduler, Logger plogger) {
		super(name, scheduler, plogger);
		String storageEngineClass = System.getProperty("zalmeno.sms.queueStorageEngine");
		if (storageEngineClass != null && !storageEngineClass.isEmpty()) {
			try {
				Class<?> clazz = Class.forName(storageEngineClass);
				// The first public constructor is invoked with no arguments; if it needs
				// arguments, newInstance throws and the JDBC fallback below is used.
				Constructor<?> ctor = clazz.getConstructors()[0];
				storageEngine = (SmsStorageEngine) ctor.newInstance();
			} catch (Exception e) {
				// On failure storageEngine stays null, which triggers the default engine below.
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
		if (config.getProperty("sendsms_expiretime") != null && !config.getProperty("sendsms_expiretime").isEmpty()) {
			try {
				smsExpireTime = Long.parseLong(config.getProperty("sendsms_expiretime"));
			} catch (Exception ex) {
				logger.error(" error config for sendsms_expiretime is not a number " + ex.getMessage(), ex);
			}
		}

		// Setting this flag skips the domain lookup entirely, leaving any previously loaded map in
		// place.
		boolean skipRetrieveDomainsCustomParams = config.getPropertyBoolean("sendsms_skip_retrievedomainscustomparams",
				false);

		if (!skipRetrieveDomainsCustomParams) {
			try {
				smsDomCustomParams = storageEngine.retrieveDomainsCustomParams();
			} catch (Exception ex) {
				// Only a warning is logged, so sending continues with the earlier overrides or
				// with global settings.
				logger.warn(
						"ERRORE controllo parametri personalizzati su dominio per invio sms. Verificare chiave di configurazione sendsms_skip_retrievedomainscustomparams");
			}
		}
		List<SmsQueueItem> smsWorkset = storageEngine.list(retryCount, smsExpireTime);
		// Items are copied into a Serializable list because the base job works on that type.
		for (SmsQueueItem smsI : smsWorkset) {
			lstReturn.add(smsI);
		}

		return lstReturn;
	}

	@Override
	public boolean doWorkUnit(Serializable workUnit) {
		try {
			SmsQueueItem smsQueueItem = (SmsQueueItem) workUnit;
			String smsExternalIdentifier = smsQueueItem.getSmsExternalIdentifier();
			String smsStatus = smsQueueItem.getMessageStatus();
			Long smsQueueId = smsQueueItem.getId();
			String smsProviderName = smsQueueItem.getProviderName();
			String aidDomId = smsQueueItem.getSmsDomainId();

			// Global credentials act as defaults until domain overrides are applied.
			String smsUrl = config.getProperty("sendsms_url");
			String smsUsername = config.getProperty("sendsms_username");
			String smsPassword = config.getSecureProperty("sendsms_password");

			// check specific configurazione per dominio
			if (smsDomCustomParams != null && smsDomCustomParams.get(aidDomId) != null) {
				// Entries are applied in order, so a later entry overrides an earlier one; within
				// one entry the alternative URL wins over the plain URL, and the stored password
				// is decrypted before use.
				for (SmsDomainCustomParams domP : smsDomCustomParams.get(aidDomId)) {
					if (domP.getSmsUrl() != null && !domP.getSmsUrl().isEmpty()) {
						smsUrl = domP.getSmsUrl();
					}
					if (domP.getSmsAlternativeUrl() != null && !domP.getSmsAlternativeUrl().isEmpty()) {
						smsUrl = domP.getSmsAlternativeUrl();
					}
					if (domP.getSmsUsername() != null && !domP.getSmsUsername().isEmpty()) {
						smsUsername = domP.getSmsUsername();
					}
					if (domP.getSmsPassword() != null && !domP.getSmsPassword().isEmpty()) {
						smsPassword = smsTemplateManager.getSmsSecretStore().Decrypt(domP.getSmsPassword());
					}
				}
			}

			logger.info("Sms Queue job process queue id " + smsQueueId + " smsExternalIdentifier "
					+ smsExternalIdentifier + " message status " + smsStatus);

			// KO with no identifier means the first send failed; with retryCount 3, an item
			// already retried twice is resent, while one retried three times is skipped.
			if (smsStatus.equalsIgnoreCase("KO") && (smsExternalIdentifier == null || smsExternalIdentifier.isEmpty())
					&& smsQueueItem.getRetryCount() < retryCount) {
				// se stato è KO e non c'e l'external identifier è andato sicuramente in errore
				// il primo tentativo
				// verifico che sia stato fatto meno di retrycount tentativi
				SmsSendRequest smsSendRequest = new SmsSendRequest();
				smsSendRequest.setUrl(smsUrl);
				smsSendRequest.setUser(smsUsername);
				smsSendRequest.setPassword(smsPassword);
				// Queued message text is stored encrypted and is decrypted only for the request.
				smsSendRequest.setMessage(smsTemplateManager.getSmsSecretStore().Decrypt(smsQueueItem.getMessage()));
				smsSendRequest.setMessageType(smsQueueItem.getMessageType());
				smsSendRequest.setRecipient(smsQueueItem.getRecipient());
				smsSendRequest.setSender(smsQueueItem.getSender());

				// Attempt number for this send, e.g. an item retried once is resent as attempt 2
				// with retryCount as the maximum.
				Integer smsRetryCount = smsQueueItem.getRetryCount() + 1;

				SmsSendResponse smsSendResponse = smsTemplateManager.resend(smsSendRequest, smsProviderName,
						smsRetryCount, retryCount, smsQueueId, aidDomId);

				logger.info("sms queue id " + smsQueueId + " has been re-sent result " + smsSendResponse.getResult());
			} else if (smsExternalIdentifier != null && !smsExternalIdentifier.isEmpty()
					&& smsQueueItem.getDeliveryDate() == null) {
				// abbiamo l'external identifier e quindi verifico lo stato
				// se non c'è la data di delivery quindi da controllare
				SmsStatusRequest smsStatusRequest = new SmsStatusRequest();

				smsStatusRequest.setUrl(smsUrl);
				smsStatusRequest.setUser(smsUsername);
				smsStatusRequest.setPassword(smsPassword);
				smsStatusRequest.setSmsExternalIdentifier(smsExternalIdentifier);

				SmsStatusResponse smsStatusResponse = smsTemplateManager.status(smsStatusRequest, smsProviderName);

				// lo stato è OK possiamo aggiornare aggiungendo il delivery date
				if (smsStatusResponse.getResult().equalsIgnoreCase("OK") && smsStatusResponse.getRecipients().size() > 0) {
					SmsRecipient r = smsStatusResponse.getRecipients().get(0);

					// The destination number is encrypted before it is written to the log.
					logger.info("sms queue id " + smsQueueId + " recipient "
							+ smsTemplateManager.getSmsSecretStore().Crypt(r.getDestination()) + " status result "
							+ r.getStatus() + " delivery date " + r.getDelivery_date());

					smsQueueItem.setMessageStatus(r.getStatus());
					smsQueueItem.setUpdateTs(new Timestamp(new Date().getTime()));
					// If parsing fails the error is logged and the new status is still saved,
					// without a delivery date.
					if (r.getDelivery_date() != null && !r.getDelivery_date().isEmpty()) {
						try {
							Date deliveryDate = sdfStatus.parse(r.getDelivery_date());
							smsQueueItem.setDeliveryDate(new Timestamp(deliveryDate.getTime()));
							// The message body is dropped once a delivery date is known.
							smsQueueItem.setMessage(null);
						} catch (Exception ex) {
							logger.error(ex.getMessage(), ex);
						}
					}
					try {
						storageEngine.update(smsQueueItem);
					} catch (Exception ex) {
						logger.error(ex.getMessage(), ex);
						// The rethrown exception reaches the outer catch, so the work unit reports
						// failure.
						throw ex;
					}
				}
			}

			return true;
		} catch (Exception ex) {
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

	/**
	 * Static, so this setting applies to every instance of the job.
	 */
	public static void setConfig(WebAppConfig config) {
		SmsQueueJob.config = config;
	}

}
