/*
 * Runs doWork once on its own daemon thread, reports success through completedWork, and stays
 * listed in the scheduler's running jobs from start until its thread ends.
 */
package zalmeno.jobs.job;

import org.slf4j.Logger;

public abstract class JdbcSimpleJob extends JdbcJob
{
	public JdbcSimpleJob(String name, JdbcScheduler scheduler, Logger logger)
	{
		super(name, scheduler, logger);
	}

	abstract public boolean doWork();

	@Override
	public void start()
	{
		final JdbcSimpleJob currentJob = this;
		if (jobThread == null)
		{
			jobThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					jobStatus = JdbcJobStatus.INITIALIZING;
					schedulerLogger.info("Start Simple Job Name {}", name);
					if (!stopJob)
					{
						boolean completedWork = doWork();
						if (completedWork)
						{
							schedulerLogger.info("Completato Job Name {}", name);
							// A false result skips completedWork, so the row keeps its old
							// completion time and the job stays due on later polls.
							scheduler.completedWork(currentJob);
						}
						else
						{
							schedulerLogger.info("Job Name {} non corretamente eseguito", name);
						}
					}
					scheduler.removeCurrentJob(currentJob);
				}
			});
			jobThread.setDaemon(true);
			// Registered before the thread starts so the next poll already sees the name as
			// running.
			scheduler.addCurrentJob(currentJob);
			jobThread.start();
			schedulerLogger.info("Start Job Name {} Richiesto", name);
		}

	}

}
