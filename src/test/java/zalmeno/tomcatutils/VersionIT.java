/*
 * Checks that Version.getVersion matches the expected.version system property passed to the run.
 */
package zalmeno.tomcatutils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class VersionIT {

    @Test
    void versionComesFromTheJarsMavenProperties() {
        assertEquals(System.getProperty("expected.version"), Version.getVersion());
    }
}
