/*
 * Stand-in for the Ellips HTTP utilities (it.actalis.ellips.capi.http.arubautils), which no registry serves:
 * one HTTP request through the JDK's HttpURLConnection.
 */
package it.actalis.ellips.capi.http.arubautils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;

public class UrlClient {

    private final NetworkConfig config;
    private final Logger logger;

    public UrlClient(NetworkConfig config, Logger logger) {
        this.config = config;
        this.logger = logger;
    }

    public UrlReturn urlRequest(String url, String method, RequestData data, URLCredentials creds) throws Exception {
        HttpURLConnection objConn = (HttpURLConnection) new URL(url).openConnection();
        try {
            objConn.setConnectTimeout(config.getConnectionTimeout());
            objConn.setReadTimeout(config.getReadTimeout());
            objConn.setRequestMethod(method);
            if (creds != null && creds.getUser() != null) {
                String userPwd = creds.getUser() + ":" + creds.getPassword();
                objConn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(userPwd.getBytes(StandardCharsets.UTF_8)));
            }
            if (creds != null && creds.getKeyStore() != null && objConn instanceof HttpsURLConnection) {
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(creds.getKeyStore(), creds.getKeyStorePassword().toCharArray());
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(kmf.getKeyManagers(), null, null);
                ((HttpsURLConnection) objConn).setSSLSocketFactory(sslContext.getSocketFactory());
            }
            if (data != null && data.getPostdata() != null) {
                objConn.setDoOutput(true);
                if ("JSON".equalsIgnoreCase(data.getType())) {
                    objConn.setRequestProperty("Content-Type", "application/json");
                }
                try (OutputStream os = objConn.getOutputStream()) {
                    os.write(data.getPostdata());
                }
            }

            UrlReturn retval = new UrlReturn();
            retval.setStatus_code(objConn.getResponseCode());
            retval.setStatusMessage(objConn.getResponseMessage());
            retval.setStatus(retval.getStatus_code() / 100 == 2 ? "OK" : "KO");
            retval.setData(readAll(retval.getStatus_code() < 400 ? objConn.getInputStream() : null));
            retval.setErrordata(readAll(objConn.getErrorStream()));
            logger.debug("{} {} > {}", method, url, retval.getStatus_code());
            return retval;
        } finally {
            objConn.disconnect();
        }
    }

    private static byte[] readAll(InputStream is) throws IOException {
        if (is == null) {
            return null;
        }
        try (InputStream in = is) {
            return in.readAllBytes();
        }
    }
}
