/*
 * Runs one web-service operation as a fixed sequence of steps around statistics and logging. Each
 * constructor starts a fresh StatisticsInfoUtils record and times itself. It copies the incoming
 * headers into a map whose keys are lowercased and adds the caller's address. When additional info
 * exists, it also records a correlation id and the client IP. executeMethod gets a default result
 * from initializeMethod, then calls prepareMethod and runMethod, and turns any exception into a
 * result code. On every path it calls disposeMethod, which runs finalizeMethod and then logs the
 * outcome and clears the statistics, so a fresh statistics record comes only from a new
 * constructor call.
 */
package zalmeno.webservice.common;

import zalmeno.statistics.utils.StatisticsInfoUtils;
import zalmeno.webservice.common.enums.EWSResultEnum;
import zalmeno.webservice.common.exception.EWSException;
import zalmeno.webservice.common.request.IEWSRequest;
import zalmeno.webservice.common.result.IEWSResult;

import it.actalis.ellips.capi.logging.EllipsLogger;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @param <P> parametri del metodo
 * @param <R> risposta del metodo
 */
public abstract class BaseMethod<P extends IEWSRequest, R extends IEWSResult> {
	
	/**
	 * Set in both constructors; when null is passed, falls back to a logger named after the
	 * concrete subclass.
	 */
	protected Logger logger = null;
	
	/**
	 * Keys are stored lowercased, so lookups ignore case. The map is created on the first
	 * setHeader call and stays null if nothing is ever set.
	 */
	private HashMap<String, String> headersMap;
	
	public static final String REMOTE_ADDR_HEADER = "RemoteAddress";
	public static final String CORRELATION_ID_HEADER = "CorrelationId";
	
	public BaseMethod(HttpServletRequest httprequest, Logger log) {
		//inizializzo il totalTime
		StatisticsInfoUtils.initStatisticInfo();		
		StatisticsInfoUtils.start(BaseMethodStatisticsKeyEnum.BASE_METHOD_CONSTRUCTOR);
		if(log == null) {
			log = LoggerFactory.getLogger(this.getClass());
		}	
		logger = log;	
		if(httprequest != null) {
			// Only the first value per name is read. Names differing only in case collapse to one
			// key, and the last one read wins.
			Enumeration<String> headerNames = httprequest.getHeaderNames();
			while (headerNames.hasMoreElements()) {
			    String key = headerNames.nextElement();
			    String value = httprequest.getHeader(key);
			    setHeader(key, value);
			}					
			// Set after the loop, so it overwrites an incoming header named RemoteAddress in any
			// letter case.
			setHeader(REMOTE_ADDR_HEADER, httprequest.getRemoteAddr());
		}	
		// Must follow header loading so that an incoming correlation id is reused rather than
		// replaced.
		populateAdditionalInfo();
		StatisticsInfoUtils.end(BaseMethodStatisticsKeyEnum.BASE_METHOD_CONSTRUCTOR);

	}
	public BaseMethod(HashMap<String, String> headers, Logger log) {
		//inizializzo il totalTime
		StatisticsInfoUtils.initStatisticInfo();
		StatisticsInfoUtils.start(BaseMethodStatisticsKeyEnum.BASE_METHOD_CONSTRUCTOR);
		if(log == null) {
			log = LoggerFactory.getLogger(this.getClass());
		}	
		logger = log;	
		
		if (headers != null && !headers.isEmpty()) {	
			for (String key : headers.keySet()) {
				String value = headers.get(key);
				setHeader(key, value);
			}
		}					
		// No socket address is available here, so the client IP is recorded as an empty string.
		setHeader(REMOTE_ADDR_HEADER, "");
		populateAdditionalInfo();
		StatisticsInfoUtils.end(BaseMethodStatisticsKeyEnum.BASE_METHOD_CONSTRUCTOR);
	}
	
