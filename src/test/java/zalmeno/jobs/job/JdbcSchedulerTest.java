/*
 * Runs JdbcScheduler as an application would, against an in-memory H2 jobs table. The job classes
 * record their work in static collections, which the tests read after stopping the scheduler.
 * addJob inserts a job row, row reads one row as a map keyed by lower-case column names, and
 * completed reports whether a job finished in the last minute; NotifyQueueJobTest reuses these
 * helpers. One test checks which rows a scheduler runs, based on the enabled flag, the host and
 * the running condition. The other stops a work-set job midway and checks that a second scheduler
 * resumes it from the saved index.
 */
package zalmeno.jobs.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.Serializable;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;

import secretstoreutils.ApplicationSecretStore;
import zalmeno.TestSupport;
import zalmeno.tomcatutils.WebAppConfig;

/**
 * JdbcScheduler as an application runs it: its configuration, a DataSource, the jobs table and the job classes
 * of its own, subclasses of JdbcSimpleJob, JdbcWorkSetJob and JdbcMultiThreadWorkSetJob.
 */
public class JdbcSchedulerTest {

    /**
     * Static and shared with the scheduler's threads, hence concurrent types. Keys are job names
     * and an entry is created at a job's first run, so a missing key means the job never ran.
     */
    static final Map<String, AtomicInteger> runs = new ConcurrentHashMap<String, AtomicInteger>();
    /**
     * Units are appended in the order they are processed, so the resume test can compare this list
     * with the full work set.
     */
    static final List<Serializable> slowUnits = new CopyOnWriteArrayList<Serializable>();
    static final List<Serializable> multiUnits = new CopyOnWriteArrayList<Serializable>();

    public static class CountingJob extends JdbcSimpleJob {
        public CountingJob(String name, JdbcScheduler scheduler, Logger logger) {
            super(name, scheduler, logger);
        }

        @Override
        public boolean doWork() {
            // Counts the run under the job's name.
            runs.computeIfAbsent(name, k -> new AtomicInteger()).incrementAndGet();
            return true;
        }
    }

    public static class SlowWorkSetJob extends JdbcWorkSetJob {
        public SlowWorkSetJob(String name, JdbcScheduler scheduler, Logger logger) {
            super(name, scheduler, logger);
        }

        @Override
        public List<Serializable> initWorkSet() {
            // Ten units, unit0 to unit9. The resume test expects them processed once each, in this
            // order, across the two schedulers.
            List<Serializable> units = new ArrayList<Serializable>();
            for (int i = 0; i < 10; i++) {
                units.add("unit" + i);
            }
            return units;
        }

        @Override
        public boolean doWorkUnit(Serializable workUnit) {
            slowUnits.add(workUnit);
            try {
                // 200 ms per unit leaves time to stop the scheduler after a few units. An
                // interrupt ends the unit with false.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return false;
            }
            return true;
        }
    }

    public static class ParallelJob extends JdbcMultiThreadWorkSetJob {
        public ParallelJob(String name, JdbcScheduler scheduler, Logger logger) {
            super(name, scheduler, logger);
        }

        @Override
        public List<Serializable> initWorkSet() {
            List<Serializable> units = new ArrayList<Serializable>();
            // Twenty integer units; the first test expects all 20 to reach multiUnits.
            for (int i = 0; i < 20; i++) {
                units.add(i);
            }
            return units;
        }

        @Override
        public boolean doWorkUnit(Serializable workUnit) {
            multiUnits.add(workUnit);
            return true;
        }
    }

    public static JdbcScheduler scheduler(WebAppConfig conf, DataSource dataSource) throws Exception {
        // The table name must match the schema and the queries in this class. The store is cast to
        // ApplicationSecretStore for the constructor.
        return new JdbcScheduler(conf, WebAppConfig.getLogger(conf.getAppname()), dataSource, "zalmeno_jobs",
                (ApplicationSecretStore) WebAppConfig.getStore(conf.getAppname()));
    }

    /**
     * lastComplete is in epoch milliseconds; the tests pass 0, the current time, or a time two
     * days back. A null currentHost means no host holds the row.
     */
    public static void addJob(DataSource dataSource, String name, String enabled, String condition, long lastComplete,
            String currentHost, Class<?> jobClass) throws Exception {
        try (Connection objConn = dataSource.getConnection();
                PreparedStatement objInsert = objConn.prepareStatement("insert into zalmeno_jobs "
                        + "(name, enabled, runningCondition, lastCompleteWorkSetTime, currentHost, jobClass) values (?,?,?,?,?,?)")) {
            objInsert.setString(1, name);
            objInsert.setString(2, enabled);
            objInsert.setString(3, condition);
            objInsert.setLong(4, lastComplete);
            objInsert.setString(5, currentHost);
            objInsert.setString(6, jobClass.getName());
            objInsert.executeUpdate();
        }
    }

