/*
 * Stand-in for the SMS gateway client beans (it.arubapec.ca.sms.bean), which no registry serves:
 * the SMS to send, with the gateway's URL and credentials.
 */
package it.arubapec.ca.sms.bean;

public class SmsSendRequest {

    private String url;
    private String user;
    private String password;
    private String sender;
    private String recipient;
    private String message;
    private String messageType;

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

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }
}
