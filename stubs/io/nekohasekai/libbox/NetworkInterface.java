// Stand-in for sing-box's libbox (Go core, not served): a network interface, as the platform reports it.
package io.nekohasekai.libbox;

/**
 * Its setters only record values, and no core here reads them, unlike the real libbox.
 */
public final class NetworkInterface {
    String name;
    int index;
    int mtu;
    int type;
    StringIterator dnsServer;
    StringIterator addresses;
    int flags;
    boolean metered;

    public NetworkInterface() {
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setMTU(int mtu) {
        this.mtu = mtu;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setDNSServer(StringIterator dnsServer) {
        this.dnsServer = dnsServer;
    }

    public void setAddresses(StringIterator addresses) {
        this.addresses = addresses;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setMetered(boolean metered) {
        this.metered = metered;
    }
}
