/*
 * Serializable record of one queued SMS: domain id, gateway identifier, provider, sender,
 * recipient, text, type, status, retry count and three timestamps. SmsTemplateManager.resend
 * fetches it by id, sets retryCount, messageStatus, smsExternalIdentifier and updateTs, and stores
 * it back.
 */
package zalmeno.smsutils;

import java.io.Serializable;
import java.sql.Timestamp;

public class SmsQueueItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The key resend passes to SmsStorageEngine.get; null until assigned.
     */
    private Long id;
    private String smsDomainId;
    /**
     * Replaced by resend with the identifier in the gateway response, even when the send failed.
     */
    private String smsExternalIdentifier;
    private String providerName;
    private String sender;
    private String recipient;
    private String message;
    private String messageType;
    /**
     * resend writes only "OK" or "KO" here.
     */
    private String messageStatus;
    /**
     * Holds the attempt number handed to resend, not a count kept by this class.
     */
    private int retryCount;
    private Timestamp insertTs;
    /**
     * Set to the current time on every resend.
     */
    private Timestamp updateTs;
    /**
     * Timestamps are kept by reference, so changing a passed Timestamp changes this item.
     */
    private Timestamp deliveryDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSmsDomainId() {
        return smsDomainId;
    }

    public void setSmsDomainId(String smsDomainId) {
        this.smsDomainId = smsDomainId;
    }

    public String getSmsExternalIdentifier() {
        return smsExternalIdentifier;
    }

    public void setSmsExternalIdentifier(String smsExternalIdentifier) {
        this.smsExternalIdentifier = smsExternalIdentifier;
    }

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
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

    public String getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(String messageStatus) {
        this.messageStatus = messageStatus;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public Timestamp getInsertTs() {
        return insertTs;
    }

    public void setInsertTs(Timestamp insertTs) {
        this.insertTs = insertTs;
    }

    public Timestamp getUpdateTs() {
        return updateTs;
    }

    public void setUpdateTs(Timestamp updateTs) {
        this.updateTs = updateTs;
    }

    public Timestamp getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(Timestamp deliveryDate) {
        this.deliveryDate = deliveryDate;
    }
}
