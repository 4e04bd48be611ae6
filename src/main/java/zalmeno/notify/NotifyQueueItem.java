/*
 * Serializable record of one queued notification: target URL, the object it concerns by id and
 * type, notification type, retry count, insert and send timestamps and a status string. It carries
 * no logic; every field starts as null except retryCount, which starts at 0.
 */
package zalmeno.notify;

import java.io.Serializable;
import java.sql.Timestamp;

public class NotifyQueueItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A Long, so it is null until an id is assigned.
     */
    private Long id;
    private String notifyUrl;
    private String objectId;
    private String objectType;
    private String notifyType;
    private int retryCount;
    /**
     * Both timestamps are stored by reference, not copied.
     */
    private Timestamp insertTs;
    private Timestamp notifySendTs;
    /**
     * Free-form string; nothing here limits its values.
     */
    private String notifyStatus;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNotifyUrl() {
        return notifyUrl;
    }

    public void setNotifyUrl(String notifyUrl) {
        this.notifyUrl = notifyUrl;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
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

    public Timestamp getNotifySendTs() {
        return notifySendTs;
    }

    public void setNotifySendTs(Timestamp notifySendTs) {
        this.notifySendTs = notifySendTs;
    }

    public String getNotifyStatus() {
        return notifyStatus;
    }

    public void setNotifyStatus(String notifyStatus) {
        this.notifyStatus = notifyStatus;
    }
}
