/*
 * Builds a job whose name comes from the subclass, loads its configuration and logger under that
 * name, and runs one coordinating job thread. The static startJob entry points create the subclass
 * reflectively, then call initJob and startJob in that order. initJob must run first, because
 * startJob and stopJob use the logger and the thread it sets. startThreadSecurity and
 * stopThreadSecurity are also called by SecurityJobThread for each of its processor threads, using
 * this job's logger.
 */
package zalmeno.jobs.job;

import zalmeno.jobs.exception.JobErrorException;
import zalmeno.jobs.thread.SecurityThread;
import zalmeno.tomcatutils.WebAppConfig;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

public abstract class SecurityJob {

	/**
	 * Key that SecurityThread.init reads through getJobParameterInt to set each thread's pause
	 * between iterations, in seconds.
	 */
	public static final String PARAMETER_JOB_SLEEP_TIME = "sleep_time";

	protected WebAppConfig config;

	public WebAppConfig getConfig() {
		return config;
	}

	public void setConfig(WebAppConfig config) {
		this.config = config;
	}

	protected Logger logger;

	public Logger getLogger() {
		return logger;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public abstract String defineSecurityJobName();

	protected String securityJobName;

	public String getSecurityJobName() {
		return securityJobName;
	}

	public void setSecurityJobName(String securityJobName) {
		this.securityJobName = securityJobName;
	}

	public abstract SecurityJobThread defineSecurityJobThread();

	protected SecurityJobThread securityJobThread;

	public SecurityJobThread getSecurityJobThread() {
		return securityJobThread;
	}

	public void setSecurityJobThread(SecurityJobThread securityJobThread) {
		this.securityJobThread = securityJobThread;
	}

	/**
	 * The order matters: the name must exist before configuration and logger are loaded under it.
	 * The thread is defined last because the SecurityThread constructor copies this job's logger,
	 * which would otherwise still be null.
	 */
	public void initJob(String propertiesFilePath) throws Exception {
		// Creo nome del job
		setSecurityJobName(defineSecurityJobName());

		// Carico conf
		initJobConf(getSecurityJobName(), propertiesFilePath);

		// Carico log
		initJobLog(getSecurityJobName());

		// Definisco security thread
		setSecurityJobThread(defineSecurityJobThread());
	}

	protected void initJobConf(String appname, String propertiesFilePath) {
		this.config = WebAppConfig.getConf(appname, propertiesFilePath);
	}

	protected void initJobLog(String appname) {
		this.logger = WebAppConfig.getLogger(appname);
	}

	protected void deletePreviousStopCommand() throws Exception {

	}

	/**
	 * Any failure to init or start the thread is logged and rethrown as a plain Exception carrying
	 * the job name.
	 */
	public void startJob() throws Exception {
		logger.info("Starting job " + getSecurityJobName() + "...");

		try {
			startThreadSecurity(getSecurityJobThread());
		} catch (Exception e) {
			String msg = "Errore durante l'inizializzazione del servizio " + getSecurityJobName();
			logger.error(msg, e);
			throw new Exception(msg, e);
		}

		logger.info("Starting job " + getSecurityJobName() + " > [OK]");
	}

	/**
	 * Requires initJob to have set the job thread. If that thread is already flagged as stopped,
	 * only the log lines run.
	 */
	public void stopJob() {
		logger.info("Stopping job " + getSecurityJobName() + "...");

		if (!getSecurityJobThread().isStopped()) {
			SecurityThread securityThread = getSecurityJobThread();

			stopThreadSecurity(securityThread);

			List<SecurityThread> listaSecurityThread = new ArrayList<SecurityThread>();
			listaSecurityThread.add(securityThread);
			// Blocks the caller, polling every 100 ms until the job thread has set its terminated
			// flag or is no longer alive.
			getSecurityJobThread().waitForTermination(listaSecurityThread);
		}

		logger.info("Stopping job " + getSecurityJobName() + " > [OK]");
	}

	/**
	 * A null thread is only logged, with no exception. If init throws, including JobStopException
	 * when a stop arrived during init, start is never called and a JobErrorException is thrown.
	 */
	public void startThreadSecurity(SecurityThread securityThread) throws JobErrorException {
		if (securityThread != null) {
			String threadName = securityThread.getName();
			logger.info("[" + threadName + "] Starting thread \"" + threadName + "\"...");
			try {
				securityThread.init();
				securityThread.start();
			} catch (Exception e) {
				String msg = "[" + threadName + "] Starting thread \"" + threadName + "\" > [KO]";
				logger.error(msg, e);
				throw new JobErrorException(msg, e);
			}
			logger.info("[" + threadName + "] Starting thread \"" + threadName + "\" > [OK]");
		} else {
			logger.error("Impossibile eseguire lo start del thread > thread NULL");
		}
	}

	/**
	 * terminate is called only on a live thread. Errors are logged and not rethrown, so a caller
	 * looping over several threads goes on to the next one.
	 */
	public void stopThreadSecurity(SecurityThread securityThread) {
		if (securityThread != null) {
			String threadName = securityThread.getName();
			logger.info("Stopping thread \"" + threadName + "\"...");
			try {
				if (securityThread.isAlive()) {
					securityThread.terminate();
					logger.info("[" + threadName + "] Stopping thread \"" + threadName + "\" > [OK]");
				}
			} catch (Exception e) {
				String msg = "[" + threadName + "] Stopping thread \"" + threadName + "\" > [KO]";
				logger.error(msg, e);
			}
		} else {
			logger.error("Impossibile eseguire lo stop del thread > thread NULL");
		}
	}

	/**
	 * A null appname selects the no-argument constructor, and a null path is passed to
	 * WebAppConfig.getConf.
	 */
	public static SecurityJob startJobFromTomcat(Class<? extends SecurityJob> implClass) {
		return startJob(implClass, null, null);
	}

	public static SecurityJob startJobFromShell(Class<? extends SecurityJob> implClass, String propertiesFilePath) {
		return startJob(implClass, null, propertiesFilePath);
	}

	/**
	 * For example, appname "x" calls the subclass constructor taking one String with "x", while
	 * null or "" uses the no-argument constructor. Any failure, including a missing constructor,
	 * becomes an IllegalStateException naming the class.
	 */
	public static SecurityJob startJob(Class<? extends SecurityJob> implClass, String appname, String propertiesFilePath) {
		SecurityJob job = null;
		try {
			if (StringUtils.isNotEmpty(appname)) {
				Constructor<? extends SecurityJob> c1 = implClass.getConstructor(String.class);
				job = c1.newInstance(appname);
			} else {
				Constructor<? extends SecurityJob> c2 = implClass.getConstructor();
				job = c2.newInstance();
			}
			job.initJob(propertiesFilePath);
			job.startJob();
		} catch (Exception e) {
			throw new IllegalStateException("Avvio del job " + implClass.getName() + " non riuscito", e);
		}
		return job;
	}
}
