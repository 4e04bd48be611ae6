/*
 * Base state for a scheduler-run job: its name, scheduler, logger, status, thread handle and a
 * stop flag, with start left to subclasses.
 */
package zalmeno.jobs.job;

import org.slf4j.Logger;

public abstract class JdbcJob {
	protected Thread jobThread = null;
	/**
	 * Volatile so job threads polling it see a stop request.
	 */
	protected volatile boolean stopJob = false;
	protected JdbcJobStatus jobStatus = JdbcJobStatus.STOPPED;
	protected JdbcScheduler scheduler;
	protected Logger schedulerLogger;
	protected String name;
	private long lastUpdateTime = 0;

	public JdbcJob(String name, JdbcScheduler scheduler, Logger logger) {
		this.scheduler = scheduler;
		this.name = name;
		this.schedulerLogger = logger;
	}

	public abstract void start();

	public JdbcJobStatus getJobStatus() {
		return jobStatus;
	}

	public String getName() {
		return name;
	}

	/**
	 * Only raises the flag and marks the job STOPPED; running threads are neither interrupted nor
	 * awaited.
	 */
	public void stop() throws InterruptedException {
		this.stopJob = true;
		if (jobThread != null) {
			schedulerLogger.info("Stop Job Name {} Richiesto", name);
		}
		jobStatus = JdbcJobStatus.STOPPED;
	}

	public long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(long lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public Thread getJobThread() {
		return jobThread;
	}

}
