/*
 * Checks the three forms ClientIdentifierFactory accepts, a CIDR range, a single address and a
 * host name, against client addresses through verify_ip. It also checks that a null specification
 * gives null.
 */
package zalmeno.netutil;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ClientIdentifierTest {

    @Test
    void clientIsAllowedByRangeAddressOrHostName() {
        ClientIdentifier range = ClientIdentifierFactory.createClientIdentifier("192.168.10.0/24");
        assertTrue(range.verify_ip("192.168.10.200"));
        assertFalse(range.verify_ip("192.168.11.1"));

        ClientIdentifier address = ClientIdentifierFactory.createClientIdentifier("10.1.2.3");
        assertTrue(address.verify_ip("10.1.2.3"));
        assertFalse(address.verify_ip("10.1.2.4"));

        ClientIdentifier host = ClientIdentifierFactory.createClientIdentifier("localhost");
        assertTrue(host.verify_ip("127.0.0.1"));
        assertFalse(host.verify_ip("10.1.2.3"));

        assertNull(ClientIdentifierFactory.createClientIdentifier(null));
    }
}
