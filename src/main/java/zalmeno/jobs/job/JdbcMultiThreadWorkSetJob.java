/*
 * Runs a job in two stages. First, start loads the whole work set from initWorkSet into a shared
 * deque on the calling thread. Then a daemon coordinator thread starts a configured number of
 * workers, which take units until the deque is empty or a stop is requested. Once every worker has
 * ended, the coordinator calls endWork and reports completion to the scheduler, which registered
 * the job before the coordinator started.
 */
package zalmeno.jobs.job;

import zalmeno.tomcatutils.WebAppConfig;

import java.io.Serializable;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.slf4j.Logger;

/**
 * Creazione di un jdbcJob che prevede una fase iniziale di inizializzazione dove si preloadano gli elementi 
 * che dovranno essere poi elaborati i maniera parallela.
 */
public abstract class JdbcMultiThreadWorkSetJob extends JdbcWorkSetJob {

	final JdbcWorkSetJob currentJob = this;

	final ConcurrentLinkedDeque<Serializable> queue = new ConcurrentLinkedDeque<Serializable>();

	public JdbcMultiThreadWorkSetJob(String name, JdbcScheduler scheduler,
			Logger logger) {
		super(name, scheduler, logger);
	}

	private class InnerThread implements Runnable {

		public void run() {
			if (!stopJob) {

				// Each worker returns when the deque is empty; a failing unit is only logged and
				// the loop moves on to the next.
				while (!stopJob) {
					try {
						jobStatus = JdbcJobStatus.RUNNIG;
						final Serializable workUnit = queue.poll();
						schedulerLogger.info("poll queue size {}",queue.size());
						if (workUnit != null) {
							if (!doWorkUnit(workUnit)) {
								schedulerLogger.info(
										"Errore Job At Unit Id {}",
										workUnit.toString());
							}
						} else {
							return;
						}
					} catch (Exception ex) {
						schedulerLogger.error("Errore eccezione Thread ", ex);
					}
				}
			}
		}

	};

	public void start() {
		WebAppConfig config = scheduler.getConfig();
		String className = this.getClass().getName().toLowerCase();
		// Thread count comes from a property named after the lowercased class name, for example
		// job_thread_a.b.myjob, and defaults to 3.
		final int threadNum = config.getPropertyInt("job_thread_" + className,
				3);
		// A job whose thread already exists is not restarted, so a second start call does nothing.
		if (jobThread == null) {
			queue.addAll(initWorkSet());
			jobThread = new Thread(new Runnable() {

				public void run() {
					jobStatus = JdbcJobStatus.INITIALIZING;
					schedulerLogger.info(
							"Start init workSet Job Name {} with threads {}",
							name, threadNum);
					if (!stopJob) {

						Thread threads[] = new Thread[threadNum];
						for (int i = 0; i < threadNum; i++) {
							threads[i] = new Thread(new InnerThread());
							threads[i].start();
						}
						for (int i = 0; i < threadNum; i++) {
							try {
								threads[i].join();
							} catch (InterruptedException ex) {
								schedulerLogger.error("Errore join Thread ", ex);
							}
						}
					}
					currentJob.endWork();
					scheduler.completedWork(currentJob);
					scheduler.removeCurrentJob(currentJob);
					
				}
			});
			jobThread.setDaemon(true);
			scheduler.addCurrentJob(currentJob);
			jobThread.start();
			schedulerLogger.info("Start Job Name {} Richiesto", name);
		}

	}
}
