/*
 * Pins the Base64 output of HashUtils.generateHash for the input "abc", for each hash type with
 * and without a salt. It also checks that an unknown type is refused.
 */
package zalmeno.file.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class HashUtilsTest {

    /**
     * A null salt is passed as null rather than as empty bytes, so both the unsalted and the
     * salted paths are exercised. The stream is rebuilt on every call because generateHash reads
     * it.
     */
    private static String hash(String salt, int type) throws Exception {
        return HashUtils.generateHash(new ByteArrayInputStream("abc".getBytes(StandardCharsets.UTF_8)),
                salt == null ? null : salt.getBytes(StandardCharsets.UTF_8), type);
    }

    @Test
    void knownDigestsPlainAndSalted() throws Exception {
        assertEquals("kAFQmDzST7DWlj99KOF/cg==", hash(null, HashUtils.HASH_TYPE_MD5));
        assertEquals("qZk+NkcGgWq6PiVxeFDCbJzQ2J0=", hash(null, HashUtils.HASH_TYPE_SHA1));
        assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=", hash(null, HashUtils.HASH_TYPE_SHA256));
        assertEquals("3a81oZNherrMQXNJriBBMRLm+k6JqX6iCp7u5ktV05ohkpkqJ0/BqDa6PCOj/uu9RU1EI2Q86A4qmslPpUyknw==",
                hash(null, HashUtils.HASH_TYPE_SHA512));
        // Salted values must differ from the unsalted ones for the same type and input.
        assertEquals("NoEJmRi+KMlbgeJ+flwuTGpt6lZtLRDn9JE567d5628=", hash("salt", HashUtils.HASH_TYPE_SHA256));
        assertEquals("V7731VUTOVOLGN4v3XKd71C3Y0EHqHk5UBWVdlYEFRT6HVsg0h2Szdz6RF/ait7aWiWGKR95d/GOMsDm1Eei3Q==",
                hash("salt", HashUtils.HASH_TYPE_SHA512));
        // 42 matches no HASH_TYPE constant, so generateHash throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> hash(null, 42));
    }
}
