/*
 * Mutable holder for the local server and remote client address and port of a web-service call. It
 * is filled either field by field through setters or in one step from a servlet request. The
 * factory sets only the IP addresses and ports; the hostname fields stay null unless set
 * explicitly.
 */
package zalmeno.webservice.common;

import javax.servlet.http.HttpServletRequest;

/**
 * Classe di supporto allo scambio di informazioni riguardanti l'endpoint, sia lato client sia lato server
 */
public class EWSEndpointAddresses {

    /**
     * Hostname fields are never filled by buildEWSEndpointAddresses.
     */
    private String  wsLocalServerHostname;
    private String  wsLocalServerIpAddress;
    /**
     * Port fields hold 0 until a setter or the factory assigns them.
     */
    private int     wsLocalServerPort;
    private String  wsRemoteClientHostname;
    private String  wsRemoteClientIpAddress;
    private int     wsRemoteClientPort;

    public EWSEndpointAddresses() { }

    public String getWsLocalServerHostname() {
        return wsLocalServerHostname;
    }

    public void setWsLocalServerHostname(String wsLocalServerHostname) {
        this.wsLocalServerHostname = wsLocalServerHostname;
    }

    public String getWsLocalServerIpAddress() {
        return wsLocalServerIpAddress;
    }

    public void setWsLocalServerIpAddress(String wsLocalServerIpAddress) {
        this.wsLocalServerIpAddress = wsLocalServerIpAddress;
    }

    public int getWsLocalServerPort() {
        return wsLocalServerPort;
    }

    public void setWsLocalServerPort(int wsLocalServerPort) {
        this.wsLocalServerPort = wsLocalServerPort;
    }

    public String getWsRemoteClientHostname() {
        return wsRemoteClientHostname;
    }

    public void setWsRemoteClientHostname(String wsRemoteClientHostname) {
        this.wsRemoteClientHostname = wsRemoteClientHostname;
    }

    public String getWsRemoteClientIpAddress() {
        return wsRemoteClientIpAddress;
    }

    public void setWsRemoteClientIpAddress(String wsRemoteClientIpAddress) {
        this.wsRemoteClientIpAddress = wsRemoteClientIpAddress;
    }

    public int getWsRemoteClientPort() {
        return wsRemoteClientPort;
    }

    public void setWsRemoteClientPort(int wsRemoteClientPort) {
        this.wsRemoteClientPort = wsRemoteClientPort;
    }

    /**
     * req must be non-null, and so must the local and remote address strings it returns, since
     * trim is called on them.
     */
    public static EWSEndpointAddresses buildEWSEndpointAddresses(HttpServletRequest req){
    	EWSEndpointAddresses endpointAddresses = new EWSEndpointAddresses();

    	endpointAddresses.setWsLocalServerIpAddress(req.getLocalAddr().trim());
    	endpointAddresses.setWsLocalServerPort(req.getLocalPort());

    	endpointAddresses.setWsRemoteClientIpAddress(req.getRemoteAddr().trim());
    	endpointAddresses.setWsRemoteClientPort(req.getRemotePort());

        return endpointAddresses;
    }

}
