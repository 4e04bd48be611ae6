/*
 * Turns a NotifyRequest into JSON, POSTs it through a UrlClient with fixed credentials, and maps
 * the reply body back to a NotifyResponse. The constructor builds one ObjectMapper and derives a
 * reusable writer and reader from it, so each doNotify call only converts and sends. An empty or
 * unparsable reply leaves a preset error response in place, while failures in serialization or
 * transport are rethrown as an IOException.
 */
package zalmeno.notify.client;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;

import zalmeno.notify.bean.NotifyRequest;
import zalmeno.notify.bean.NotifyResponse;

import it.actalis.ellips.capi.http.arubautils.NetworkConfig;
import it.actalis.ellips.capi.http.arubautils.RequestData;
import it.actalis.ellips.capi.http.arubautils.URLCredentials;
import it.actalis.ellips.capi.http.arubautils.UrlClient;
import it.actalis.ellips.capi.http.arubautils.UrlReturn;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.slf4j.Logger;

public class NotifyRestClient {

    /**
     * Static, so every instance shares it and each constructor call replaces it.
     */
    private static Logger logger = null;
    private UrlClient client = null;
    private NetworkConfig conf = null;
    private URLCredentials creds = null;
    private ObjectMapper mapper = new ObjectMapper();
    private ObjectWriter writer_sendnotify_request = null;
    private ObjectReader reader_sendnotify_response = null;

    public NotifyRestClient(Logger logger, NetworkConfig netConf, URLCredentials creds) {
        NotifyRestClient.logger = logger;
        this.conf = netConf;
        client = new UrlClient(this.conf, logger);
        this.creds = creds;

        // NON_NULL leaves null request fields out of the JSON; ACCEPT_SINGLE_VALUE_AS_ARRAY lets a
        // lone value in the reply fill a list-typed response field.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);

        writer_sendnotify_request = mapper.writerFor(NotifyRequest.class);
        reader_sendnotify_response = mapper.reader(NotifyResponse.class);
    }

    public NotifyResponse doNotify(String url, NotifyRequest req) throws IOException {
        // Preset reply returned when the body is empty or fails to parse, so callers get a
        // non-null object with a code and message.
        NotifyResponse retval = new NotifyResponse();
        retval.setCode("0001");
        retval.setMsg("Generic Error");
        UrlReturn ret = null;
        try {
            logger.info("request url " + url);
            byte[] objectreq = writer_sendnotify_request.writeValueAsBytes(req);
            logger.debug("request data " + new String(objectreq));
            RequestData requestData = new RequestData();
            requestData.setType("JSON");
            requestData.setPostdata(objectreq);

            ret = client.urlRequest(url, "POST", requestData, creds);

            String errData = "";
            if (ret.getErrordata() != null && ret.getErrordata().length > 0) {
                errData = new String(ret.getErrordata());
            }

            String retData = "";
            if (ret.getData() != null && ret.getData().length > 0) {
                retData = new String(ret.getData());
            }
            logger.info("Notify request " + url + " http status " + ret.getStatus() + " status code " + ret.getStatus_code() + " data: " + retData + " err data: " + errData + " status msg: " + ret.getStatusMessage());
            try {
                // Parsing works on the raw bytes; a parse failure is logged and swallowed, so the
                // preset response is still returned.
                if (!retData.isEmpty()) {
                    retval = reader_sendnotify_response.readValue(ret.getData());
                }
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }

            // A non-200 status is only logged; the parsed or preset response is returned either
            // way.
            if (HttpURLConnection.HTTP_OK != ret.getStatus_code()) {
                logger.error("errore in doNotify http status " + ret.getStatus() + " status code " + ret.getStatus_code());
            }
            return retval;
        } catch (Exception ex) {
            throw new IOException("Error response from server", ex);
        }

    }

}
