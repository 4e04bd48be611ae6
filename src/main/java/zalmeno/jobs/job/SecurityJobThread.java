package zalmeno.jobs.job;

import zalmeno.jobs.exception.JobErrorException;
import zalmeno.jobs.exception.JobStopException;
import zalmeno.jobs.thread.SecurityThread;

import java.util.List;

/**
 * Thread di default per la gestione del job.
 * Da questo deriva il thread della specifica implementazione del job e sara' responsabile di:
 * - inizializzare e avviare tutti i thread relativi al processamento;
 * - mettersi in attesa di segnale di terminazione;
 * - coordinare la terminazione di tutti i thread relativi al processamento.
 */
public abstract class SecurityJobThread extends SecurityThread {

	public static String threadName = "SecurityJobThread";

	/**
	 * defineListaProcessorThread runs during construction, before field initializers of the
	 * concrete subclass have run. It must not rely on those fields.
	 */
	public SecurityJobThread(SecurityJob securityJob) {
		super(securityJob);
		setListaProcessorThread(defineListaProcessorThread());
	}

	public abstract List<SecurityThread> defineListaProcessorThread();

	private List<SecurityThread> listaProcessorThread = null;

	public List<SecurityThread> getListaProcessorThread() {
		return listaProcessorThread;
	}

	public void setListaProcessorThread(List<SecurityThread> listaProcessorThread) {
		this.listaProcessorThread = listaProcessorThread;
	}

	/**
	 * Processor threads start inside this thread's init(), so before this thread itself is
	 * started.
	 */
	@Override
	protected void onInitThread() throws Exception {
		// Avvio thread di processamento
		startListaProcessorThread();
	}

	private boolean startListaProcessorThread() throws Exception {
		boolean result = true;

		List<SecurityThread> listaProcessorThread = getListaProcessorThread();
		if (listaProcessorThread != null && !listaProcessorThread.isEmpty()) {
			for (int i = 0; i < listaProcessorThread.size(); i++) {
				SecurityThread securityProcessorThread = listaProcessorThread.get(i);
				getSecurityJob().startThreadSecurity(securityProcessorThread);
			}
		}

		return result;
	}

	/**
	 * One iteration blocks until interrupted. The interrupt becomes JobStopException, which ends
	 * the run loop.
	 */
	@Override
	protected void onExecuteThread() throws JobStopException, JobErrorException {
		logger.debug("Running thread \"" + getName() + "\"... [START]");

		waitForExecution();

		logger.debug("Running thread \"" + getName() + "\"... [FINISH]");
	}

	/**
	 * No pause is needed between iterations, since each one blocks in waitForExecution.
	 */
	@Override
	protected void sleepThread() {
		// Nessuna attesa: il thread resta sospeso in waitForExecution
	}

	/**
	 * Reached both from a failed init() and at the end of run(). Finished threads are skipped by
	 * stopThreadSecurity, so a second call is harmless.
	 */
	@Override
	protected void onFinishThread() {
		// Arresto dei thread di processamento gia' avviati (anche se l'init del job non e' riuscito)
		stopListaProcessorThread();
	}

	/**
	 * The flag is set first and processor threads are awaited before the interrupt. This thread
	 * therefore stays in waitForExecution until its workers have finished, and the caller blocks
	 * for that whole time.
	 */
	@Override
	public synchronized void terminate() {
		/**
		 * Impostazione di terminazione.
		 */
		setStopped();

		/**
		 * Terminazione dei processor thread.
		 */
		stopListaProcessorThread();

		/**
		 * Sincronizzazione in attesa della terminazione di tutti i processor thread.
		 */
		waitForTermination(getListaProcessorThread());

		/**
		 * Attivazione stop.
		 */
		interrupt();
	}

	private void stopListaProcessorThread() {
		/**
		 * Terminazione dei processor thread.
		 */
		List<SecurityThread> listaProcessorThread = getListaProcessorThread();
		if (listaProcessorThread != null && !listaProcessorThread.isEmpty()) {
			for (int i = 0; i < listaProcessorThread.size(); i++) {
				SecurityThread securityProcessorThread = listaProcessorThread.get(i);
				getSecurityJob().stopThreadSecurity(securityProcessorThread);
			}
		}
	}
}
