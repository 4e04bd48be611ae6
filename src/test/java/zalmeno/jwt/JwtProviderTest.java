/*
 * Checks JwtProvider signing and validation with two RSA key pairs. A token signed with one
 * private key validates, claims included, on a verifier that holds several public keys including
 * the signer's. An expired token, or one checked only against the other key, gives null.
 * Generating a token without a private key throws EWSException.
 */
package zalmeno.jwt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import org.junit.jupiter.api.Test;

import zalmeno.webservice.common.exception.EWSException;

class JwtProviderTest {

    /**
     * The expiry is relative to now: a positive value lies in the future, and -60000 means the
     * token expired a minute ago.
     */
    private static JwtInfo info(long expiresInMillis) {
        JwtInfo info = new JwtInfo();
        info.setIssuer("zalmeno-test");
        info.setRole("admin");
        info.setUsername("mario");
        info.setIssued(new Date());
        info.setExpiration(new Date(System.currentTimeMillis() + expiresInMillis));
        return info;
    }

    @Test
    void tokenValidatesOnlyAgainstTheSignersPublicKeyAndBeforeExpiry() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair signer = generator.generateKeyPair();
        KeyPair other = generator.generateKeyPair();

        JwtProvider issuer = new JwtProvider();
        issuer.setPrivKey(signer.getPrivate());
        JwtProvider verifier = new JwtProvider();
        // The non-matching key is added first, so validation must try more than the first key it
        // holds.
        verifier.addPubKey(other.getPublic());
        verifier.addPubKey(signer.getPublic());

        JwtInfo validated = verifier.validateToken(issuer.generateToken(info(60000)));
        assertEquals("zalmeno-test", validated.getIssuer());
        assertEquals("admin", validated.getRole());
        assertEquals("mario", validated.getUsername());

        // An expired token gives null, not an exception.
        assertNull(verifier.validateToken(issuer.generateToken(info(-60000))));
        JwtProvider otherVerifier = new JwtProvider();
        otherVerifier.addPubKey(other.getPublic());
        assertNull(otherVerifier.validateToken(issuer.generateToken(info(60000))));

        // A new provider has no private key set.
        assertThrows(EWSException.class, () -> new JwtProvider().generateToken(info(60000)));
    }
}
