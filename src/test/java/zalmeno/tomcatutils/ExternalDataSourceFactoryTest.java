/*
 * Drives ExternalDataSourceFactory with the Reference a context.xml Resource would give it. It
 * checks that the factory returns a working pooled DataSource, registers it with WebAppConfig, and
 * writes the def_ values into the application configuration as jdbc_ keys with the password
 * encrypted.
 */
package zalmeno.tomcatutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;

import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import zalmeno.TestSupport;

class ExternalDataSourceFactoryTest {

    /** The Reference Tomcat builds from a Resource element of context.xml. */
    private static Reference reference(String app, String db, String url) {
        // Each def_ attribute is one StringRefAddr; def_url is left out when url is null, which
        // builds the failing case.
        Reference ref = new Reference(DataSource.class.getName(), ExternalDataSourceFactory.class.getName(), null);
        ref.add(new StringRefAddr("appname", app));
        ref.add(new StringRefAddr("dbname", db));
        if (url != null) {
            ref.add(new StringRefAddr("def_url", url));
        }
        ref.add(new StringRefAddr("def_drive", "org.h2.Driver"));
        ref.add(new StringRefAddr("def_user", "sa"));
        ref.add(new StringRefAddr("def_pwd", "dbsecret"));
        ref.add(new StringRefAddr("def_test", "select 1"));
        ref.add(new StringRefAddr("def_max_pool_size", "4"));
        return ref;
    }

    @Test
    void referenceWritesDefaultsAndGivesThePooledDataSource() throws Exception {
        // The unreturned-connection timeout is not in the Reference, so the 300 the pool reports
        // comes from this preset key.
        WebAppConfig conf = TestSupport.conf("dsapp", "maindb.jdbc_unreturned_connection_timeout", "300");

        // getObjectInstance takes reference, name, context and environment; only the reference is
        // needed here.
        DataSource dataSource = (DataSource) new ExternalDataSourceFactory().getObjectInstance(
                reference("dsapp", "maindb", "jdbc:h2:mem:dsapp;DB_CLOSE_DELAY=-1"), null, null, null);

        try (Connection objConn = dataSource.getConnection(); ResultSet objResult = objConn.createStatement().executeQuery("select 41 + 1")) {
            objResult.next();
            assertEquals(42, objResult.getInt(1));
        }
        assertSame(dataSource, WebAppConfig.getDataSource("dsapp", "maindb"));
        assertEquals(300, ((ComboPooledDataSource) dataSource).getUnreturnedConnectionTimeout());
        // def_url and def_max_pool_size land under maindb.jdbc_ keys, and a connection tester
        // class absent from the Reference is filled in with c3p0's default.
        assertEquals("jdbc:h2:mem:dsapp;DB_CLOSE_DELAY=-1", conf.getProperty("maindb.jdbc_url"));
        assertEquals("4", conf.getProperty("maindb.jdbc_max_pool_size"));
        assertEquals("com.mchange.v2.c3p0.impl.DefaultConnectionTester", conf.getProperty("maindb.jdbc_connection_tester_class_name"));
        // The file keeps the password encrypted, while getSecureProperty returns the clear value.
        assertNotEquals("dbsecret", conf.getProperty("maindb.jdbc_pwd"));
        assertEquals("dbsecret", conf.getSecureProperty("maindb.jdbc_pwd"));
    }

    @Test
    void referenceWithoutUrlFails() throws Exception {
        TestSupport.conf("dsnourl");
        assertThrows(IOException.class, () -> new ExternalDataSourceFactory().getObjectInstance(
                reference("dsnourl", "maindb2", null), null, null, null));
    }
}
