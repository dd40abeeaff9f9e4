// Stand-in for sing-box's libbox (Go core, not served): what the core asks of the platform; exactly the
// methods this project implements.
package io.nekohasekai.libbox;

public interface PlatformInterface {
    LocalDNSTransport localDNSTransport();

    boolean usePlatformAutoDetectInterfaceControl();

    void autoDetectInterfaceControl(int fd) throws Exception;

    int openTun(TunOptions options) throws Exception;

    boolean useProcFS();

    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort,
            String destinationAddress, int destinationPort) throws Exception;

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    NetworkInterfaceIterator getInterfaces() throws Exception;

    boolean underNetworkExtension();

    boolean includeAllNetworks();

    WIFIState readWIFIState();

    StringIterator systemCertificates();

    void clearDNSCache();

    void sendNotification(Notification notification) throws Exception;
}
