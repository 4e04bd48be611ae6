/*
 * Polls a table of enabled jobs about every ten seconds on one daemon thread, decides from each
 * row's running condition whether the job is due, builds the job class named in the row by
 * reflection, wires in shared resources and starts it once an update claims the row for this host.
 * Running jobs call back into addCurrentJob, removeCurrentJob, saveJob and completedWork. Each row
 * update applies only if lastUpdateTime still equals the value the job last wrote, so hosts
 * sharing the table do not run or overwrite the same job together. stop ends polling, then waits
 * for every registered job thread.
 */
package zalmeno.jobs.job;

import zalmeno.file.util.ClosableUtils;
import zalmeno.notify.JDBCNotifyStorageEngine;
import zalmeno.notify.NotifyQueueJob;
import zalmeno.notify.NotifyQueueRetentionJob;
import zalmeno.notify.NotifyStorageEngine;
import zalmeno.securityevents.JobSecurityEventRetention;
import zalmeno.smsutils.JDBCSmsStorageEngine;
import zalmeno.smsutils.SmsQueueJob;
import zalmeno.smsutils.SmsQueueRetentionJob;
import zalmeno.smsutils.SmsStorageEngine;
import zalmeno.tomcatutils.SmsTemplateManager;
import zalmeno.tomcatutils.WebAppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sql.DataSource;

import org.slf4j.Logger;

import secretstoreutils.ApplicationSecretStore;

public class JdbcScheduler {

	private Logger logger;
	/**
	 * Host name written into currentHost when a row is claimed; a row naming another host is never
	 * started here.
	 */
	private String currentHostName;
	private DataSource dataSource;
	private String tableName;
	private Thread schedulerThread = null;
	/**
	 * Volatile because stop() sets it from another thread while the scheduler thread reads it in
	 * both of its loops.
	 */
	private volatile boolean stopScheduler = false;
	/**
	 * Jobs running on this host; entries are added at job start and removed from the job threads
	 * while the scheduler thread iterates, which the copy-on-write list allows without locking.
	 */
	private List<JdbcJob> current_jobs = new CopyOnWriteArrayList<JdbcJob>();
	/**
	 * Directory holding the work-set dump files written by saveJob.
	 */
	private String currentHomeDir;
	private SmsTemplateManager smsManager;
	private ApplicationSecretStore smsSecretStore;
	private WebAppConfig config;

	public JdbcScheduler(WebAppConfig config, Logger logger, DataSource dataSource, String tableName, ApplicationSecretStore smsSecretStore)
			throws UnknownHostException
	{
		this.logger = logger;
		this.dataSource = dataSource;
		this.tableName = tableName;
		// The local host name is the claim identity; if it cannot be resolved the constructor
		// throws UnknownHostException.
		this.currentHostName = InetAddress.getLocalHost().getHostName();
		File currentWebConfDir = config.getConfigFile().getParentFile();
		// A Jobs folder under the app name beside the config file: a config at conf/web.xml with
		// app name demo gives conf/demo/Jobs.
		File home = new File(currentWebConfDir.getAbsolutePath() + File.separator +
				config.getAppname() + File.separator + "Jobs");
		if (!home.exists())
			home.mkdirs();
		this.currentHomeDir = home.getAbsolutePath();
		smsManager = config.getSmsManager();
		this.smsSecretStore = smsSecretStore;
		this.config = config;

	}

