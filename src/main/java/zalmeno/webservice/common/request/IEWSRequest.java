package zalmeno.webservice.common.request;

/**
 * Request di un metodo di WebService: il tipo concreto e' del chiamante
 */
public interface IEWSRequest {
}
