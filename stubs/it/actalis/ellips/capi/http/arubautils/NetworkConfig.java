/*
 * Stand-in for the Ellips HTTP utilities (it.actalis.ellips.capi.http.arubautils), which no registry serves:
 * the timeouts UrlClient connects and reads with.
 */
package it.actalis.ellips.capi.http.arubautils;

public class NetworkConfig {

    private int connectionTimeout = 25000;
    private int readTimeout = 30000;

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }
}
