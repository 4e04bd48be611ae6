/*
 * Checks WebAppConfig for applications created by TestSupport. It covers the defaults and
 * encrypted secrets written for a new application, saving and reloading, system properties
 * overriding the file, change listeners, secure properties, a store key given as a system
 * property, and text and JSON logging. fileOf reads the properties file from disk, so the checks
 * see what is stored.
 */
package zalmeno.tomcatutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import zalmeno.TestSupport;

class WebAppConfigTest {

    private static Properties fileOf(String app) throws Exception {
        Properties props = new Properties();
        try (var in = Files.newInputStream(TestSupport.home(app).resolve("webconf/" + app + ".properties"))) {
            props.load(in);
        }
        return props;
    }

    @Test
    void newApplicationGetsItsDefaultsWithSecretsEncrypted() throws Exception {
        WebAppConfig conf = TestSupport.conf("cfgdefaults");

        Properties file = fileOf("cfgdefaults");
        // Keys in the file carry the application name as prefix. The SMS password default is
        // stored encrypted but read clear through getSecureProperty, and a .sec store file is
        // created.
        assertEquals("3", file.getProperty("cfgdefaults.sendsms_retycount"));
        assertEquals("1", file.getProperty("cfgdefaults.appname_template_type"));
        assertNotEquals("SMS_PASSWORD_PLACEHOLDER", file.getProperty("cfgdefaults.sendsms_password"));
        assertEquals("SMS_PASSWORD_PLACEHOLDER", conf.getSecureProperty("sendsms_password"));
        assertTrue(Files.exists(TestSupport.home("cfgdefaults").resolve("webconf/store/cfgdefaults.sec")));
    }

    @Test
    void savedValueAndOutsideEditAreReadBackAfterReload() throws Exception {
        WebAppConfig conf = TestSupport.conf("cfgreload");
        conf.setProperty("saved", "uno");
        conf.save();
        // The outside edit is appended after save, so reload must keep the saved value and pick up
        // the edited one; a missing key returns the given default 7.
        Files.writeString(conf.getConfigFile().toPath(), "cfgreload.edited = due\n", java.nio.file.StandardOpenOption.APPEND);

        conf.reload();

        assertEquals("uno", conf.getProperty("saved"));
        assertEquals("due", conf.getProperty("edited"));
        assertEquals(7, conf.getPropertyInt("missing", 7));
    }

    @Test
    void javaArgumentWinsOverTheFile() throws Exception {
        WebAppConfig conf = TestSupport.conf("cfgenv", "mode", "file");
        // The app-prefixed system property wins while it is set; once it is cleared, the file
        // value comes back.
        System.setProperty("cfgenv.mode", "argument");
        try {
            assertEquals("argument", conf.getProperty("mode"));
        } finally {
            System.clearProperty("cfgenv.mode");
        }
        assertEquals("file", conf.getProperty("mode"));
    }

    @Test
    void listenerIsToldOfAChangedFile() throws Exception {
        WebAppConfig conf = TestSupport.conf("cfglistener");
        CountDownLatch changed = new CountDownLatch(1);
        // The listener counts down only once the configuration it receives shows the new flag, so
        // the await proves the file change was noticed.
        conf.registerUpdateListner(c -> {
            if ("nuovo".equals(c.getProperty("flag"))) {
                changed.countDown();
            }
        });
        Thread.sleep(1100);
        Files.writeString(conf.getConfigFile().toPath(), "cfglistener.flag=nuovo\n", java.nio.file.StandardOpenOption.APPEND);

        assertTrue(changed.await(10, TimeUnit.SECONDS));
        // Unregisters so the listener is not left on the configuration.
        conf.unregisterAllUpdateListner();
    }

    @Test
    void clearSecurePropertyIsReadClearAndEncryptedInTheFile() throws Exception {
        WebAppConfig conf = TestSupport.conf("cfgsecure", "db_pwd", "chiaro", "api_key", "k-123");

        // A secure value preset in clear is returned clear and stored encrypted, and reading it a
        // second time still gives the clear value.
        assertEquals("chiaro", conf.getSecureProperty("db_pwd"));
        String stored = fileOf("cfgsecure").getProperty("cfgsecure.db_pwd");
        assertNotEquals("chiaro", stored);
        assertEquals("chiaro", conf.decrypt(stored));
        assertEquals("chiaro", conf.getSecureProperty("db_pwd"));

        // initSecureProperties encrypts the listed keys in the named application's file with that
        // application's store.
        conf.initSecureProperties("cfgsecure", List.of("api_key"));
        String storedKey = fileOf("cfgsecure").getProperty("cfgsecure.api_key");
        assertNotEquals("k-123", storedKey);
        assertEquals("k-123", WebAppConfig.getStore("cfgsecure").Decrypt(storedKey));

        WebAppConfig other = TestSupport.conf("cfgsecother", "api_key", "k-456");
        // Called on conf for another application, it encrypts that application's value with the
        // other application's store and leaves conf's own api_key readable.
        conf.initSecureProperties("cfgsecother", List.of("api_key"));
        assertNotEquals("k-456", fileOf("cfgsecother").getProperty("cfgsecother.api_key"));
        assertEquals("k-456", other.getSecureProperty("api_key"));
        assertEquals("k-123", conf.getSecureProperty("api_key"));
    }

    @Test
    void storeKeyCanComeBase64EncodedFromAJavaArgument() throws Exception {
        // A random 32-byte key, Base64-encoded in cfgstore.config_store, becomes the store key.
        // Text encrypted by a store built from the same bytes decrypts, and no .sec file is
        // written.
        byte[] key = new byte[32];
        new java.security.SecureRandom().nextBytes(key);
        System.setProperty("cfgstore.config_store", java.util.Base64.getEncoder().encodeToString(key));
        WebAppConfig conf = TestSupport.conf("cfgstore");

        String encrypted = new secretstoreutils.ApplicationSecretStore(new java.io.ByteArrayInputStream(key)).Crypt("valore");
        assertEquals("valore", conf.decrypt(encrypted));
        assertFalse(Files.exists(TestSupport.home("cfgstore").resolve("webconf/store/cfgstore.sec")));
    }

    @Test
    void loggerWritesTheApplicationLogAsTextOrJson() throws Exception {
        TestSupport.conf("logtext");
        // The text line holds the level in brackets, the calling class and method, and the message
        // with {} replaced by 42.
        WebAppConfig.getLogger("logtext").info("riga di testo {}", 42);
        Path textLog = TestSupport.home("logtext").resolve("logs/logtext.log");
        String text = Files.readString(textLog);
        assertTrue(text.contains("[INFO] WebAppConfigTest.loggerWritesTheApplicationLogAsTextOrJson"), text);
        assertTrue(text.contains("riga di testo 42"), text);

        // With log_output_format JSON each line is a JSON object; the last one carries the message
        // and level fields.
        TestSupport.conf("logjson", "log_output_format", "JSON");
        WebAppConfig.getLogger("logjson").warn("riga json");
        List<String> lines = Files.readAllLines(TestSupport.home("logjson").resolve("logs/logjson.log"));
        JsonNode last = new ObjectMapper().readTree(lines.get(lines.size() - 1));
        assertEquals("riga json", last.get("message").asText());
        assertEquals("WARN", last.get("level").asText());
    }
}
