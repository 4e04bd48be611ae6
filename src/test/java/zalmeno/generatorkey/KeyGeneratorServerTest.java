/*
 * Starts a KeyGeneratorServer and checks that genKeyPair returns RSA key pairs whose modulus has
 * exactly the requested bit length, for both 2048 and 1024.
 */
package zalmeno.generatorkey;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.security.interfaces.RSAPublicKey;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

class KeyGeneratorServerTest {

    @Test
    void pooledAndOnDemandKeyPairsHaveTheAskedSize() throws Exception {
        KeyGeneratorServer server = new KeyGeneratorServer(null, LoggerFactory.getLogger(KeyGeneratorServerTest.class), 2, 1);
        server.start();
        try {
            assertEquals(2048, ((RSAPublicKey) server.genKeyPair(2048).getPublic()).getModulus().bitLength());
            assertEquals(1024, ((RSAPublicKey) server.genKeyPair(1024).getPublic()).getModulus().bitLength());
        } finally {
            server.shutdown();
        }
    }
}