	private void populateAdditionalInfo() {
		
		// Without additional info, no correlation id is generated and the header map is left as it
		// is.
		if(StatisticsInfoUtils.getAdditionalInfo() == null) {
			return;
		}
		
		// Example: header "correlationid: abc" keeps abc. A missing or empty header gets a random
		// UUID, which is stored back into the map so later getHeader calls return the same value.
		if(getHeader(CORRELATION_ID_HEADER) == null || getHeader(CORRELATION_ID_HEADER).isEmpty()) {
			setHeader(CORRELATION_ID_HEADER, UUID.randomUUID().toString());
		}
		StatisticsInfoUtils.getAdditionalInfo().setCorrelationId(getHeader(CORRELATION_ID_HEADER));
		StatisticsInfoUtils.getAdditionalInfo().setClinetIp(getHeader(REMOTE_ADDR_HEADER));
	}
	
	@Deprecated
	public BaseMethod(Logger log) {
		// The cast selects the servlet constructor, because null would match both overloads.
		this((HttpServletRequest)null, log);	
	}
	
	protected abstract void prepareMethod(P request) throws Exception;
	protected R runMethod(P request) throws Exception {
		R response = runInternal(request);
		return response;
	}
	protected abstract R runInternal(P request) throws Exception;
	
	protected abstract void finalizeMethod(IEWSResult response);
	
	/**
	 * finalizeMethod must run first, because logResult clears the statistics.
	 */
	protected void disposeMethod(IEWSResult response) {
		finalizeMethod(response);
		logResult(response);
	}
	
	protected void logResult(IEWSResult response) {

		// Closes the timing started in executeMethod before the metrics string is read.
		StatisticsInfoUtils.end(BaseMethodStatisticsKeyEnum.BASE_METHOD_EXECUTE);
		String metriche = StatisticsInfoUtils.retriveStatics();
		String status = "KO";
		String esito = "-1";
		// A null response is logged with status KO and code -1.
		if (response != null) {
			status = response.getStatus();
			esito = response.getCode();
		}
		String outcomeLogStr = null;
		// With JSON output the metrics and total time are left out of the message.
		if(logger instanceof EllipsLogger && ((EllipsLogger) logger).getConfig().getOutputFormat().equals("JSON")) {
			outcomeLogStr = String.format("[%s] ... Esecuzione servizio  [%s] - Esito %s ", this.getClass().getName() ,  status, esito);

		}else {
			outcomeLogStr = String.format("[%s] ... Esecuzione servizio  [%s] - Esito %s %s in %s millisecondi", this.getClass().getName() ,status, esito, metriche, StatisticsInfoUtils.getAdditionalInfo().getTotalTime());

		}
		logger.info(outcomeLogStr);
		StatisticsInfoUtils.clearAll();
		
	}
	
	protected abstract R initializeMethod();
	
	public R executeMethod(P request) {
		StatisticsInfoUtils.start(BaseMethodStatisticsKeyEnum.BASE_METHOD_EXECUTE);
		// Obtained before the try block so the catch blocks have an object to write the error code
		// into; on failure this initial result is returned.
		R response = initializeMethod();
		try {
			prepareMethod(request);
			response = runMethod(request);

		} catch(EWSException ex) {

			logger.error(ex.getMessage(), ex);
			// The exception carries its own result enum and message arguments.
			response.applyEnum(ex.getResult(), ex.getMessageArgs());
			return response;
			
		} catch(Exception t) {

			logger.error(t.getMessage(), t);
			response.applyEnum(EWSResultEnum.ERRORE_GENERICO);
			return response;
			
		} finally {
			// Runs after a catch block's return value is fixed, so disposal sees the same response
			// object that is returned.
			disposeMethod(response);
		}
		
		return response;
	}
	
	protected String getHeader(String headerName) {
		if (headersMap != null && !headersMap.isEmpty()) {
			// The query name is lowercased too, so getHeader("CorrelationId") finds the key
			// "correlationid".
			return headersMap.get(convertHeaderName(headerName));
		}
		return null;
	}
	
	private void setHeader(String headerName, String headerValue) {
		if(headersMap == null) {
			headersMap = new HashMap<String, String>();
		}
		headersMap.put(convertHeaderName(headerName), headerValue);
	}
	
	/**
	 * A null name stays null, which HashMap accepts as a key.
	 */
	private String convertHeaderName(String headerName) {
		if(headerName == null) {
			return headerName;
		}
		return headerName.toLowerCase();
	}
}
