/*
 * Stand-in for the SMS gateway client beans (it.arubapec.ca.sms.bean), which no registry serves:
 * the gateway's answer to a send: OK or KO, and the identifier it gave the SMS.
 */
package it.arubapec.ca.sms.bean;

public class SmsSendResponse {

    private String result;
    private String smsExternalIdentifier;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getSmsExternalIdentifier() {
        return smsExternalIdentifier;
    }

    public void setSmsExternalIdentifier(String smsExternalIdentifier) {
        this.smsExternalIdentifier = smsExternalIdentifier;
    }
}
