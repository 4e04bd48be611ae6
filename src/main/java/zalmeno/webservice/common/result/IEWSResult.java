package zalmeno.webservice.common.result;

import zalmeno.webservice.common.enums.EWSResultEnum;

/**
 * Result di un metodo di WebService: il tipo concreto e' del chiamante
 */
public interface IEWSResult {

    /**
     * Status of the outcome; the concrete result type decides its values.
     */
    String getStatus();

    String getCode();

    /**
     * Applica al result l'esito indicato, con gli eventuali argomenti del messaggio
     */
    void applyEnum(EWSResultEnum resultEnum, String... messageArgs);
}
