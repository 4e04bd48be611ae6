/*
 * Serializable notification request: type, object id and type, a secret string and a list of
 * NotifyParam key/value pairs. The list is stored and returned as given, so a null list stays null
 * and changes made through the getter change this request.
 */
package zalmeno.notify.bean;

import java.io.Serializable;
import java.util.List;

public class NotifyRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String notifyType;
    private String objectId;
    private String objectType;
    private String secret;
    private List<NotifyParam> params;

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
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

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public List<NotifyParam> getParams() {
        return params;
    }

    public void setParams(List<NotifyParam> params) {
        this.params = params;
    }
}
