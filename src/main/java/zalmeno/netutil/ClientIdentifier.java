/*
 * Decides whether an IP address string belongs to a client, matched either against a subnet range
 * or against a host name resolved through DNS; the constructor used determines which of the two is
 * set. It also carries an optional callback URL.
 */
package zalmeno.netutil;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.util.SubnetUtils;

public class ClientIdentifier implements Serializable {

    private static final long serialVersionUID = 1L;

    private SubnetUtils.SubnetInfo sub_net = null;
    private String host_name = null;
    private String cosigncallbackurl = null;

    public ClientIdentifier(SubnetUtils.SubnetInfo sub_net) {
        this.sub_net = sub_net;
    }

    public ClientIdentifier(String host_name) {
        this.host_name = host_name;
    }

    public boolean verify_ip(String ip) {
        boolean blnReturn = false;
        if (host_name == null) {
            blnReturn = sub_net.isInRange(ip);
        } else {
            try {
                // A literal match skips DNS entirely; otherwise each address the name resolves to
                // is compared as text, and a resolution failure is logged and yields false.
                if (!host_name.equals(ip)) {
                    for (InetAddress addr : InetAddress.getAllByName(host_name)) {
                        blnReturn = blnReturn || addr.getHostAddress().equals(ip);
                    }
                } else {
                    blnReturn = true;
                }
            } catch (UnknownHostException ex) {
                Logger.getLogger(ClientIdentifier.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        return blnReturn;
    }

    @Override
    public String toString() {
        // Host-name clients print with a "byname:" prefix, while subnet clients use the subnet's
        // own text form.
        if (host_name != null) {
            return "byname:" + host_name;
        } else {
            return sub_net.toString();
        }

    }

    public String getCosigncallbackurl() {
        return cosigncallbackurl;
    }

    public void setCosigncallbackurl(String cosigncallbackurl) {
        this.cosigncallbackurl = cosigncallbackurl;
    }
}
