/*
 * Enumerates notification kinds, each pairing a type code string with a descriptive text, both
 * read back through the getters.
 */
package zalmeno.notify;

public enum NotifyTypeEnum {
    /**
     * Each type code equals the constant's own name, so getNotifyType() returns the same text as
     * name().
     */
    FROMMOBILE_TOSTAUTH("FROMMOBILE_TOSTAUTH", "Callback attivazione app mobile da mobile server a strong auth"),
    OTPACTIVATIONNOTIFY ("OTPACTIVATIONNOTIFY", "Callback da server strong auth a provisioner OTPACTIVATIONNOTIFY");
    
     /**
      * Assigned only in the constructor, and the enum declares no setters.
      */
     private String notifyType;
     private String notifyDesc;
    
    NotifyTypeEnum(String notifyType, String notifyDesc) {
        this.notifyType = notifyType;
        this.notifyDesc = notifyDesc;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public String getNotifyDesc() {
        return notifyDesc;
    }
    
    
}
