// Stand-in for sing-box's libbox (Go core, not served): the system proxy status a handler returns.
package io.nekohasekai.libbox;

public final class SystemProxyStatus {
    public SystemProxyStatus() {
    }
}
