/*
 * Fixed, ordered lists of key names for four groups of statistics: traffic totals and rates,
 * connection counts and deltas, runtime memory and goroutines, and outbound descriptors.
 */
package app.diagnostics;

import java.util.List;

public abstract class StatsKeys
{

    /**
     * Holds eight traffic keys: byte totals, time since ready, recent and peak rates, the window
     * length and the sample count.
     */
    public static final List TRAFFIC_KEYS = kotlin.collections.CollectionsKt.listOf(new String[] {
        "uplink_total", "downlink_total", "bytes_since_ready", "ms_since_ready",
        "recent_bps", "peak_bps", "window_ms", "samples"
    });

    public static final List CONNECTION_KEYS = kotlin.collections.CollectionsKt.listOf(new String[] {
        "in", "out", "opened", "closed", "updated", "opens_per_sec", "uplink_delta", "downlink_delta"
    });

    public static final List RUNTIME_KEYS = kotlin.collections.CollectionsKt.listOf(new String[] {"memory", "goroutines"});

    public static final List OUTBOUND_KEYS = kotlin.collections.CollectionsKt.listOf(new String[] {"tag", "type", "selected", "selectable"});
}
