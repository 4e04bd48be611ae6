package zalmeno.webservice.common;

import zalmeno.webservice.common.auth.IEWSAuth;
import zalmeno.webservice.common.enums.EWSResultEnum;
import zalmeno.webservice.common.exception.EWSException;
import zalmeno.webservice.common.request.IEWSRequest;
import zalmeno.webservice.common.result.IEWSResult;

import org.slf4j.Logger;

/**
 * Implementazione di un metodo di un WebService con autenticazione stateless
 */
public abstract class EWebServiceMethod<AUTH extends IEWSAuth, REQUEST extends IEWSRequest, RESULT extends IEWSResult> extends BaseEWebServiceMethod<REQUEST, RESULT> {
	
	protected AUTH auth;
	
	/**
	 * Ritorna i parametri necessari per eseguire una chiamata che richiede autenticazione stateless
	 * @return i parametri necessari all'autenticazione stateless
	 */
	public AUTH getAuth() {		
		return auth;
	}

	/**
	 * Imposta i parametri necessari per eseguire una chiamata che necessitano una connessione stateless
	 * @param auth
	 */
	public void setAuth(AUTH auth) {
		this.auth = auth;
	}
	
	@Override
	protected void checkAuth() throws EWSException {
		if (auth == null) throw new EWSException(EWSResultEnum.AUTH_ATTRIBUTES_NULL_OR_EMPTY);
	}
	
	/**
	 * Costruttore
	 * @param log
	 * @param endpointAddresses
	 */
	public EWebServiceMethod(Logger log, EWSEndpointAddresses endpointAddresses, AUTH auth, REQUEST request) {
		super(log, endpointAddresses, request);
		this.auth = auth;		
	}

}
