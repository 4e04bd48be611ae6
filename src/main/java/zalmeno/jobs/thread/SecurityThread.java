/*
 * Runs a worker loop with two flags, stopped and terminated, each guarded by its own BooleanMutex
 * lock. The expected lifecycle is init, then start, then run. init reads the sleep setting and
 * calls the subclass setup while holding the stopped lock. run repeats onExecuteThread, a
 * heartbeat and sleepThread until stopped, then calls onFinishThread and sets terminated.
 * terminate sets stopped and interrupts a blocking sleep, and waitForTermination polls a list of
 * threads until each one has ended.
 */
package zalmeno.jobs.thread;

import zalmeno.jobs.exception.JobErrorException;
import zalmeno.jobs.exception.JobStopException;
import zalmeno.jobs.job.SecurityJob;
import zalmeno.jobs.util.BooleanMutex;

import java.util.List;

import org.slf4j.Logger;

/**
 * Thread di default.
 */
public abstract class SecurityThread extends Thread {

	protected Logger logger;

	public static final String STATO_CHIUSO = "Chiuso";
	public static final String STATO_ATTIVO = "Attivo";
	public static final String STATO_DEGRADO = "Degradato";
	public static final String STATO_ERRORE = "Errore";

	/**
	 * Calls abstract defineSecurityThreadName before any subclass fields are initialized. The job
	 * must be non-null, and its logger must already be set, or logging fails later.
	 */
	public SecurityThread(SecurityJob job) {
		setName(defineSecurityThreadName());
		setSecurityJob(job);
		initJobLog();
	}

	protected void initJobLog() {
		this.logger = getSecurityJob().getLogger();
	}

	public abstract String defineSecurityThreadName();

	/**
	 * Valore di evento di interruzione del thread.
	 * Alla ricezione di segnale di interruzione viene impostato a true per interrompere il ciclo di lavoro del thread.
	 */
	protected BooleanMutex isStopped = new BooleanMutex(false);

	/**
	 * Locks the same object that init holds during setup, so a concurrent setStopped waits until
	 * setup ends.
	 */
	public boolean isStopped() {
		boolean result = false;

		synchronized (isStopped) {
			result = isStopped.getValue();
		}

		return result;
	}

	public void setStopped() {
		synchronized (isStopped) {
			isStopped.setValue(true);
		}
	}

	protected BooleanMutex isTerminated = new BooleanMutex(false);

	public boolean isTerminated() {
		boolean result = false;

		synchronized (isTerminated) {
			result = isTerminated.getValue();
		}

		return result;
	}

	public void setTerminated() {
		synchronized (isTerminated) {
			isTerminated.setValue(true);
		}
	}

	protected SecurityJob securityJob = null;

	public SecurityJob getSecurityJob() {
		return securityJob;
	}

	public void setSecurityJob(SecurityJob securityJob) {
		this.securityJob = securityJob;
	}

	/**
	 * Seconds between iterations of run; defaults to 60 until init reads the configured value.
	 */
	protected int sleepTime = 60;

	public int getSleepTime() {
		return sleepTime;
	}

	/**
	 * A negative value is ignored and the previous one is kept.
	 */
	public void setSleepTime(int sleepTime) {
		if (sleepTime >= 0) {
			this.sleepTime = sleepTime;
		}
	}

	/**
	 * Because setStopped blocks while this lock is held, a stop requested during setup is seen
	 * only by the check after it, which throws JobStopException.
	 */
	public void init() throws JobStopException, JobErrorException {
		logger.info("Init thread \"" + getName() + "\"...");

		synchronized (isStopped) {
			try {
				// Lettura configurazione definita in file
				setSleepTime(getSecurityJob().getConfig().getJobParameterInt(SecurityJob.PARAMETER_JOB_SLEEP_TIME));

				onInitThread();

			} catch (Exception e) {
				// Releases whatever onInitThread already started before reporting the failure; an
				// error from the cleanup itself is only logged.
				try {
					onFinishThread();
				} catch (Exception ex) {
					logger.error("", ex);
				}
				String msg = "Init thread \"" + getName() + "\" > [KO]";
				logger.error(msg, e);
				throw new JobErrorException(msg, e);
			}
		}

		logger.info("Init thread \"" + getName() + "\" > [OK]");

		if (isStopped()) {
			throw new JobStopException();
		}
	}

	protected abstract void onInitThread() throws Exception;

