/*
 * Defines configuration keys, each pairing the lookup string from getKey with a human-readable
 * description from getKeyDescr; every key string equals its constant's name, so name() and
 * getKey() give the same text.
 */
package zalmeno.smsutils;

public enum DomainCustomKeysEnum {

    SMS_PROVIDER("SMS_PROVIDER", "Provider invio sms"),
    SMS_URL("SMS_URL", "Url invio sms"),
    SMS_ALTERNATIVE_URL("SMS_ALTERNATIVE_URL", "Url alternativo invio sms"),
    SMS_USERNAME("SMS_USERNAME", "Username per invio sms"),
    SMS_PASSWORD("SMS_PASSWORD", "Password per invio sms"),
    SMS_ALIAS("SMS_ALIAS", "Alias per invio sms"),
    SMS_QUALITY("SMS_QUALITY", "Quality messaggio inviato"),
    /**
     * Unlike the other constants, this key has no SMS_ prefix and its description is in English.
     */
    RSNOTIFYURL("RSNOTIFYURL", "Is the notify event of remote signature");
    private final String key;
    private final String keyDescr;

    private DomainCustomKeysEnum(String key, String keyDescr) {
        this.key = key;
        this.keyDescr = keyDescr;
    }

    public String getKey() {
        return key;
    }

    public String getKeyDescr() {
        return keyDescr;
    }
}
