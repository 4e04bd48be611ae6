/*
 * Adds two SMS gateway calls to TemplateManager, resend and status, which share post. post
 * serializes the request bean to JSON, sends it by POST with timeouts from the application
 * configuration, and parses a non-empty reply into the given response type; an empty reply or any
 * exception yields null. Both callers then substitute a response whose result is "KO", so gateway
 * failures never surface as null or as an exception. resend also records the outcome on the queued
 * SmsQueueItem through the storage engine, which must be set with setStorageEngine before resend
 * is called.
 */
package zalmeno.tomcatutils;

import zalmeno.smsutils.SmsQueueItem;
import zalmeno.smsutils.SmsStorageEngine;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import it.actalis.ellips.capi.http.arubautils.NetworkConfig;
import it.actalis.ellips.capi.http.arubautils.RequestData;
import it.actalis.ellips.capi.http.arubautils.UrlClient;
import it.actalis.ellips.capi.http.arubautils.UrlReturn;
import it.arubapec.ca.sms.bean.SmsSendRequest;
import it.arubapec.ca.sms.bean.SmsSendResponse;
import it.arubapec.ca.sms.bean.SmsStatusRequest;
import it.arubapec.ca.sms.bean.SmsStatusResponse;

import java.sql.SQLException;
import java.sql.Timestamp;

import org.slf4j.Logger;

import secretstoreutils.ApplicationSecretStore;

/**
 * Composizione dei messaggi sms dai template della directory sms dell'applicazione,
 * reinvio degli sms in coda e verifica del loro stato di consegna presso il gateway
 */
public class SmsTemplateManager extends TemplateManager {

    private SmsStorageEngine storageEngine;
    private ApplicationSecretStore smsSecretStore;
    /**
     * Unknown fields in gateway replies are ignored instead of failing the parse, which post would
     * turn into null and a KO result.
     */
    private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public SmsTemplateManager(String path, String appName, WebAppConfig appConfig, int appNameType, int defTemplateType, String customTemplateDirName) {
        super(path, appName, appConfig, appNameType, defTemplateType, customTemplateDirName);
    }

    public void setStorageEngine(SmsStorageEngine storageEngine) {
        this.storageEngine = storageEngine;
    }

    public ApplicationSecretStore getSmsSecretStore() {
        return smsSecretStore;
    }

    public void setSmsSecretStore(ApplicationSecretStore smsSecretStore) {
        this.smsSecretStore = smsSecretStore;
    }

    /**
     * Reinvia un sms al gateway e registra l'esito sull'elemento smsQueueId della coda
     *
     * @param smsRetryCount numero del tentativo corrente
     * @param retryCount numero massimo di tentativi
     */
    public SmsSendResponse resend(SmsSendRequest request, String providerName, Integer smsRetryCount, Integer retryCount, Long smsQueueId, String aidDomId) throws SQLException {
        // The endpoint is taken from the request bean itself.
        SmsSendResponse response = post(request.getUrl(), request, SmsSendResponse.class);
        if (response == null) {
            response = new SmsSendResponse();
            response.setResult("KO");
        }

        // If no queue item has this id nothing is stored, but the response is still logged and
        // returned.
        SmsQueueItem smsQueueItem = storageEngine.get(smsQueueId);
        if (smsQueueItem != null) {
            // The attempt number is stored as passed; nothing here increments it.
            smsQueueItem.setRetryCount(smsRetryCount);
            // Case is ignored, so "ok" is stored as "OK"; any other result, including null,
            // becomes "KO".
            smsQueueItem.setMessageStatus("OK".equalsIgnoreCase(response.getResult()) ? "OK" : "KO");
            smsQueueItem.setSmsExternalIdentifier(response.getSmsExternalIdentifier());
            smsQueueItem.setUpdateTs(new Timestamp(System.currentTimeMillis()));
            storageEngine.update(smsQueueItem);
        }
        // Logs e.g. "tentativo 2 di 3 esito KO" from smsRetryCount, retryCount and the result.
        getLogger().info("Reinvio sms queue id " + smsQueueId + " provider " + providerName + " dominio " + aidDomId
                + " tentativo " + smsRetryCount + " di " + retryCount + " esito " + response.getResult());
        return response;
    }

    /**
     * Chiede al gateway lo stato di consegna dell'sms con l'identificativo esterno della request
     */
    public SmsStatusResponse status(SmsStatusRequest request, String providerName) {
        SmsStatusResponse response = post(request.getUrl(), request, SmsStatusResponse.class);
        if (response == null) {
            response = new SmsStatusResponse();
            response.setResult("KO");
        }
        getLogger().info("Stato sms " + request.getSmsExternalIdentifier() + " provider " + providerName + " esito " + response.getResult());
        return response;
    }

    private <T> T post(String url, Object request, Class<T> responseType) {
        try {
            NetworkConfig netConf = new NetworkConfig();
            // The fresh NetworkConfig's own value is passed as the fallback when the property is
            // not configured.
            netConf.setConnectionTimeout(appConfig.getPropertyInt("sendsms_connection_timeout", netConf.getConnectionTimeout()));
            netConf.setReadTimeout(appConfig.getPropertyInt("sendsms_read_timeout", netConf.getReadTimeout()));

            RequestData data = new RequestData();
            data.setType("JSON");
            data.setPostdata(mapper.writeValueAsBytes(request));

            UrlReturn ret = new UrlClient(netConf, getLogger()).urlRequest(url, "POST", data, null);
            // A null or zero-length body counts as failure and is logged with the HTTP status.
            if (ret.getData() != null && ret.getData().length > 0) {
                return mapper.readValue(ret.getData(), responseType);
            }
            getLogger().error("Risposta vuota dal gateway sms " + url + " http status " + ret.getStatus_code());
        } catch (Exception ex) {
            getLogger().error("Errore nella chiamata al gateway sms " + url, ex);
        }
        return null;
    }

    private Logger getLogger() {
        // Looked up by appName on each call rather than held in a field.
        return WebAppConfig.getLogger(appName);
    }

}
