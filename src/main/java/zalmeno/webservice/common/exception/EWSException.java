package zalmeno.webservice.common.exception;

import zalmeno.webservice.common.enums.EWSResultEnum;

/**
 * Errore di un metodo di WebService: l'esito da applicare al result e gli argomenti del messaggio
 */
public class EWSException extends Exception {

    private static final long serialVersionUID = 1L;

    private final EWSResultEnum result;
    private final String[] messageArgs;

    public EWSException(EWSResultEnum result, String... messageArgs) {
        super(messageArgs.length == 0 ? result.getMessage() : result.getMessage() + ": " + String.join(", ", messageArgs));
        this.result = result;
        this.messageArgs = messageArgs;
    }

    public EWSResultEnum getResult() {
        return result;
    }

    public String[] getMessageArgs() {
        return messageArgs;
    }
}
