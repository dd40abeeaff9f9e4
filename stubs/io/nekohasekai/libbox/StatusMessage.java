// Stand-in for sing-box's libbox (Go core, not served): one status sample of the core.
package io.nekohasekai.libbox;

/**
 * Unlike the real libbox class, this one lacks the current uplink and downlink rates and the
 * traffic-available flag.
 */
public final class StatusMessage {
    private final long uplinkTotal;
    private final long downlinkTotal;
    private final int connectionsIn;
    private final int connectionsOut;
    private final long memory;
    private final int goroutines;

    StatusMessage(long uplinkTotal, long downlinkTotal, int connectionsIn, int connectionsOut, long memory,
            int goroutines) {
        this.uplinkTotal = uplinkTotal;
        this.downlinkTotal = downlinkTotal;
        this.connectionsIn = connectionsIn;
        this.connectionsOut = connectionsOut;
        this.memory = memory;
        this.goroutines = goroutines;
    }

    public long getUplinkTotal() {
        return uplinkTotal;
    }

    public long getDownlinkTotal() {
        return downlinkTotal;
    }

    public int getConnectionsIn() {
        return connectionsIn;
    }

    public int getConnectionsOut() {
        return connectionsOut;
    }

    public long getMemory() {
        return memory;
    }

    public int getGoroutines() {
        return goroutines;
    }
}
