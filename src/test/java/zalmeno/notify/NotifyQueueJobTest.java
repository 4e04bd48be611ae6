/*
 * Runs NotifyQueueJob and NotifyQueueRetentionJob through JdbcScheduler, against an in-memory
 * database and a NotifyReceiverServer that records the requests posted to it. Four items are
 * queued: one with an object id, one without, an OTP activation notice for domain dom2, which has
 * admin parameters, and one back-dated two days. After both jobs complete, the first item must be
 * OK with a send time, and the one without an id KO with one retry. The old item must be gone, and
 * the OTP request must carry dom2's parameters with the password in clear.
 */
package zalmeno.notify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

import standin.NotifyReceiverServer;
import zalmeno.TestSupport;
import zalmeno.jobs.job.JdbcScheduler;
import zalmeno.jobs.job.JdbcSchedulerTest;
import zalmeno.notify.bean.NotifyParam;
import zalmeno.notify.bean.NotifyRequest;
import zalmeno.tomcatutils.WebAppConfig;

class NotifyQueueJobTest {

    /**
     * Queues the item through the storage engine, then takes the table's largest id as the new
     * item's id. This holds because the items are queued one at a time.
     */
    private static long enqueue(JDBCNotifyStorageEngine engine, DataSource dataSource, String url, String objectId,
            String objectType) throws Exception {
        NotifyQueueItem item = new NotifyQueueItem();
        item.setNotifyUrl(url);
        item.setObjectId(objectId);
        item.setObjectType(objectType);
        item.setNotifyType(objectType);
        engine.put(item);
        return ((Number) JdbcSchedulerTest.row(dataSource, "select max(id) as id from mob_notify_queue").get("id")).longValue();
    }

    @Test
    void queuedNotificationsArePostedWithDomainParametersAndRetained() throws Exception {
        NotifyReceiverServer receiver = new NotifyReceiverServer(0);
        // The receiver is stopped in finally, whatever the outcome.
        try {
            WebAppConfig conf = TestSupport.conf("notifyqueue");
            DataSource dataSource = TestSupport.database("notifyqueue");
            JDBCNotifyStorageEngine engine = new JDBCNotifyStorageEngine();
            engine.setDataSource(dataSource);
            engine.setDefaultLogger(WebAppConfig.getLogger("notifyqueue"));

            long accepted = enqueue(engine, dataSource, receiver.getUrl(), "device-1", NotifyTypeEnum.FROMMOBILE_TOSTAUTH.getNotifyType());
            // The null object id is the case expected to fail: KO, retry_count 1 and no send time.
            long refused = enqueue(engine, dataSource, receiver.getUrl(), null, NotifyTypeEnum.FROMMOBILE_TOSTAUTH.getNotifyType());
            long otp = enqueue(engine, dataSource, receiver.getUrl(), "mario@dom2", NotifyTypeEnum.OTPACTIVATIONNOTIFY.getNotifyType());
            long old = enqueue(engine, dataSource, receiver.getUrl(), "device-0", NotifyTypeEnum.FROMMOBILE_TOSTAUTH.getNotifyType());
            try (Connection objConn = dataSource.getConnection();
                    PreparedStatement objUpdate = objConn.prepareStatement("update mob_notify_queue set notify_insert_ts = ? where id = ?");
                    PreparedStatement objInsert = objConn.prepareStatement(
                            "insert into aid_def_domain_parameters_t (aid_domain_id, domain_key, value) values ('dom2', ?, ?)")) {
                // Back-dated two days so the retention job removes this item.
                objUpdate.setTimestamp(1, new Timestamp(System.currentTimeMillis() - 2 * 86400000L));
                objUpdate.setLong(2, old);
                objUpdate.executeUpdate();
                // The password is stored encrypted with conf.crypt, while the posted parameter
                // must hold the clear value, so the job decrypts it before sending.
                String[][] params = { { "DOMAIN_NOTIFY_ADMIN_USER", "admin" }, { "DOMAIN_NOTIFY_ADMIN_DOMAIN", "dom2" },
                        { "DOMAIN_NOTIFY_ADMIN_PWD", conf.crypt("s3greto") } };
                for (String[] param : params) {
                    objInsert.setString(1, param[0]);
                    objInsert.setString(2, param[1]);
                    objInsert.executeUpdate();
                }
            }

            // Both jobs are due at once: fixed:1000 and never completed.
            JdbcSchedulerTest.addJob(dataSource, "notifyqueue", "Y", "fixed:1000", 0, null, NotifyQueueJob.class);
            JdbcSchedulerTest.addJob(dataSource, "notifyretention", "Y", "fixed:1000", 0, null, NotifyQueueRetentionJob.class);
            JdbcScheduler scheduler = JdbcSchedulerTest.scheduler(conf, dataSource);
            scheduler.start();
            TestSupport.waitFor("notify jobs", () -> JdbcSchedulerTest.completed(dataSource, "notifyqueue")
                    && JdbcSchedulerTest.completed(dataSource, "notifyretention"));
            scheduler.stop();

            Map<String, Object> ok = JdbcSchedulerTest.row(dataSource, "select * from mob_notify_queue where id = ?", accepted);
            assertEquals("OK", ok.get("notify_status"));
            assertNotNull(ok.get("notify_send_ts"));
            // engine.get still returns the sent item, so sending keeps the row; only the
            // back-dated item is removed.
            assertEquals(receiver.getUrl(), engine.get(accepted).getNotifyUrl());
            Map<String, Object> ko = JdbcSchedulerTest.row(dataSource, "select * from mob_notify_queue where id = ?", refused);
            assertEquals("KO", ko.get("notify_status"));
            assertEquals(1, ko.get("retry_count"));
            assertNull(ko.get("notify_send_ts"));
            // An empty map means the row no longer exists.
            assertTrue(JdbcSchedulerTest.row(dataSource, "select * from mob_notify_queue where id = ?", old).isEmpty());

            // Picks the OTP request out of all the requests received, by its object id.
            NotifyRequest otpRequest = receiver.getReceived().stream().filter(r -> "mario@dom2".equals(r.getObjectId())).findFirst().get();
            Map<String, String> params = new HashMap<String, String>();
            for (NotifyParam param : otpRequest.getParams()) {
                params.put(param.getParamKey(), param.getParamValue());
            }
            assertEquals(Map.of("DOMAIN_NOTIFY_ADMIN_USER", "admin", "DOMAIN_NOTIFY_ADMIN_DOMAIN", "dom2",
                    "DOMAIN_NOTIFY_ADMIN_PWD", "s3greto"), params);
            assertEquals("OK", JdbcSchedulerTest.row(dataSource, "select * from mob_notify_queue where id = ?", otp).get("notify_status"));
        } finally {
            receiver.stop();
        }
    }
}
