// Stand-in for sing-box's libbox (Go core, not served): one connection event (type 0 new, 1 update, 2 closed).
package io.nekohasekai.libbox;

public final class ConnectionEvent {
    private final int type;
    private final long uplinkDelta;
    private final long downlinkDelta;

    ConnectionEvent(int type, long uplinkDelta, long downlinkDelta) {
        this.type = type;
        this.uplinkDelta = uplinkDelta;
        this.downlinkDelta = downlinkDelta;
    }

    public int getType() {
        return type;
    }

    public long getUplinkDelta() {
        return uplinkDelta;
    }

    public long getDownlinkDelta() {
        return downlinkDelta;
    }
}
