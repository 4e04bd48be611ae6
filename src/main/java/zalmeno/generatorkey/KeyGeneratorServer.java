/*
 * Holds a buffer of 2048-size key pairs for genKeyPair, fed through two queues shared with a pool
 * of KeyGeneratorWorker threads: one of pending size requests and one of ready key pairs. The
 * constructor seeds buffer_size requests and starts the workers. This daemon thread's run tops up
 * requests whenever ready keys drop below half the buffer. genKeyPair takes from the ready queue,
 * or generates on the spot for other sizes or when nothing arrives in time. shutdown stops and
 * joins the workers before ending this thread.
 */
package zalmeno.generatorkey;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Classe responsabile di creare un thread per la creazione di un buffer di chiavi 
 * (dimensione parametrizzata 2048). Se la richiesta è di dimensione 2048 è possibile
 * fornire un oggetto già disponibile all'interno del pool di chiavi, 
 * altrimenti si effettua nuova richiesta di generazione.
 * Il thread creato è di tipo demone e quindi eseguirà un backgronud.
 */
public class KeyGeneratorServer extends Thread {

    private Logger logger;

    private Provider provider;

    private volatile boolean stopping = false;

    /**
     * Pending key-size requests, always the Integer 2048 here, passed to every worker.
     */
    private LinkedBlockingQueue<Integer> ric_chiavi = new LinkedBlockingQueue<Integer>();

    /**
     * Ready key pairs; this class never adds to it itself, it only passes it to each worker,
     * counts it in run and takes from it in genKeyPair.
     */
    private LinkedBlockingQueue<KeyPair> chiavi = new LinkedBlockingQueue<KeyPair>();

    private int buffer_size;


    private int worker_num;
    
    private LinkedList<KeyGeneratorWorker> worker = new LinkedList<KeyGeneratorWorker>();


    public KeyGeneratorServer(Provider provider,Logger logger,int buffer_size,int worker_num) {
        this.logger=logger;
        this.provider=provider;
        this.buffer_size=buffer_size;
        this.worker_num=worker_num;
        this.setDaemon(true);
        this.setName("KeyGeneratorServer");
        for (int i=0;i<buffer_size;i++){
            ric_chiavi.offer(Integer.valueOf(2048));
        }

        // A worker whose constructor throws is logged and left out, so fewer than worker_num may
        // run.
        for (int i=0;i<worker_num;i++){
            try {
                KeyGeneratorWorker wk=new KeyGeneratorWorker(provider,ric_chiavi, chiavi,i,this.logger);
                worker.add(wk);
                wk.start();
            } catch (NoSuchAlgorithmException ex) {
               logger.error(ex.getMessage(), ex);
            } catch (NoSuchProviderException ex) {
               logger.error(ex.getMessage(), ex);
            }
        }

    }

    public void run() {
        while (!stopping) {
            try {
                // Example with buffer_size 10: 5 or more ready keys means a 3 s sleep. With 3
                // ready and 2 pending, 5 more requests are queued to bring the total back to 10.
                if (chiavi.size() >= (buffer_size/2)) {
                    sleep(3000);
                } else {
                    if ((chiavi.size()+ric_chiavi.size())<buffer_size){
                        int new_req=buffer_size-(chiavi.size()+ric_chiavi.size());
                        for (int i=0;i < new_req;i++){
                            ric_chiavi.offer(Integer.valueOf(2048));
                        }

                    }

                }
            }catch (Exception ex) {
                // An interrupt from shutdown lands here during the sleep; since stopping is
                // already true, the loop then exits.
                logger.error(ex.getMessage());
            }
        }
    }

    /**
     * Workers are stopped and joined one at a time before stopping is set, so the caller blocks
     * until each has ended.
     */
    public void shutdown(){
        Iterator<KeyGeneratorWorker> i = worker.iterator();
        while ( i.hasNext()) {
            KeyGeneratorWorker wk=i.next();
            wk.shutdown();
            try {
                wk.join();
            } catch (InterruptedException ex) {
                 logger.error(ex.getMessage());
            }
        }

        stopping=true;
        this.interrupt();
    }

    public KeyPair genKeyPair(int size) throws NoSuchAlgorithmException {

        KeyPair objRet = null;
        // Each poll waits up to 6 s. A timeout leaves the loop with null, while a key whose public
        // part fails to encode is dropped and the next one is polled.
        if (size==2048){
            while (objRet == null) {
                try {
                    objRet = chiavi.poll(6, TimeUnit.SECONDS);
                    logger.debug("Chiavi rimanenti in coda: "+chiavi.size());
                    if(objRet == null) break;
                    // verifica che la chiave pubblica sia codificabile
                    objRet.getPublic().getEncoded();
                } catch (Exception e) {
                    objRet = null;
                }
            }
        }

        if (objRet==null){
            // Fallback for other sizes or an empty buffer: generate synchronously with RSA,
            // through the given provider when one is set. A missing algorithm throws
            // NoSuchAlgorithmException to the caller.
            KeyPairGenerator keyGen = (provider!=null)? KeyPairGenerator.getInstance("RSA",provider):KeyPairGenerator.getInstance("RSA");
            keyGen.initialize(size);
            objRet = keyGen.genKeyPair();
        }

        return objRet;
    }

}
