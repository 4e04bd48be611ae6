package zalmeno.tomcatutils;

import it.actalis.ellips.capi.logging.EllipsLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ThreadUpdateConfig implements Runnable {

    //variabile che di default e settato sempre a false, quando verra chiusa la webapp sara chiamato il metodo
    //e settato a true in modo da far terminare il thread 
    private volatile boolean destroy = false;
    //oggetto della configurazione
    private WebAppConfig config;
    //listner da aggiornare con il metodo updateconfig
    private List<WebConfigUpdateListner> listners = new ArrayList<>();
    //oggetto che contiene l'elenco dei logger per nome applicazione
    private HashMap<String,EllipsLogger> loggers;
    
    public ThreadUpdateConfig(WebAppConfig config, HashMap<String,EllipsLogger> loggers ) {
        //setta l'oggetto configurazione e i logger
        this.config = config;
        this.loggers = loggers;
    }
    
    //getter setter
    public List<WebConfigUpdateListner> getListners() {
        return listners;
    }
    
    public void setListners(List<WebConfigUpdateListner> listners) {
        this.listners = listners;
    }
    
    @Override
    public void run() {
        /*
        il tread_runnig in maniera continua ciclica controlla la data di ultima modifica del file
        se il file e stato toccato fa il reload dello stesso file e rileva informa i metodi in ascolto della modifica in modo che possa aggiornare l'oggetto in memoria
        se l'aggiornamento del file va in errore non informa i listner in modo che ognuno tenga la propria configurazione
        */
        long lastmodified = config.getConfigFile().lastModified();
        // destroy is read once per pass, so stopping takes effect only after the current sleep, up
        // to about 1 s, or 5 s after an error.
        while (destroy == false) {

            try {
                //pausa di 1 s
                Thread.sleep(1000);
                // ricarica la configurazione se il file non esiste o se la data di ultima modifica e cambiata
                if (config.getConfigFile().exists() == false || lastmodified != config.getConfigFile().lastModified()) {
                    //esegue la riconfigurazione dei file di configurazione
                    
                    config.reload();
                    //setta l'ultima data di elle modifiche in maniera da avere un confronto ranale alla prossima 
                    lastmodified = config.getConfigFile().lastModified();
                    
                    //ciclo delr listner che vengono informati del aggiornamento della configurazione
                    //e chiamato il metodo updateconfig
                    for (WebConfigUpdateListner listner : listners) {
                        //chiamata al metodo updateconfig
                        listner.updateconfig(config);

                    }
                }

            } catch (InterruptedException ex) {
                //thread interrotto: termina mantenendo lo stato di interruzione
                Thread.currentThread().interrupt();
                return;
            } catch (Exception ex) {
                //gestione degli eventuali errori 
                //il thread prova a continuare anche se da in eccezione
                this.loggers.get(config.getAppname()).error("", ex);
                // pausa di 5s prima di riprovare a caricare la configurazione
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException ex1) {
                    //loggatura d eventali errori
                    this.loggers.get(config.getAppname()).error("", ex1);
                    Thread.currentThread().interrupt();
                    return;
                }

            }
        }

    }

    public void setDestroy(boolean destroy) {
        //setta la voriabile destroy;
        this.destroy = destroy;
    }

}
