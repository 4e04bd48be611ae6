/*
 * Exercises the login security-event manager against the secevents database in three ways:
 * suspension written after repeated failed passwords, reads filtered by type, user, reference and
 * date range, and deletion of old rows by the retention job run through the JDBC scheduler. setUp
 * must give the factory its logger and parameters before getInstance is called. The cases share
 * the manager and the database, so each one uses its own users and event types to keep the counts
 * apart.
 */
package zalmeno.securityevents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zalmeno.TestSupport;
import zalmeno.jobs.job.JdbcScheduler;
import zalmeno.jobs.job.JdbcSchedulerTest;
import zalmeno.tomcatutils.WebAppConfig;

/**
 * The application's security-event manager, built by LoginSEManagerFactory from its configuration
 * (one instance a JVM: every case here shares the same parameters).
 */
class SecurityEventsTest {

    private static WebAppConfig conf;
    private static DataSource dataSource;
    private static LoginSecurityEventManager manager;

    @BeforeAll
    static void setUp() throws Exception {
        // With ko_suspend_attemps at 3, three failed passwords pass and the fourth bans.
        // retentionTime 3600000 ms is one hour, the line between the two backdated rows of the
        // retention case.
        conf = TestSupport.conf("secevents", "ko_suspend_attemps", "3", "ko_suspend_threshold", "600000", "retentionTime", "3600000");
        dataSource = TestSupport.database("secevents");
        LoginSEManagerFactory.setLogger(WebAppConfig.getLogger("secevents"));
        LoginSEManagerFactory.loadParamsConfig(conf);
        manager = LoginSEManagerFactory.getInstance();
    }

    /**
     * Builds an event with only type, user and reference set; the event date is left for the
     * manager to fill in, as the date check in the search case expects.
     */
    private static SecurityEventItem event(String type, String user, String reference) {
        SecurityEventItem event = new SecurityEventItem();
        event.setHaTipoEventoId(type);
        event.setNomeutente(user);
        event.setReference_data(reference);
        return event;
    }

    @Test
    void koPasswordsPastTheAttemptsSuspendTheUser() throws Exception {
        // Three failed passwords for one user stay below the ban. A failure for a second user in
        // between does not add to the first user's count, so the first user's fourth failure is
        // the one that bans.
        for (int i = 0; i < 3; i++) {
            assertFalse(manager.WriteEvent(event(SecurityEventType.EVENT_TYPE_KOPWD, "mario", "web"), dataSource).isBanned());
        }
        assertFalse(manager.WriteEvent(event(SecurityEventType.EVENT_TYPE_KOPWD, "luigi", "web"), dataSource).isBanned());

        assertTrue(manager.WriteEvent(event(SecurityEventType.EVENT_TYPE_KOPWD, "mario", "web"), dataSource).isBanned());
        // The ban also writes exactly one KOSUS event for that user with reference web.
        assertEquals(1, manager.readEvent(dataSource, SecurityEventType.EVENT_TYPE_KOSUS, "mario", "web", null, null).size());
    }

    @Test
    void eventsAreSearchedByTypeUserDatesAndReference() throws Exception {
        manager.WriteEvent(event(SecurityEventType.EVENT_TYPE_KOPUK, "anna", "app"), dataSource);
        manager.WriteEvent(event(SecurityEventType.EVENT_TYPE_KOPUK, "anna", "web"), dataSource);
        manager.WriteEvent(event(SecurityEventType.EVENT_TYPE_KOPUK, "bruno", "app"), dataSource);
        Timestamp hourAgo = new Timestamp(System.currentTimeMillis() - 3600000);
        Timestamp inAnHour = new Timestamp(System.currentTimeMillis() + 3600000);

        // Null filters mean no filter, so all three KOPUK rows match. With a window from one hour
        // before now to one hour after, only the first user's two rows remain.
        assertEquals(3, manager.readEvent(dataSource, SecurityEventType.EVENT_TYPE_KOPUK, null, null, null, null).size());
        assertEquals(2, manager.readEvent(dataSource, SecurityEventType.EVENT_TYPE_KOPUK, "anna", null, hourAgo, inAnHour).size());
        SecurityEventItem found = manager.readEvent(dataSource, SecurityEventType.EVENT_TYPE_KOPUK, "anna", "app", null, null).get(0);
        assertEquals("app", found.getReference_data());
        assertTrue(Math.abs(found.getEvent_date().getTime() - System.currentTimeMillis()) < 60000, "" + found.getEvent_date());
        // A window that starts an hour ahead, or one that ends an hour back, leaves out events
        // written just now; an empty type makes readEvent throw.
        assertEquals(0, manager.readEvent(dataSource, SecurityEventType.EVENT_TYPE_KOPUK, "anna", null, inAnHour, null).size());
        assertEquals(0, manager.readEvent(dataSource, SecurityEventType.EVENT_TYPE_KOPUK, null, null, null, hourAgo).size());
        assertThrows(Exception.class, () -> manager.readEvent(dataSource, "", null, null, null, null));
    }

    @Test
    void retentionJobDeletesEventsOlderThanRetentionTime() throws Exception {
        // Plain SQL lets event_date be backdated: one row two hours old, past the one-hour
        // retention, and one row one minute old, inside it.
        try (Connection objConn = dataSource.getConnection();
                PreparedStatement objInsert = objConn.prepareStatement(
                        "insert into eventi_sicurezza (nomeutente, tipo_evento_id, reference_data, event_date) values (?, 'KOUSR', 'old', ?)")) {
            objInsert.setString(1, "vecchio");
            objInsert.setTimestamp(2, new Timestamp(System.currentTimeMillis() - 2 * 3600000));
            objInsert.executeUpdate();
            objInsert.setString(1, "recente");
            objInsert.setTimestamp(2, new Timestamp(System.currentTimeMillis() - 60000));
            objInsert.executeUpdate();
        }

        // The job is registered in the scheduler's tables, and the scheduler runs until the job
        // has a completed run recorded.
        JdbcSchedulerTest.addJob(dataSource, "secretention", "Y", "fixed:1000", 0, null, JobSecurityEventRetention.class);
        JdbcScheduler scheduler = JdbcSchedulerTest.scheduler(conf, dataSource);
        scheduler.start();
        TestSupport.waitFor("retention job", () -> JdbcSchedulerTest.completed(dataSource, "secretention"));
        scheduler.stop();

        assertEquals(0, manager.readEvent(dataSource, SecurityEventType.EVENT_TYPE_KOUSER, "vecchio", null, null, null).size());
        assertEquals(1, manager.readEvent(dataSource, SecurityEventType.EVENT_TYPE_KOUSER, "recente", null, null, null).size());
    }
}
