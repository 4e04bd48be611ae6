/*
 * Runs the SMS queue job and the SMS retention job through the JDBC scheduler over rows inserted
 * straight into sms_queue, with local HTTP gateway servers answering sends and status queries.
 * Afterwards it checks each row's outcome and asks the gateways directly which external ids they
 * know. A second case calls the SMS manager's resend on one queued row and checks that the KO
 * answer is written back to that row.
 */
package zalmeno.smsutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import standin.SmsGatewayServer;
import zalmeno.TestSupport;
import zalmeno.jobs.job.JdbcScheduler;
import zalmeno.jobs.job.JdbcSchedulerTest;
import zalmeno.tomcatutils.WebAppConfig;

class SmsQueueJobTest {

    /**
     * Posts the JSON text and parses the reply body as JSON; the HTTP status is not checked.
     */
    private static JsonNode post(String url, String json) throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
                .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString());
        return new ObjectMapper().readTree(response.body());
    }

    /**
     * Inserts one queued SMS with fixed provider, sender, recipient and TEXT type and returns the
     * generated key. The key is requested by the column name id, so getGeneratedKeys yields that
     * column.
     */
    private static long enqueue(DataSource dataSource, String externalId, String status, String message, String domain,
            long insertTs) throws Exception {
        try (Connection objConn = dataSource.getConnection();
                PreparedStatement objInsert = objConn.prepareStatement("insert into sms_queue (sms_external_id, provider_name,"
                        + " sender, recipient, message, message_type, message_status, aid_domain_id, insert_ts) values (?,?,?,?,?,?,?,?,?)",
                        new String[] { "id" })) {
            objInsert.setString(1, externalId);
            objInsert.setString(2, "provider");
            objInsert.setString(3, "zalmeno");
            objInsert.setString(4, "+39333000111");
            objInsert.setString(5, message);
            objInsert.setString(6, "TEXT");
            objInsert.setString(7, status);
            objInsert.setString(8, domain);
            objInsert.setTimestamp(9, new Timestamp(insertTs));
            objInsert.executeUpdate();
            try (var keys = objInsert.getGeneratedKeys()) {
                keys.next();
                return keys.getLong(1);
            }
        }
    }

    @Test
    void queueIsResentPolledPerDomainAndRetained() throws Exception {
        SmsGatewayServer gateway = new SmsGatewayServer(0);
        SmsGatewayServer domainGateway = new SmsGatewayServer(0);
        try {
            // Only the main gateway is configured; the domain gateway is reached solely through
            // the SMS_URL domain parameter inserted below.
            WebAppConfig conf = TestSupport.conf("smsqueue", "sendsms_url", gateway.getUrl(), "sendsms_password", "smspwd");
            DataSource dataSource = TestSupport.database("smsqueue");
            // Queued message text is stored in the form produced by the application store's Crypt.
            String message = WebAppConfig.getStore("smsqueue").Crypt("Codice 1234");
            long now = System.currentTimeMillis();

            // Four rows: a KO row with no external id, an OK row whose id the main gateway already
            // issued, a KO row in domain dom1, and a KO row inserted 2 * 86400000 ms, two days,
            // back.
            long failed = enqueue(dataSource, null, "KO", message, null, now);
            // Sending once beforehand yields an identifier the gateway really knows, so the job's
            // status check on that row can succeed.
            String acceptedId = post(gateway.getUrl(), "{\"recipient\":\"+39333000111\",\"message\":\"x\"}")
                    .get("smsExternalIdentifier").asText();
            long sent = enqueue(dataSource, acceptedId, "OK", message, null, now);
            try (Connection objConn = dataSource.getConnection()) {
                objConn.createStatement().executeUpdate("insert into aid_def_domain_parameters_t (aid_domain_id, domain_key, value)"
                        + " values ('dom1', 'SMS_URL', '" + domainGateway.getUrl() + "')");
            }
            long failedInDomain = enqueue(dataSource, null, "KO", message, "dom1", now);
            long old = enqueue(dataSource, null, "KO", message, null, now - 2 * 86400000L);

            JdbcSchedulerTest.addJob(dataSource, "smsqueue", "Y", "fixed:1000", 0, null, SmsQueueJob.class);
            JdbcSchedulerTest.addJob(dataSource, "smsretention", "Y", "fixed:1000", 0, null, SmsQueueRetentionJob.class);
            JdbcScheduler scheduler = JdbcSchedulerTest.scheduler(conf, dataSource);
            scheduler.start();
            // Waits until both jobs have a completed run recorded before stopping the scheduler.
            TestSupport.waitFor("sms jobs", () -> JdbcSchedulerTest.completed(dataSource, "smsqueue")
                    && JdbcSchedulerTest.completed(dataSource, "smsretention"));
            scheduler.stop();

            // The KO row was sent again: it is now OK with retry_count 1 and a fresh external id,
            // which the main gateway confirms.
            Map<String, Object> resent = JdbcSchedulerTest.row(dataSource, "select * from sms_queue where id = ?", failed);
            assertEquals("OK", resent.get("message_status"));
            assertEquals(1, resent.get("retry_count"));
            String newId = (String) resent.get("sms_external_id");
            assertNotNull(newId);
            assertEquals("OK", post(gateway.getUrl(), "{\"smsExternalIdentifier\":\"" + newId + "\"}").get("result").asText());

            // The OK row was checked with the gateway: it is DELIVERED, has a delivery date and
            // its message text is cleared.
            Map<String, Object> delivered = JdbcSchedulerTest.row(dataSource, "select * from sms_queue where id = ?", sent);
            assertEquals("DELIVERED", delivered.get("message_status"));
            assertNotNull(delivered.get("delivery_date"));
            assertNull(delivered.get("message"));

            // The dom1 row went to the domain gateway, which knows its id, while the main gateway
            // answers KO for it.
            String domainId = (String) JdbcSchedulerTest.row(dataSource, "select * from sms_queue where id = ?", failedInDomain)
                    .get("sms_external_id");
            assertEquals("OK", post(domainGateway.getUrl(), "{\"smsExternalIdentifier\":\"" + domainId + "\"}").get("result").asText());
            assertEquals("KO", post(gateway.getUrl(), "{\"smsExternalIdentifier\":\"" + domainId + "\"}").get("result").asText());

            // Retention removed the two-day-old row but kept the KO row inserted at the start.
            assertTrue(JdbcSchedulerTest.row(dataSource, "select * from sms_queue where id = ?", old).isEmpty());
            assertFalse(JdbcSchedulerTest.row(dataSource, "select * from sms_queue where id = ?", failed).isEmpty());
        } finally {
            gateway.stop();
            domainGateway.stop();
        }
    }

    @Test
    void gatewayRefusalIsRecordedAsKoWithTheRetry() throws Exception {
        SmsGatewayServer gateway = new SmsGatewayServer(0);
        try {
            WebAppConfig conf = TestSupport.conf("smsrefused");
            DataSource dataSource = TestSupport.database("smsrefused");
            // A KO row with no message is resent by hand, using a request that holds only a URL
            // and a recipient, and the gateway answers KO.
            long id = enqueue(dataSource, null, "KO", null, null, System.currentTimeMillis());
            JDBCSmsStorageEngine engine = new JDBCSmsStorageEngine();
            engine.setDataSource(dataSource);
            // The storage engine must be on the manager before resend is called, so that the
            // result is written to this database.
            conf.getSmsManager().setStorageEngine(engine);

            it.arubapec.ca.sms.bean.SmsSendRequest request = new it.arubapec.ca.sms.bean.SmsSendRequest();
            request.setUrl(gateway.getUrl());
            request.setRecipient("+39333000111");
            String result = conf.getSmsManager().resend(request, "provider", 2, 3, id, null).getResult();

            assertEquals("KO", result);
            Map<String, Object> item = JdbcSchedulerTest.row(dataSource, "select * from sms_queue where id = ?", id);
            assertEquals("KO", item.get("message_status"));
            // retry_count takes the 2 passed to resend, and update_ts is set even though the send
            // failed.
            assertEquals(2, item.get("retry_count"));
            assertNotNull(item.get("update_ts"));
        } finally {
            gateway.stop();
        }
    }
}
