/*
 * Stand-in for the SMS gateway client beans (it.arubapec.ca.sms.bean), which no registry serves:
 * a delivery-status request for an SMS the gateway already accepted.
 */
package it.arubapec.ca.sms.bean;

public class SmsStatusRequest {

    private String url;
    private String user;
    private String password;
    private String smsExternalIdentifier;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSmsExternalIdentifier() {
        return smsExternalIdentifier;
    }

    public void setSmsExternalIdentifier(String smsExternalIdentifier) {
        this.smsExternalIdentifier = smsExternalIdentifier;
    }
}
