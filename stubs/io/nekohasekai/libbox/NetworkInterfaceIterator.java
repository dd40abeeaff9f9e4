// Stand-in for sing-box's libbox (Go core, not served): an iterator over network interfaces, implemented by
// the platform.
package io.nekohasekai.libbox;

public interface NetworkInterfaceIterator {
    boolean hasNext();

    NetworkInterface next();
}
