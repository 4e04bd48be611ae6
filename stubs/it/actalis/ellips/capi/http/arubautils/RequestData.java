/*
 * Stand-in for the Ellips HTTP utilities (it.actalis.ellips.capi.http.arubautils), which no registry serves:
 * the body of a request and its type (JSON is sent as application/json).
 */
package it.actalis.ellips.capi.http.arubautils;

public class RequestData {

    private String type;
    private byte[] postdata;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public byte[] getPostdata() {
        return postdata;
    }

    public void setPostdata(byte[] postdata) {
        this.postdata = postdata;
    }
}
