/*
 * Processes a list of serializable work units on a daemon thread, calling initWorkSet only when
 * the scheduler did not restore a list from a dump. Units run from currentIndex; a stop request
 * saves progress through saveJob, a failed unit ends the thread without saving or completing, and
 * finishing every unit calls endWork then completedWork.
 */
package zalmeno.jobs.job;

import java.io.Serializable;
import java.util.List;

import org.slf4j.Logger;

public abstract class JdbcWorkSetJob extends JdbcJob
{
	protected List<Serializable> workSet;
	private int currentIndex = 0;

	public JdbcWorkSetJob(String name, JdbcScheduler scheduler, Logger logger)
	{
		super(name, scheduler, logger);
	}

	abstract public List<Serializable> initWorkSet();

	abstract public boolean doWorkUnit(Serializable workUnit);

	public void endWork()
	{
		schedulerLogger.info("Terminato Job Name {}", name);
	}

	@Override
	public void start()
	{
		final JdbcWorkSetJob currentJob = this;
		if (jobThread == null)
		{
			jobThread = new Thread(new Runnable()
			{

				@Override
				public void run()
				{
					jobStatus = JdbcJobStatus.INITIALIZING;
					schedulerLogger.info("Start init workSet Job Name {}", name);
					if (workSet == null)
					{
						workSet = initWorkSet();
					}
					schedulerLogger.info("End init workSet Job Name {}", name);
					if (!stopJob)
					{
						boolean uncompletedWork = false;
						int skipped = 0;
						// units before currentIndex were already done in a previous run
						for (Serializable workUnit : workSet)
						{
							// skipped counts every unit visited and currentIndex grows only with
							// done units, so with currentIndex 3 the first three are passed over
							// and the counters stay equal afterwards.
							if (skipped >= currentIndex)
							{
								jobStatus = JdbcJobStatus.RUNNIG;
								// Stop is checked before each unit, so the unit already running
								// finishes and the saved index points at the next one.
								if (stopJob)
								{
									scheduler.saveJob(currentJob);
									uncompletedWork = true;
									break;
								}
								if (!doWorkUnit(workUnit))
								{
									schedulerLogger.info("Errore Job At Index {}", currentIndex);
									scheduler.removeCurrentJob(currentJob);
									return;
								}
								currentIndex++;
							}
							skipped++;
						}
						if (!uncompletedWork)
						{
							currentJob.endWork();
							scheduler.completedWork(currentJob);
						}
					}
					scheduler.removeCurrentJob(currentJob);
				}

			});
			jobThread.setDaemon(true);
			scheduler.addCurrentJob(currentJob);
			jobThread.start();
			schedulerLogger.info("Start Job Name {} Richiesto", name);
		}
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int currentIndex)
	{
		this.currentIndex = currentIndex;
	}

	public List<Serializable> getWorkSet()
	{
		return workSet;
	}

	public void setWorkSet(List<Serializable> workSet)
	{
		this.workSet = workSet;
	}

}