	@Override
	public void run() {
		logger.info("Inizio esecuzione del thread " + getName() + "...");
		try {
			// The stopped flag is checked only between iterations, so an iteration in progress
			// runs to its end unless it is interrupted.
			while (!isStopped()) {
				try {
					onExecuteThread();

					heartBeatThread(STATO_ATTIVO);

				} catch (JobErrorException e) {
					// A JobErrorException does not end the loop: the thread reports "Degradato"
					// and retries after the normal pause.
					heartBeatThread(STATO_DEGRADO);
					String msg = "Errore durante l'esecuzione del thread " + getName();
					logger.error(msg, e);
				}

				/**
				 * Attesa per la successiva iterazione.
				 */
				sleepThread();
			}
		} catch (JobStopException e) {
			// Reached when onExecuteThread throws JobStopException, for example from
			// waitForExecution after an interrupt; this counts as a normal close.
			try {
				heartBeatThread(STATO_CHIUSO);
			} catch (JobErrorException ex) {
				ex.printStackTrace();
			}
			String msg = "Termine esecuzione del thread " + getName() + "...";
			logger.info(msg);
		} catch (Exception e) {
			// Any other exception, including runtime ones, ends the loop with the "Errore" state.
			try {
				heartBeatThread(STATO_ERRORE);
			} catch (JobErrorException ex) {
				ex.printStackTrace();
			}
			String msg = "Termine anomalo durante il processamento del thread " + getName();
			logger.error(msg, e);
		}

		// Runs after any of the three exits from the loop, and before the terminated flag that
		// waitForTermination polls.
		onFinishThread();

		/**
		 * Notifica di terminazione.
		 */
		setTerminated();

		logger.info("Termine esecuzione del thread " + getName());
	}

	protected abstract void onExecuteThread() throws JobStopException, JobErrorException;

	public void heartBeatThread(String statoServizio) throws JobErrorException {
		logger.info("Thread " + getName() + " " + statoServizio);
	}

	/**
	 * For example, a sleepTime of 60 sleeps 60000 ms. An interrupt wakes it early and is
	 * swallowed, so the loop then rechecks the stopped flag.
	 */
	protected void sleepThread() {
		if (getSleepTime() >= 0) {
			try {
				logger.info("Sleeping for " + getSleepTime() + " seconds");
				Thread.sleep(getSleepTime() * 1000); // Thread.sleep accetta in entrata millis legati al tipo long
			} catch (InterruptedException e) {
			}
		}
	}

	protected abstract void onFinishThread();

	/**
	 * Blocks indefinitely unless interrupted, and the interrupt is turned into JobStopException.
	 * If the thread is already stopped on entry, it returns at once without throwing.
	 */
	public void waitForExecution() throws JobStopException, JobErrorException {
		try {
			while (!isStopped()) {
				logger.info("In sleeping per " + Long.MAX_VALUE + " millisecondi...");
				Thread.sleep(Long.MAX_VALUE);
			}
			return;
		} catch (InterruptedException e) {
			/**
			 * Interruzione di attesa per abilitare la terminazione del thread.
			 */
			String msg = "Notifica di interruzione per terminare il thread " + getName();
			logger.info(msg);

			throw new JobStopException();

		} catch (Exception e) {
			/**
			 * Segnalo l'anomalia al chiamante.
			 * E' in carico al thread di gestione del servizio decidere se far terminare o no la gestione del servizio.
			 */
			String msg = "Errore durante l'esecuzione del thread " + getName();
			logger.error(msg, e);

			throw new JobErrorException(msg, e);
		}
	}

	/**
	 * A thread counts as done when its terminated flag is set or it is not alive, so a thread that
	 * was never started does not block. For example, with two threads where the first is alive and
	 * not terminated, the scan stops early, sleeps 100 ms and starts again. Interrupts during the
	 * wait are ignored.
	 */
	public void waitForTermination(List<SecurityThread> listaSecurityThread) {
		if (listaSecurityThread != null && !listaSecurityThread.isEmpty()) {
			boolean allThreadAreTerminated = true;
			do {
				allThreadAreTerminated = true;
				for (int count = 0; allThreadAreTerminated && count < listaSecurityThread.size(); count++) {
					SecurityThread securityProcessorThread = listaSecurityThread.get(count);
					if (!securityProcessorThread.isTerminated() && securityProcessorThread.isAlive()) {
						allThreadAreTerminated = false;
					}
				}
				if (!allThreadAreTerminated) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			} while (!allThreadAreTerminated);
		}
	}

	/**
	 * The stopped flag is set before the interrupt, so a sleep woken by it sees the flag and
	 * leaves the loop.
	 */
	public synchronized void terminate() {
		/**
		 * Impostazione di terminazione.
		 */
		setStopped();

		/**
		 * Attivazione stop.
		 */
		interrupt();
	}

}
