/*
 * Stand-in for the SMS gateway client beans (it.arubapec.ca.sms.bean), which no registry serves:
 * the gateway's answer to a status request: OK or KO, and the recipients.
 */
package it.arubapec.ca.sms.bean;

import java.util.ArrayList;
import java.util.List;

public class SmsStatusResponse {

    private String result;
    private List<SmsRecipient> recipients = new ArrayList<SmsRecipient>();

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public List<SmsRecipient> getRecipients() {
        return recipients;
    }

    public void setRecipients(List<SmsRecipient> recipients) {
        this.recipients = recipients;
    }
}
