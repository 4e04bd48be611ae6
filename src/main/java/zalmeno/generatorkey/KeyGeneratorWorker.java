/*
 * Daemon thread that turns key-size requests into RSA key pairs. It blocks on the request queue,
 * initializes its generator with each requested size, and offers the resulting pair to the output
 * queue. The caller supplies both queues, so several workers can share them. shutdown sets the
 * stop flag and then interrupts, which breaks a blocked take.
 */
package zalmeno.generatorkey;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;

/**
 * Classe che implementa un thread responsabile di creare nuove chiavi asimettriche
 * della dimensione indicata da ciascuna richiesta in coda. Le chiavi generate saranno salvate all'interno 
 * di una linkedqueue.
 */
public class KeyGeneratorWorker extends Thread {
    public Logger logger;

    private boolean stopping = false;

    private LinkedBlockingQueue<Integer> ric_chiavi;

    private LinkedBlockingQueue<KeyPair> chiavi;

    private Provider provider;

    KeyPairGenerator keyGen;


    public KeyGeneratorWorker(Provider provider,LinkedBlockingQueue<Integer> ric_chiavi, LinkedBlockingQueue<KeyPair> chiavi, int num,Logger logger) throws NoSuchAlgorithmException, NoSuchProviderException{
        this.provider=provider;
        this.setDaemon(true);
        this.setName("KeyGeneratorWorker-" + num);
        this.ric_chiavi = ric_chiavi;
        this.chiavi = chiavi;
        // With a null provider, getInstance picks the highest-priority installed provider that
        // offers RSA.
        keyGen = (provider!=null)? KeyPairGenerator.getInstance("RSA",provider):KeyPairGenerator.getInstance("RSA");
        this.logger=logger;
    }


    

    public void run() {
        while (!stopping) {
            try {
                  Integer key_req=ric_chiavi.take();
                  // A size the generator does not support throws InvalidParameterException, which
                  // is not caught here and ends the thread.
                  keyGen.initialize(key_req);
                  KeyPair PPK = keyGen.genKeyPair();
                  // On a bounded queue that is full, offer returns false and this pair is dropped.
                  chiavi.offer(PPK);
                  logger.info("Generata chiave buffer");

            }catch (InterruptedException ex) {
               logger.error(ex.getMessage(),ex);
            }
        }
    }

    public void shutdown(){
        stopping=true;
        this.interrupt();
    }

    }
