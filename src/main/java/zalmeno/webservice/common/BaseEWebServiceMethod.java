package zalmeno.webservice.common;

import zalmeno.webservice.common.enums.EWSResultEnum;
import zalmeno.webservice.common.exception.EWSException;
import zalmeno.webservice.common.request.IEWSRequest;
import zalmeno.webservice.common.result.IEWSResult;

import java.math.BigDecimal;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseEWebServiceMethod<REQUEST extends IEWSRequest, RESULT extends IEWSResult> {
    protected Logger logger = null;

    protected EWSEndpointAddresses endpointAddresses;

    protected REQUEST request;

    // Informazioni addizionali riportate nel log dell'esito
    protected HashMap<String,String> additionalOutcomeInfo;

    //================================================================================================

    /**
     * Inizializza il tipo di dato di ritorno
     */
    protected abstract RESULT initEWSResultType();


    /**
     * Controllo dell'autorizzazione!
     */
    protected abstract void doServiceAuthorization() throws EWSException;

    /**
     * Controllo di validazione dei parametri del servizio!
     */
    protected abstract void doServiceValidation() throws EWSException;


    /**
     * Esecuzione dell'inizializzazione della transazione Transazione sul DB
     */
    protected abstract void doTransactionInitialization() throws EWSException;


    /**
     * Esecuzione del proprio metodo specifico, valorizzando il result ricevuto
     */
    protected abstract void doServiceOperations(RESULT result) throws EWSException;


    /**
     * Commit sul DB
     */
    protected abstract void doTransactionCommit() throws EWSException;


    /**
     * Rollback sul DB
     */
    protected abstract void doTransactionRollBack() throws EWSException;

    protected abstract void doOnSuccess() throws EWSException;

    /**
     * Apertura delle risorse (del servizio?)
     */
    protected abstract void openResources() throws EWSException;

    /**
     * Chiusura delle risorse (del servizio?)
     */
    protected abstract void closeResources() throws EWSException;


    //================================================================================================

    /**
     * Ritorna l'oggetto che rappresenta i servizi esterni verso gli endpoint web standard
     *
     * @return
     */
    public EWSEndpointAddresses getEndpointAddresses() {
        return this.endpointAddresses;
    }

    /**
     * Imposta l'oggetto che rappresenta i servizi esterni verso gli endpoint web standard
     *
     * @param endpointAddresses
     */
    public void setEndpointAddresses(EWSEndpointAddresses endpointAddresses) {
        this.endpointAddresses = endpointAddresses;
    }

    /**
     * Get the service request
     * @return
     */
    public REQUEST getRequest() {
        return this.request;
    }

    /**
     * Set the service request
     * @param request
     */
    public void setRequest(REQUEST request) {
        this.request = request;
    }

    //================================================================================================

    /**
     * Get the name of this method
     * @return
     */
    protected String getMethodName() {
        return this.getClass().getSimpleName();
    }

    //================================================================================================


    protected void checkRequest() throws EWSException {

        if (this.request == null) {
            throw new EWSException(EWSResultEnum.REQUEST_ATTRIBUTES_NULL_OR_EMPTY);
        }
    }

    protected void checkAuth() throws EWSException {
        // Nessun controllo di default
    }

    /**
     * Constructor
     * @param log
     * @param endpointAddresses
     * @param request
     */
    public BaseEWebServiceMethod(Logger log, EWSEndpointAddresses endpointAddresses, REQUEST request) {

        if (log == null) {
            this.logger = LoggerFactory.getLogger(this.getClass());
        } else {
            this.logger = log;
        }

        // Indirizzi degli endpoints web
        this.endpointAddresses = endpointAddresses;

        this.request = request;
    }

    /**
     * Esegue il servizio... uno delle operations!!!
     */
    public RESULT doService() {

        RESULT result = null;

        // Variabili utilizzate solo per la gestione del rollback
        boolean initialized = false;
        boolean committed = false;


        // Inizializzazione della risposta!
        result = initEWSResultType();

        result.applyEnum(EWSResultEnum.OK);

        try {
            long start_time = System.nanoTime();

            // 1 - Controllo credenziali di autenticazione
            logger.debug("[{}] Verifica auth...", getMethodName());
            checkAuth();
            logger.debug("[{}] ... Verifica auth [OK]", getMethodName());

            // 2 - Controllo request
            logger.debug("[{}] Verifica request...", getMethodName());
            checkRequest();
            logger.debug("[{}] ... Verifica request [OK]", getMethodName());


            // 0 - Apertura delle risorse (del servizio?)
            logger.debug("[{}] Apertura risorse servizio...", getMethodName());
            openResources();
            logger.debug("[{}] Chiusura risorse servizio [OK]", getMethodName());


            // 3 - Controllo di autorizzazione
            logger.debug("[{}] Verifica autorizzazione...", getMethodName());
            doServiceAuthorization();
            logger.debug("[{}] ... Verifica autorizzazione [OK]", getMethodName());


            // 4 - Controllo di validità dei parametri dela chiamata
            logger.debug("[{}] Validazione valori in input...", getMethodName());
            doServiceValidation();
            logger.debug("[{}] ... Validazione valori in input [OK]", getMethodName());


            // 5 - Inizializzazione transazione sul DB
            logger.debug("[{}] Inizializzazione transazione...", getMethodName());
            doTransactionInitialization();
            initialized = true;
            logger.debug("[{}] ... Inizializzazione transazione [OK]", getMethodName());



            // 6 - Esecuzione routine
            logger.debug("[{}] Esecuzione routine...", getMethodName());
            doServiceOperations(result);
            logger.debug("[{}] Esecuzione routine    [{}]", getMethodName(),result.getStatus());

            // 7 - Commit sul DB
            logger.debug("[{}] Commit transazione...", getMethodName());
            doTransactionCommit();
            committed = true;
            logger.debug("[{}] ... Commit transazione [OK]", getMethodName());


            // 8 - Do on success
            logger.debug("[{}] Do On Success event...", getMethodName());
            doOnSuccess();
            logger.debug("[{}] ... Do On Success event [OK]", getMethodName());


            long end_time = System.nanoTime();

            long tempo = end_time - start_time;
            BigDecimal tempod = BigDecimal.valueOf(tempo);
            tempod =  tempod.divide(BigDecimal.valueOf(1000000000));
            String outcomeLogStr = addAdditionaOutcomeInfo(String.format("[%s] ... Esecuzione servizio  [%s] ", getMethodName(), result.getStatus()),String.format(" in secondi %s",tempod));
            logger.info( outcomeLogStr);



        } catch (EWSException ex) {
            // In caso di errore, lo fa atterrare nel result
            String outcomeLogStr = addAdditionaOutcomeInfo(String.format("[%s] ... Esecuzione servizio [KO]", getMethodName()), null);

            logger.error( outcomeLogStr);
            logger.error("***** "+ex.getMessage()+" *****\n", ex);
            result.applyEnum(ex.getResult(), ex.getMessageArgs());

        } catch (Exception ex) {
            String outcomeLogStr = addAdditionaOutcomeInfo(String.format("[%s] ... Esecuzione servizio [KO]", getMethodName()), null);

            logger.error( outcomeLogStr);
            logger.error("***** "+EWSResultEnum.ERRORE_GENERICO.getMessage()+" *****\n", ex);
            result.applyEnum(EWSResultEnum.ERRORE_GENERICO);
        } finally {
            // 9 - Rollback transazione sul DB
            if (initialized && !committed) {
                try {
                    doTransactionRollBack();
                } catch(EWSException ex1) {
                    // In caso di errore, lo fa atterrare nel result
                    logger.error("[{}] ... Transaction rollback [KO]", getMethodName());

                    logger.error("***** "+ex1.getMessage()+" *****\n", ex1);
                    result.applyEnum(ex1.getResult(), ex1.getMessageArgs());

                } catch (Exception ex1) {
                    logger.error("[{}] ... Transaction rollback [KO]", getMethodName());
                    logger.error("***** "+EWSResultEnum.ERRORE_GENERICO.getMessage()+" *****\n", ex1);
                    result.applyEnum(EWSResultEnum.ERRORE_GENERICO);
                }
            }

            // Qui chiudo le risorse (del servizio?)
            try {
                closeResources();
            } catch(EWSException ex1) {
                // In caso di errore, lo fa atterrare nel result
                logger.error("[{}] ... Closing resources [KO]", getMethodName());

                logger.error("***** "+ex1.getMessage()+" *****\n", ex1);
                result.applyEnum(ex1.getResult(), ex1.getMessageArgs());

            } catch (Exception ex1) {
                logger.error("[{}] ... Closing resources [KO]", getMethodName());
                logger.error("***** "+EWSResultEnum.ERRORE_GENERICO.getMessage()+" *****\n", ex1);
                result.applyEnum(EWSResultEnum.ERRORE_GENERICO);
            }
        }

        return result;
    }

    public HashMap<String, String> getAdditionalOutcomeInfo() {
        if(additionalOutcomeInfo == null){
            additionalOutcomeInfo = new HashMap<String, String>();
        }
        return additionalOutcomeInfo;
    }

    public void setAdditionalOutcomeInfo(HashMap<String, String> additionalOutcomeInfo) {
        this.additionalOutcomeInfo = additionalOutcomeInfo;
    }

    protected String addAdditionaOutcomeInfo(String prefix,  String suffix) {
        String outcomeLogStr = " ";

        if(prefix != null && !prefix.isEmpty()){
            outcomeLogStr = prefix+" ";
        }

        if(additionalOutcomeInfo != null && additionalOutcomeInfo.size() > 0){
            outcomeLogStr = outcomeLogStr + "[";
            for(String key : additionalOutcomeInfo.keySet()){
                String value = additionalOutcomeInfo.get(key);
                if(!outcomeLogStr.endsWith("[")){
                    outcomeLogStr = outcomeLogStr + ";";
                }

                outcomeLogStr = outcomeLogStr + String.format("%s = %s", key, value);
            }
            outcomeLogStr = outcomeLogStr + "]";
        }

        if(suffix != null && !suffix.isEmpty()){
            outcomeLogStr = outcomeLogStr + " "+suffix;
        }

        return outcomeLogStr;
    }
}
