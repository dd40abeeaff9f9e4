// Stand-in for sing-box's libbox (Go core, not served): the listener the platform tells about changes of the
// default interface.
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {
    void updateDefaultInterface(String interfaceName, int interfaceIndex, boolean isExpensive, boolean isConstrained);
}
