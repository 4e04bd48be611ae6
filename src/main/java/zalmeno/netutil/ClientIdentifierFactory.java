/*
 * Builds a ClientIdentifier from an address string. Text that InetAddress can resolve becomes a
 * name-based identifier. Otherwise, text containing a slash is parsed as a CIDR subnet. Null or
 * other text gives null.
 */
package zalmeno.netutil;

import java.net.InetAddress;

import org.apache.commons.net.util.SubnetUtils;

public class ClientIdentifierFactory {

    public static ClientIdentifier createClientIdentifier(String ipAddress) {
        ClientIdentifier clientId = null;
        if (ipAddress != null) {
            try {
                // Resolvable addresses/host names are matched by name, otherwise try CIDR notation
                InetAddress.getByName(ipAddress);
                clientId = new ClientIdentifier(ipAddress);

            } catch (Exception ex) {
                if (ipAddress.contains("/")) {
                    SubnetUtils utils = new SubnetUtils(ipAddress);
                    // Inclusive count makes the network and broadcast addresses count as hosts in
                    // the range.
                    utils.setInclusiveHostCount(true);
                    clientId = new ClientIdentifier(utils.getInfo());
                }
            }
        }

        return clientId;
    }
}
