/*
 * Groups the event type codes as compile-time String constants, which the compiler inlines into
 * callers, so they need recompiling when a value changes.
 */
package zalmeno.securityevents;

/**
 * Tipi di evento di sicurezza
 *
 */
public class SecurityEventType {

    public static final String EVENT_TYPE_KOPWD = "KOPWD";
    public static final String EVENT_TYPE_KOUSER = "KOUSR";
    public static final String EVENT_TYPE_KOPUK = "KOPUK";
    public static final String EVENT_TYPE_KOSUS = "SUS";
    public static final String EVENT_TYPE_ADMINKOSUS = "ADMINSUS";
    public static final String EVENT_TYPE_ADMINKOPWD = "ADMINKOPWD";

}
