// Stand-in for sing-box's libbox (Go core, not served): the Wi-Fi state a platform may return (type only).
package io.nekohasekai.libbox;

public final class WIFIState {
    WIFIState() {
    }
}
