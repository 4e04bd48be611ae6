package zalmeno.tomcatutils;

public interface WebConfigUpdateListner {
    //utilizzabile per informare i metodi in ascolto l'esecuzione di un nuovo caricamento della configurazione da parte di un thread attento alla data di modifica del file
    void updateconfig(WebAppConfig config);
}
