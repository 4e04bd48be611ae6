/*
 * Stand-in for the Ellips HTTP utilities (it.actalis.ellips.capi.http.arubautils), which no registry serves:
 * the outcome of a request: OK or KO, the HTTP status code and message, the body and the error body.
 */
package it.actalis.ellips.capi.http.arubautils;

public class UrlReturn {

    private String status;
    private int status_code;
    private String statusMessage;
    private byte[] data;
    private byte[] errordata;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getStatus_code() {
        return status_code;
    }

    public void setStatus_code(int status_code) {
        this.status_code = status_code;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public byte[] getErrordata() {
        return errordata;
    }

    public void setErrordata(byte[] errordata) {
        this.errordata = errordata;
    }
}