	public void start()
	{
		logger.info("Start JdbcJobScheduler On host {} ....", currentHostName);
		// A second call while the thread exists does nothing; stopScheduler is reset so a start
		// after stop() polls again.
		if (schedulerThread == null)
		{
			stopScheduler = false;
			schedulerThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					while (!stopScheduler)
					{
						try
						{
							List<JdbcJob> jobsToLaunch = loadJobs();
							for (JdbcJob job : jobsToLaunch)
							{
								if (tryLockJob(job))
									job.start();
							}

							// Waits 21 half-second sleeps (sleep reaches 21 on the 21st pass and
							// breaks), about 10.5 seconds, checking the stop flag every 500 ms so
							// stop() is not held for the whole interval.
							int sleep = 0;
							while (!stopScheduler)
							{
								Thread.sleep(500);
								if (++sleep > 20)
									break;
							}
						}
						catch (Exception e)
						{
							// A failing pass is logged and the loop polls again instead of ending
							// the thread.
							logger.error("Exception on Scheduler Thread", e);
						}
					}
					// Runs on the scheduler thread after the loop, so stop()'s join also waits for
					// the jobs.
					stopJobs();
				}
			});
			schedulerThread.setDaemon(true);
			schedulerThread.start();
		}
	}

	/**
	 * Returns the jobs due on this host, wired and, for work-set jobs, restored from their dump.
	 * Rows with a bad condition, an unloadable class or an unreadable dump are logged and skipped;
	 * rows not due are still built and wired, then dropped.
	 */
	private List<JdbcJob> loadJobs()
	{
		List<JdbcJob> objReturn = new LinkedList<JdbcJob>();
		PreparedStatement objSelect = null;
		ResultSet objResult = null;
		Connection objConn = null;
		ObjectInputStream is = null;
		try
		{
			objConn = dataSource.getConnection();
			// This pass only selects; claiming a row happens later in tryLockJob on its own
			// connection.
			objConn.setReadOnly(true);
			String strQuery = "select * from " + tableName + " where enabled = 'Y'";
			objSelect = objConn.prepareStatement(strQuery);
			objResult = objSelect.executeQuery();
			while (objResult.next())
			{
				String name = objResult.getString("name");
				String runningCondition = objResult.getString("runningCondition");
				long lastCompleteWorkSetTime = objResult.getLong("lastCompleteWorkSetTime");
				long lastUpdateTime = objResult.getLong("lastUpdateTime");
				String currentHost = objResult.getString("currentHost");
				int workIndex = objResult.getInt("workIndex");
				String statusFile = objResult.getString("statusFile");
				String jobClass = objResult.getString("jobClass");

				boolean tryRunning = false;
				try
				{
					// A condition with neither prefix leaves tryRunning false, so the job is built
					// but not returned; a null condition throws and the catch below skips the row.
					if (runningCondition.startsWith("fixed:"))
					{
						tryRunning = checkFixedCondition(runningCondition.replace("fixed:", ""), currentHost, name,
								lastCompleteWorkSetTime);
					}
					if (runningCondition.startsWith("atDailyTime:"))
					{
						tryRunning = checkAtDailyTimeCondition(runningCondition.replace("atDailyTime:", ""), currentHost, name,
								lastCompleteWorkSetTime);
					}
				}
				catch (Exception e)
				{
					logger.error("Condizione di esecuzione " + runningCondition + " non valida per il job {}, job Ignorato", name, e);
					continue;
				}
				JdbcJob job = null;
				try
				{
					Class<?> clazz = Class.forName(jobClass);
					// Takes the first constructor getConstructors returns and passes name, this
					// scheduler and logger, so a job class needs a public constructor with those
					// three parameters.
					Constructor<?> ctor = clazz.getConstructors()[0];
					job = (JdbcJob) ctor.newInstance(new Object[]
					{ name, this, logger });
				}
				catch (Exception e)
				{
					logger.error("Impossibile istanziare la classe {} job Ignorato msg: " + e.getMessage(), jobClass, e);
				}
				if (job == null)
				{
					logger.error("Impossibile istanziare la classe {} job Ignorato", jobClass);
					continue;
				}
				// smsManager is a single shared instance, so each SMS queue or retention job
				// loaded replaces its storage engine and secret store; the config goes through a
				// static method on the job class.
				if (job instanceof SmsQueueJob)
				{
					SmsStorageEngine engine = ((SmsQueueJob) job).getStorageEngine();
					smsManager.setStorageEngine(engine);
					if (engine instanceof JDBCSmsStorageEngine)
					{
						((JDBCSmsStorageEngine) engine).setDataSource(this.dataSource);
					}
					smsManager.setSmsSecretStore(smsSecretStore);
					((SmsQueueJob) job).setSmsTemplateManager(smsManager);
					SmsQueueJob.setConfig(config);
				}
				if (job instanceof SmsQueueRetentionJob)
				{
					SmsStorageEngine engine = ((SmsQueueRetentionJob) job).getStorageEngine();
					smsManager.setStorageEngine(engine);
					if (engine instanceof JDBCSmsStorageEngine)
					{
						((JDBCSmsStorageEngine) engine).setDataSource(this.dataSource);
					}
					smsManager.setSmsSecretStore(smsSecretStore);
					((SmsQueueRetentionJob) job).setSmsTemplateManager(smsManager);
					SmsQueueRetentionJob.setConfig(config);
				}

				if (job instanceof NotifyQueueJob)
				{
					NotifyStorageEngine engine =  ((NotifyQueueJob) job).getStorageEngine();
					if (engine instanceof JDBCNotifyStorageEngine) {
						((JDBCNotifyStorageEngine) engine).setDataSource(dataSource);
					}
					NotifyQueueJob.setConfig(config);
				}

				if (job instanceof NotifyQueueRetentionJob)
				{
					NotifyStorageEngine engine =  ((NotifyQueueRetentionJob) job).getStorageEngine();
					if (engine instanceof JDBCNotifyStorageEngine) {
						((JDBCNotifyStorageEngine) engine).setDataSource(dataSource);
					}
					NotifyQueueRetentionJob.setConfig(config);
				}

				if(job instanceof JobSecurityEventRetention) {
					JobSecurityEventRetention jser = (JobSecurityEventRetention) job;
					jser.setDataSource(dataSource);
					jser.setConfig(config);
				}

				if (tryRunning)
				{
					// This value is what tryLockJob expects in the row, so a row changed by
					// another host between this select and the claim is not started.
					job.setLastUpdateTime(lastUpdateTime);
					if (job instanceof JdbcWorkSetJob)
					{
						// Recovery needs both a recorded dump and progress past the first unit; if
						// the file is missing the job keeps index 0 and a null work set, so it
						// builds its work set anew.
						if (statusFile != null && workIndex > 0)
						{
							logger.info("Tentaitvo di recovery job {}", job.getName());
							if (new File(statusFile).exists())
							{
								try
								{
									is = new ObjectInputStream(new FileInputStream(statusFile));
									@SuppressWarnings("unchecked")
									List<Serializable> workSet = (List<Serializable>) is.readObject();
									((JdbcWorkSetJob) job).setCurrentIndex(workIndex);
									((JdbcWorkSetJob) job).setWorkSet(workSet);
								}
								catch (Exception e)
								{
									logger.error("Recovery del job {} non riuscito da " + statusFile + ", job Ignorato", job.getName(), e);
									// An unreadable dump skips the job for this pass; the row is
									// left unchanged, so the next poll tries again.
									continue;
								}
								finally
								{
									ClosableUtils.closeQuietly(is);
								}
							}
						}
					}
					objReturn.add(job);
				}
			}
		}
		catch (Exception ex)
		{
			logger.error("Errore Preparazione Scheduler....", ex);
		}
		finally
		{
			ClosableUtils.closeQuietly(objSelect);
			ClosableUtils.closeQuietly(objResult);
			ClosableUtils.closeQuietly(objConn);
			ClosableUtils.closeQuietly(is);
		}
		return objReturn;
	}

	/**
	 * Returns "0" when every enabled job completed within the last day, otherwise one line per job
	 * completed earlier; a job never completed reads as 0 and is always listed.
	 */
	public String jobsStatus()
	{
		PreparedStatement objSelect = null;
		ResultSet objResult = null;
		Connection objConn = null;
		String strReturn = "0";
		Date currentTime = new Date();
		try
		{
			objConn = dataSource.getConnection();
			objConn.setReadOnly(true);
			String strQuery = "select * from " + tableName + " where enabled = 'Y'";
			objSelect = objConn.prepareStatement(strQuery);
			objResult = objSelect.executeQuery();
			while (objResult.next())
			{

				final long lastCompleteWorkSetTime = objResult.getLong("lastCompleteWorkSetTime");
				// one day in milliseconds
				if (lastCompleteWorkSetTime + 86400000L < currentTime.getTime())
				{
					// The "0" marker is replaced by the first reported line, so callers can tell
					// all-clear from a list.
					if (strReturn.equals("0"))
						strReturn = "";
					strReturn += "Job " + objResult.getString("name") + "Fermo da più di un Giorno\n";
				}
			}
		}
		catch (Exception ex)
		{
			logger.error("Errore Preparazione Scheduler....", ex);
		}
		finally
		{
			ClosableUtils.closeQuietly(objSelect);
			ClosableUtils.closeQuietly(objResult);
			ClosableUtils.closeQuietly(objConn);
		}

		return strReturn;
	}

	private boolean checkFixedCondition(String condition, String currentHost, String jobName, long lastCompleteWorkSetTime)
	{
		final Date currentTime = new Date();
		final Date lastCompleteTime = new Date(lastCompleteWorkSetTime);
		// The condition is a period in milliseconds: with "fixed:3600000" and a last completion at
		// T the job is due once the clock passes T + 3600000; a non-numeric period throws and
		// loadJobs skips the row.
		final Date nextRunTime = new Date(lastCompleteWorkSetTime + Long.parseLong(condition));
		return checkDateRange(currentHost, jobName, currentTime, lastCompleteTime, nextRunTime);
	}

	private boolean checkAtDailyTimeCondition(String condition, String currentHost, String jobName,
			long lastCompleteWorkSetTime)
	{
		final Date currentTime = new Date();
		final Date lastCompleteTime = new Date(lastCompleteWorkSetTime);
		// The condition is HH:MM:SS on the day after the last completion: completing at 23:10 with
		// "atDailyTime:02:30:00" makes the job due after 02:30:00 next day; fewer than three
		// fields throw and the row is skipped.
		final String[] splitCond = condition.split(":");
		Calendar cal = Calendar.getInstance();
		cal.setTime(lastCompleteTime);
		cal.add(Calendar.DATE, 1);
		cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(splitCond[0]));
		cal.set(Calendar.MINUTE, Integer.parseInt(splitCond[1]));
		cal.set(Calendar.SECOND, Integer.parseInt(splitCond[2]));
		final Date nextRunTime = cal.getTime();
		return checkDateRange(currentHost, jobName, currentTime, lastCompleteTime, nextRunTime);
	}

	// Claims the job only if its row was not updated since it was loaded
	private boolean tryLockJob(JdbcJob job)
	{
		PreparedStatement objUpdate = null;
		Connection objConn = null;
		Date currentDate = new Date();
		try
		{
			objConn = dataSource.getConnection();
			// Optimistic claim: zero updated rows means another writer changed lastUpdateTime
			// since loadJobs. The new stamp is stored on the job so its later saveJob and
			// completedWork calls match the row.
			String strQuery = "update " + tableName
					+ " set currentHost=? , lastUpdateTime = ? where name = ? and lastUpdateTime = ?";
			objUpdate = objConn.prepareStatement(strQuery);
			objUpdate.setString(1, currentHostName);
			objUpdate.setLong(2, currentDate.getTime());
			objUpdate.setString(3, job.getName());
			objUpdate.setLong(4, job.getLastUpdateTime());
			job.setLastUpdateTime(currentDate.getTime());
			return objUpdate.executeUpdate() > 0;
		}
		catch (Exception ex)
		{
			logger.error("Errore Preparazione Scheduler....", ex);
			return false;
		}
		finally
		{
			ClosableUtils.closeQuietly(objUpdate);
			ClosableUtils.closeQuietly(objConn);
		}
	}

	private boolean checkDateRange(String currentHost, String jobName, final Date currentTime,
			final Date lastCompleteTime, final Date nextRunTime)
	{
		// Only rows held by no host or by this host qualify; a job of that name already running
		// here is not started twice, while a row naming this host with no local job, as after a
		// restart, can start again.
		if (currentHost == null || currentHost.equals(currentHostName))
		{
			if (currentHost != null && runnignJobWithName(jobName))
			{
				logger.debug("Esiste già un Job Con questo nome {}", jobName);
				return false;
			}
			// Due means the clock is past both the last completion and nextRunTime, and
			// nextRunTime lies after the completion; a fixed period of 0 fails the middle test.
			if (currentTime.after(lastCompleteTime) && lastCompleteTime.before(nextRunTime)
					&& currentTime.after(nextRunTime))
			{
				return true;
			}
		}
		return false;
	}

	private boolean runnignJobWithName(String name)
	{
		for (JdbcJob job : current_jobs)
		{
			if (job.getName().equals(name))
				return true;
		}
		return false;
	}

	/**
	 * Package-private hooks the job classes use to register and deregister themselves as running.
	 */
	void addCurrentJob(JdbcJob job)
	{
		current_jobs.add(job);
	}

	void removeCurrentJob(JdbcJob job)
	{
		current_jobs.remove(job);
	}

	/**
	 * Serializes the whole work set to <home>/<job name>.dump, then records index and file path in
	 * the row under the same lastUpdateTime check; returns false if the write or update fails or
	 * the row was changed.
	 */
	boolean saveJob(JdbcWorkSetJob job)
	{
		PreparedStatement objUpdate = null;
		Connection objConn = null;
		Date currentDate = new Date();
		List<Serializable> lstWorkSet = job.getWorkSet();
		ObjectOutputStream os = null;
		logger.info("Save Status Job Name {}", job.getName());
		try
		{
			String fileName = currentHomeDir + File.separator + job.getName() + ".dump";
			os = new ObjectOutputStream(new FileOutputStream(fileName));
			os.writeObject(lstWorkSet);

			objConn = dataSource.getConnection();
			String strQuery = "update " + tableName
					+ " set workIndex=?,lastUpdateTime = ?, statusFile = ?  where name = ? and lastUpdateTime = ?";
			objUpdate = objConn.prepareStatement(strQuery);
			objUpdate.setInt(1, job.getCurrentIndex());
			objUpdate.setLong(2, currentDate.getTime());
			objUpdate.setString(3, fileName);
			objUpdate.setString(4, job.getName());
			objUpdate.setLong(5, job.getLastUpdateTime());
			job.setLastUpdateTime(currentDate.getTime());
			return objUpdate.executeUpdate() > 0;
		}
		catch (Exception e)
		{
			logger.error(e.getMessage(), e);
			return false;
		}
		finally
		{
			ClosableUtils.closeQuietly(os);
			ClosableUtils.closeQuietly(objUpdate);
			ClosableUtils.closeQuietly(objConn);
		}

	}

	/**
	 * Resets workIndex and statusFile, clears currentHost so any host may claim the next run, and
	 * sets lastCompleteWorkSetTime, from which the next fixed or daily due time is computed.
	 */
	boolean completedWork(JdbcJob job)
	{
		PreparedStatement objUpdate = null;
		Connection objConn = null;
		Date currentDate = new Date();
		try
		{
			objConn = dataSource.getConnection();
			String strQuery = "update " + tableName
					+ " set workIndex=?,currentHost=? , lastUpdateTime = ? , lastCompleteWorkSetTime = ? ,statusFile = ? where name = ? and lastUpdateTime = ?";
			objUpdate = objConn.prepareStatement(strQuery);
			objUpdate.setInt(1, 0);
			objUpdate.setNull(2, java.sql.Types.VARCHAR);
			objUpdate.setLong(3, currentDate.getTime());
			objUpdate.setLong(4, currentDate.getTime());
			objUpdate.setNull(5, java.sql.Types.VARCHAR);
			objUpdate.setString(6, job.getName());
			objUpdate.setLong(7, job.getLastUpdateTime());
			job.setLastUpdateTime(currentDate.getTime());
			return objUpdate.executeUpdate() > 0;
		}
		catch (Exception ex)
		{
			logger.error("Errore Preparazione Scheduler....", ex);
			return false;
		}
		finally
		{
			ClosableUtils.closeQuietly(objUpdate);
			ClosableUtils.closeQuietly(objConn);
		}
	}

	private void stopJobs()
	{
		// Calls stop on every registered job before joining any thread, so jobs wind down in
		// parallel rather than one after another.
		for (JdbcJob job : current_jobs)
		{
			try
			{
				job.stop();
			}
			catch (InterruptedException e)
			{
				logger.error("Exception on stop Job ", e);
			}
		}
		for (JdbcJob job : current_jobs)
		{
			try
			{
				job.getJobThread().join();
			}
			catch (InterruptedException e)
			{
				logger.error("Exception on stop Job ", e);
			}
		}
		current_jobs.clear();
	}

	public void stop()
	{
		if (schedulerThread != null)
		{
			stopScheduler = true;
			try
			{
				// The scheduler thread itself waits for all job threads in stopJobs; if this join
				// is interrupted, schedulerThread stays set and start() will not create a new
				// thread.
				schedulerThread.join();
				schedulerThread = null;
			}
			catch (InterruptedException e)
			{
				logger.error("Exception on stop Scheduler ", e);
			}
			logger.info("...End JdbcJobScheduler");
		}
	}

	public SmsTemplateManager getSmsManager()
	{
		return smsManager;
	}

	public DataSource getDataSource()
	{
		return dataSource;
	}

	public WebAppConfig getConfig()
	{
		return config;
	}

}
