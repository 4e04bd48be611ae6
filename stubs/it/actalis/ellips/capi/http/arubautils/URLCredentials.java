/*
 * Stand-in for the Ellips HTTP utilities (it.actalis.ellips.capi.http.arubautils), which no registry serves:
 * basic-auth user and password, and a client key store for TLS.
 */
package it.actalis.ellips.capi.http.arubautils;

import java.security.KeyStore;

public class URLCredentials {

    private final String user;
    private final String password;
    private final KeyStore keyStore;
    private final String keyStorePassword;

    public URLCredentials(String user, String password, KeyStore keyStore, String keyStorePassword) {
        this.user = user;
        this.password = password;
        this.keyStore = keyStore;
        this.keyStorePassword = keyStorePassword;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }
}
