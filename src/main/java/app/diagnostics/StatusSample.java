/*
 * Holds one immutable snapshot taken at time atMs: cumulative uplink and downlink totals, inbound
 * and outbound connection counts, memory, goroutine count and opens. Equality, hashing and text
 * cover all eight fields, and totalTraffic derives the combined traffic from the two totals.
 */
package app.diagnostics;

/** Снимок статуса: трафик, соединения, память и горутины. */
public final class StatusSample {
    public final long atMs;
    public final long uplinkTotal;
    public final long downlinkTotal;
    public final int connectionsIn;
    public final int connectionsOut;
    public final long memory;
    public final int goroutines;
    public final long opens;

    public final long totalTraffic() {
        // Adds the two cumulative counters, e.g. uplink 1200 and downlink 800 give 2000; the long
        // sum wraps around if the totals together exceed Long.MAX_VALUE.
        return uplinkTotal + downlinkTotal;
    }

    public StatusSample(long atMs, long uplinkTotal, long downlinkTotal,
                        int connectionsIn, int connectionsOut, long memory,
                        int goroutines, long opens) {
        this.atMs = atMs;
        this.uplinkTotal = uplinkTotal;
        this.downlinkTotal = downlinkTotal;
        this.connectionsIn = connectionsIn;
        this.connectionsOut = connectionsOut;
        this.memory = memory;
        this.goroutines = goroutines;
        this.opens = opens;
    }

    @Override
    public final boolean equals(Object o) {
        // All fields are primitives, so each is compared with == and no null handling is needed.
        if (this == o) return true;
        if (!(o instanceof StatusSample)) return false;
        StatusSample other = (StatusSample) o;
        if (atMs != other.atMs) return false;
        if (uplinkTotal != other.uplinkTotal) return false;
        if (downlinkTotal != other.downlinkTotal) return false;
        if (connectionsIn != other.connectionsIn) return false;
        if (connectionsOut != other.connectionsOut) return false;
        if (memory != other.memory) return false;
        if (goroutines != other.goroutines) return false;
        return opens == other.opens;
    }

    @Override
    public final int hashCode() {
        // Long.hashCode folds the high 32 bits into the low ones (value ^ value >>> 32), so a
        // value below 2^32 such as 5000 hashes to itself; each field is then mixed in with the
        // usual multiply by 31.
        int result = Long.hashCode(atMs);
        result = result * 31 + Long.hashCode(uplinkTotal);
        result = result * 31 + Long.hashCode(downlinkTotal);
        result = result * 31 + Integer.hashCode(connectionsIn);
        result = result * 31 + Integer.hashCode(connectionsOut);
        result = result * 31 + Long.hashCode(memory);
        result = result * 31 + Integer.hashCode(goroutines);
        return result * 31 + Long.hashCode(opens);
    }

    @Override
    public final String toString() {
        // Prints all eight fields in declaration order, e.g. StatusSample(atMs=1000,
        // uplinkTotal=1200, downlinkTotal=800, ...).
        return "StatusSample(atMs=" + atMs + ", uplinkTotal=" + uplinkTotal + ", downlinkTotal=" + downlinkTotal
                + ", connectionsIn=" + connectionsIn + ", connectionsOut=" + connectionsOut + ", memory=" + memory
                + ", goroutines=" + goroutines + ", opens=" + opens + ")";
    }
}
