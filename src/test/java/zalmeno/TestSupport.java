/*
 * Builds the environment an application test needs. conf writes a properties file into a fresh
 * temporary home, sets the app's user-home system property to that home, and loads the
 * WebAppConfig. database creates a named in-memory H2 database and runs the schema script on it.
 * waitFor polls a condition so tests can wait for work done on other threads. home reads the
 * system property user.home.<app> and returns it as a path.
 */
package zalmeno;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.function.BooleanSupplier;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.RunScript;

import zalmeno.tomcatutils.WebAppConfig;

/**
 * An application as a caller sets it up: its home with webconf/<app>.properties, and an H2 database with the schema.
 */
public class TestSupport {

    public static Path home(String app) {
        return Path.of(System.getProperty("user.home." + app));
    }

    /** Writes the application's properties (names without the app prefix) and loads its configuration. */
    public static WebAppConfig conf(String app, String... nameValues) throws Exception {
        // Each call makes a new temporary directory, so every test gets its own configuration.
        // log_dir is always written first and points inside that home.
        Path home = Files.createTempDirectory(app);
        Path webconf = Files.createDirectories(home.resolve(WebAppConfig.CONFIG_FILE_DIR));
        StringBuilder props = new StringBuilder(app + ".log_dir=" + home.resolve("logs") + "\n");
        // nameValues is read in pairs, name then value: ("a", "1") writes <app>.a=1. An odd count
        // makes nameValues[i + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < nameValues.length; i += 2) {
            props.append(app).append('.').append(nameValues[i]).append('=').append(nameValues[i + 1]).append('\n');
        }
        Files.writeString(webconf.resolve(app + WebAppConfig.CONFIG_FILE_EXT), props);
        // The property is set before getConf is called, so the configuration is loaded for the
        // home created above.
        System.setProperty(WebAppConfig.composeUserHomeKey(app), home.toString());
        return WebAppConfig.getConf(app);
    }

    public static DataSource database(String name) throws Exception {
        JdbcDataSource dataSource = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database after its last connection closes, so the
        // schema survives the try below and later connections share the data. MODE=MySQL and
        // NON_KEYWORDS=VALUE accept MySQL syntax and a column named value.
        dataSource.setURL("jdbc:h2:mem:" + name + ";MODE=MySQL;NON_KEYWORDS=VALUE;DB_CLOSE_DELAY=-1");
        try (Connection objConn = dataSource.getConnection();
                InputStreamReader schema = new InputStreamReader(
                        TestSupport.class.getResourceAsStream("/zalmeno/schema.sql"), StandardCharsets.UTF_8)) {
            RunScript.execute(objConn, schema);
        }
        return dataSource;
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Waits at most 20 seconds and checks the condition every 100 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        // The condition is evaluated once more after the loop, so a condition that turns true at
        // the deadline still passes. Otherwise the assertion fails and names what was awaited.
        assertTrue(condition.getAsBoolean(), "timed out waiting for " + what);
    }
}
