// Stand-in for sing-box's libbox (Go core, not served): the hooks the command server calls on its owner.
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    void serviceStop() throws Exception;

    void serviceReload() throws Exception;

    SystemProxyStatus getSystemProxyStatus() throws Exception;

    void setSystemProxyEnabled(boolean isEnabled) throws Exception;

    void writeDebugMessage(String message);
}
