package zalmeno.webservice.common.auth;

/**
 * Parametri di autenticazione stateless di un metodo di WebService: il tipo concreto e' del chiamante
 */
public interface IEWSAuth {
}
