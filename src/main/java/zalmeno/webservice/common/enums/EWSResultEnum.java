/*
 * Fixed set of web-service outcomes, each pairing a four-character code with a readable message,
 * read through two getters.
 */
package zalmeno.webservice.common.enums;

/**
 * Esiti dei metodi dei WebService, con codice e messaggio
 */
public enum EWSResultEnum {

    /**
     * Only OK, code "0000", means success; the other constants are errors.
     */
    OK("0000", "Operazione eseguita correttamente"),
    ERRORE_GENERICO("0001", "Errore generico"),
    REQUEST_ATTRIBUTES_NULL_OR_EMPTY("0002", "Attributi della request nulli o vuoti"),
    AUTH_ATTRIBUTES_NULL_OR_EMPTY("0003", "Attributi di autenticazione nulli o vuoti");

    /**
     * Stored as a String so leading zeros survive.
     */
    private final String code;
    private final String message;

    private EWSResultEnum(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
