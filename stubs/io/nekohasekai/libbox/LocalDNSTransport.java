// Stand-in for sing-box's libbox (Go core, not served): the platform's local DNS transport (type only; this
// project supplies none).
package io.nekohasekai.libbox;

public interface LocalDNSTransport {
}
