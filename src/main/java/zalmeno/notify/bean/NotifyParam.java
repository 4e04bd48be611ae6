/*
 * Serializable key/value pair of strings, used as one entry of NotifyRequest's params list.
 */
package zalmeno.notify.bean;

import java.io.Serializable;

public class NotifyParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String paramKey;
    private String paramValue;

    public String getParamKey() {
        return paramKey;
    }

    public void setParamKey(String paramKey) {
        this.paramKey = paramKey;
    }

    public String getParamValue() {
        return paramValue;
    }

    public void setParamValue(String paramValue) {
        this.paramValue = paramValue;
    }
}