    public static Map<String, Object> row(DataSource dataSource, String sql, Object... params) {
        // Only the first row is read, and an empty map means no row matched. Null columns are left
        // out, since ConcurrentHashMap refuses null values, so callers test a null column with
        // containsKey. Checked exceptions are rethrown as IllegalStateException, so the method can
        // be called inside the lambdas passed to waitFor.
        try (Connection objConn = dataSource.getConnection(); PreparedStatement objSelect = objConn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                objSelect.setObject(i + 1, params[i]);
            }
            try (ResultSet objResult = objSelect.executeQuery()) {
                Map<String, Object> retval = new ConcurrentHashMap<String, Object>();
                if (objResult.next()) {
                    for (int i = 1; i <= objResult.getMetaData().getColumnCount(); i++) {
                        if (objResult.getObject(i) != null) {
                            retval.put(objResult.getMetaData().getColumnLabel(i).toLowerCase(), objResult.getObject(i));
                        }
                    }
                }
                return retval;
            }
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static boolean completed(DataSource dataSource, String job) {
        Object lastComplete = row(dataSource, "select lastCompleteWorkSetTime from zalmeno_jobs where name = ?", job)
                .get("lastcompleteworksettime");
        // A job counts as completed when its last completion time lies within the last 60 seconds.
        // A row inserted with 0, or with a time two days back, becomes complete only once the
        // scheduler has run it.
        return lastComplete != null && ((Number) lastComplete).longValue() > System.currentTimeMillis() - 60000;
    }

    @Test
    void dueRowsRunAndTheOthersAreLeftAlone() throws Exception {
        WebAppConfig conf = TestSupport.conf("schedrules");
        DataSource dataSource = TestSupport.database("schedrules");
        long now = System.currentTimeMillis();
        // A fixed condition whose value is not a number; the test expects this job never to run.
        addJob(dataSource, "broken", "Y", "fixed:ogni-secondo", 0, null, CountingJob.class);
        addJob(dataSource, "due", "Y", "fixed:1000", 0, null, CountingJob.class);
        // Completed just now with a one-hour interval, so the job is not yet due.
        addJob(dataSource, "notdue", "Y", "fixed:3600000", now, null, CountingJob.class);
        // Last completed two days ago, so 00:00:01 has passed since then whatever the current time
        // is, and the job is due.
        addJob(dataSource, "daily", "Y", "atDailyTime:00:00:01", now - 2 * 86400000L, null, CountingJob.class);
        // Held by another host, so this scheduler does not run it, but the job still appears in
        // jobsStatus.
        addJob(dataSource, "otherhost", "Y", "fixed:1000", 0, "another-host", CountingJob.class);
        addJob(dataSource, "disabled", "N", "fixed:1000", 0, null, CountingJob.class);
        addJob(dataSource, "parallel", "Y", "fixed:1000", 0, null, ParallelJob.class);

        JdbcScheduler scheduler = scheduler(conf, dataSource);
        scheduler.start();
        // Waits only for the due jobs. The rows that must not run are checked after stop.
        TestSupport.waitFor("due jobs", () -> completed(dataSource, "due") && completed(dataSource, "daily")
                && completed(dataSource, "parallel"));
        scheduler.stop();

        // Each due job ran exactly once before the scheduler stopped.
        assertEquals(1, runs.get("due").get());
        assertEquals(1, runs.get("daily").get());
        assertFalse(runs.containsKey("notdue"));
        assertFalse(runs.containsKey("otherhost"));
        assertFalse(runs.containsKey("disabled"));
        assertFalse(runs.containsKey("broken"));
        assertEquals(20, multiUnits.size());
        // After a completed run, the row's currentHost is null, so row() leaves the column out.
        assertFalse(row(dataSource, "select * from zalmeno_jobs where name = 'due'").containsKey("currenthost"));

        // The status lists the job held by another host, but not the completed job or the disabled
        // one.
        String status = scheduler.jobsStatus();
        assertTrue(status.contains("Job otherhost"), status);
        assertFalse(status.contains("Job due"), status);
        assertFalse(status.contains("Job disabled"), status);
    }

    @Test
    void stoppedWorkSetJobIsSavedAndResumedFromItsIndex() throws Exception {
        WebAppConfig conf = TestSupport.conf("schedresume");
        DataSource dataSource = TestSupport.database("schedresume");
        addJob(dataSource, "slow", "Y", "fixed:1000", 0, null, SlowWorkSetJob.class);

        JdbcScheduler first = scheduler(conf, dataSource);
        first.start();
        // The scheduler is stopped after at least three of the ten units, while the job is still
        // partway through its set.
        TestSupport.waitFor("three units", () -> slowUnits.size() >= 3);
        first.stop();

        // The row of the stopped job holds the index of the next unit, the path of a status file
        // that exists, and this machine's host name as currentHost.
        Map<String, Object> saved = row(dataSource, "select * from zalmeno_jobs where name = 'slow'");
        int savedIndex = ((Number) saved.get("workindex")).intValue();
        assertTrue(savedIndex >= 3 && savedIndex < 10, "index " + savedIndex);
        // The saved index equals the number of processed units, so no unit ran after the save.
        assertEquals(savedIndex, slowUnits.size());
        assertTrue(new File((String) saved.get("statusfile")).exists());
        assertEquals(InetAddress.getLocalHost().getHostName(), saved.get("currenthost"));

        JdbcScheduler second = scheduler(conf, dataSource);
        second.start();
        TestSupport.waitFor("resumed job", () -> completed(dataSource, "slow"));
        second.stop();

        // Built with a null scheduler and logger only to get the work set. The combined list
        // equals unit0 to unit9 once each and in order, so the second scheduler resumed from the
        // saved index instead of starting over.
        List<Serializable> expected = new SlowWorkSetJob("slow", null, null).initWorkSet();
        assertEquals(expected, slowUnits);
    }
}
