/*
 * Accumulates connection counters and periodic status samples from the core and turns them into a
 * nested diagnostics map. recordConnectionEvent and addSample update the counters and a bounded
 * sample queue under lock. snapshot takes the same lock and calls the rate helpers and state().
 * Readiness is marked by readyAtMs together with byte and opened baselines. state() classifies
 * user traffic against those baselines after a 20 s grace period.
 */
package app.diagnostics;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.ArrayDeque;
import kotlin.enums.EnumEntries;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import timing.ElapsedClock;

public final class TrafficMetrics {

    /**
     * Supplies the current time in milliseconds for sample stamps and readiness age. All window
     * arithmetic uses this same clock.
     */
    public final Function0 clock;
    /**
     * Count per LogLevel. Levels never counted appear as 0 in snapshot.
     */
    public final HashMap logCounts;
    /**
     * Guards counters, samples and subscriptionError for the writers and for snapshot.
     */
    public final Object lock;
    /**
     * StatusSample queue in arrival order, oldest first, capped at 120 entries by addSample.
     */
    public final ArrayDeque samples;

    /**
     * Clock time at which readiness was marked. Null means state() reports NOT_READY and
     * ms_since_ready is null.
     */
    public Long readyAtMs;
    /**
     * Total traffic at readiness. Only bytes above it count as observed user traffic or as
     * bytes_since_ready.
     */
    public long bytesBaseline;
    /**
     * openedCount at readiness. state() compares against it to tell whether new connections were
     * opened since.
     */
    public long openedBaseline;

    public long openedCount;
    public long closedCount;
    public long updatedCount;
    public long uplinkDelta;
    public long downlinkDelta;
    /**
     * Holds the last channel:direction text from setChannelKey, reported under subscription_error.
     */
    public String subscriptionError;

    /**
     * Must be an Iterable of CoreOutboundGroup. snapshot casts it and converts each group to a
     * map.
     */
    public Object outboundGroups;

    /**
     * Bytes per second between two samples: the traffic difference times 1000, divided by the
     * elapsed milliseconds. It is null when time did not advance or the total shrank. Example:
     * 5000 bytes over 2000 ms gives 2500.
     */
    public static Long throughputBps(StatusSample s1, StatusSample s2) {
        long timestampMs = s2.atMs - s1.atMs;
        if (timestampMs > 0) {
            long totalBytes = s2.totalTraffic() - s1.totalTraffic();
            // Multiplying before dividing keeps integer precision. 1500 bytes over 400 ms gives
            // 3750, where dividing first would give 3000.
            return totalBytes >= 0 ? Long.valueOf((totalBytes * 1000) / timestampMs) : null;
        }
        return null;
    }

    public TrafficMetrics() {
        this.clock = new ElapsedClock(4);
        this.lock = new Object();
        this.samples = new ArrayDeque();
        this.logCounts = new HashMap();
        this.outboundGroups = CollectionsKt.emptyList();
    }

    /**
     * Event 0 counts an open, 1 an update and 2 a close. Other codes change no counter, but their
     * byte deltas are still added.
     */
    public final void recordConnectionEvent(int event, long uplinkDeltaBytes, long downlinkDeltaBytes) {
        synchronized (this.lock) {
            switch (event) {
                case 0:
                    this.openedCount += 1;
                    break;
                case 1:
                    this.updatedCount += 1;
                    break;
                case 2:
                    this.closedCount += 1;
                    break;
            }
            this.uplinkDelta += uplinkDeltaBytes;
            this.downlinkDelta += downlinkDeltaBytes;
        }
    }

    public final void addSample(long uplinkTotal, long downlinkTotal, int inConnections, int outConnections, long memoryBytes, int goroutines) {
        synchronized (this.lock) {
            // Each sample also records openedCount at that moment, so opensPerSec can difference
            // it across the window.
            this.samples.addLast(new StatusSample(
                    ((Number) this.clock.invoke()).longValue(),
                    uplinkTotal,
                    downlinkTotal,
                    inConnections,
                    outConnections,
                    memoryBytes,
                    goroutines,
                    this.openedCount));
            // keep at most 120 samples
            while (true) {
                ArrayDeque queue = this.samples;
                // Removal is from the front, so the newest 120 samples survive. The return also
                // leaves the synchronized block.
                if (queue.size() <= 120) {
                    return;
                } else {
                    queue.removeFirst();
                }
            }
        }
    }

    /**
     * Stores the lower-cased enum names joined by a colon. For example, constants FOO and BAR give
     * "foo:bar".
     */
    public final void setChannelKey(ReportKind channel, SessionPhase direction) {
        Intrinsics.checkNotNullParameter(channel, "channel");
        synchronized (this.lock) {
            String channelName = channel.name().toLowerCase(Locale.ROOT);
            String directionName = direction.name().toLowerCase(Locale.ROOT);
            this.subscriptionError = channelName + ":" + directionName;
        }
    }

    /**
     * Connection opens per second over the last 10 s. It compares the recorded openedCount of the
     * newest sample with that of the oldest sample inside the window. Example: newest at 9000 ms
     * with 80 opens and oldest in-window at 1000 ms with 40 gives 40*1000/8000 = 5.0. It is null
     * with no samples.
     */
    public final Double opensPerSec() {
        ArrayDeque samplesQueue = this.samples;
        StatusSample sample = (StatusSample) samplesQueue.lastOrNull();
        if (sample != null) {
            long timestampMs = sample.atMs;
            long cutoff = timestampMs - 10000L;
            // oldest sample still inside the 10 s window
            Iterator it = samplesQueue.iterator();
            Object next;
            while (true) {
                if (!it.hasNext()) {
                    next = null;
                    break;
                }
                next = it.next();
                if (((StatusSample) next).atMs >= cutoff) {
                    break;
                }
            }
            StatusSample oldest = (StatusSample) next;
            if (oldest == null) {
                return null;
            }
            long spanMs = timestampMs - oldest.atMs;
            // A window holding only the newest sample has zero span and gives null instead of
            // dividing by zero.
            if (spanMs <= 0) {
                return null;
            }
            return Double.valueOf(((sample.opens - oldest.opens) * 1000.0) / spanMs);
        }
        return null;
    }

    /**
     * Highest throughput between any two consecutive samples across the whole queue, not just the
     * 10 s window. Pairs whose rate is null are skipped. Fewer than two samples give null.
     */
    public final Long peakBps() {
        Iterator it = this.samples.iterator();
        Iterable windowedWithoutPartial;
        if (!it.hasNext()) {
            windowedWithoutPartial = CollectionsKt.emptyList();
        } else {
            // rate between each pair of neighbouring samples
            ArrayList rates = new ArrayList();
            Object next = it.next();
            while (it.hasNext()) {
                Object following = it.next();
                rates.add(throughputBps((StatusSample) next, (StatusSample) following));
                next = following;
            }
            windowedWithoutPartial = rates;
        }
        ArrayList knownRates = new ArrayList();
        for (Object rate : windowedWithoutPartial) {
            if (rate != null) {
                knownRates.add(rate);
            }
        }
        return (Long) CollectionsKt.maxOrNull((Iterable<Long>) knownRates);
    }

    /**
     * Throughput from the oldest sample inside the 10 s window to the newest one. With only one
     * sample in the window, the span is zero and throughputBps returns null.
     */
    public final Long recentBps() {
        ArrayDeque samplesQueue = this.samples;
        StatusSample sample = (StatusSample) samplesQueue.lastOrNull();
        if (sample != null) {
            long cutoff = sample.atMs - 10000L;
            Iterator it = samplesQueue.iterator();
            Object next;
            while (true) {
                if (!it.hasNext()) {
                    next = null;
                    break;
                }
                next = it.next();
                if (((StatusSample) next).atMs >= cutoff) {
                    break;
                }
            }
            StatusSample oldest = (StatusSample) next;
            if (oldest == null) {
                return null;
            }
            return throughputBps(oldest, sample);
        }
        return null;
    }

    /**
     * Builds the full diagnostics map under lock. Missing samples are reported as zeros.
     * ms_since_ready stays null until readiness is marked.
     */
    public final Map snapshot() {
        Map snapshotMap;
        synchronized (this.lock) {
            StatusSample sample = (StatusSample) this.samples.lastOrNull();
            String userTraffic = state().name().toLowerCase(Locale.ROOT);
            Map stagesMap = MapsKt.mapOf(new Pair("user_traffic", userTraffic));
            Pair stagesEntry = new Pair("stages", stagesMap);
            Pair uplinkTotalEntry = new Pair("uplink_total", sample != null ? sample.uplinkTotal : 0L);
            Pair downlinkTotalEntry = new Pair("downlink_total", sample != null ? sample.downlinkTotal : 0L);
            // Clamped so that a total below the baseline, for example baseline 1000 and total 800,
            // reports 0 instead of -200.
            long bytesSinceReady = (sample != null ? sample.totalTraffic() : 0L) - this.bytesBaseline;
            if (bytesSinceReady < 0) {
                bytesSinceReady = 0;
            }
            Pair bytesSinceReadyEntry = new Pair("bytes_since_ready", Long.valueOf(bytesSinceReady));
            Long readyAt = this.readyAtMs;
            Long msSinceReady = readyAt != null ? Long.valueOf(((Number) this.clock.invoke()).longValue() - readyAt.longValue()) : null;
            Pair msSinceReadyEntry = new Pair("ms_since_ready", msSinceReady);
            Pair recentBpsEntry = new Pair("recent_bps", recentBps());
            Pair peakBpsEntry = new Pair("peak_bps", peakBps());
            Pair windowMsEntry = new Pair("window_ms", 10000L);
            Pair samplesEntry = new Pair("samples", Integer.valueOf(this.samples.size()));
            Pair[] trafficPairs = {uplinkTotalEntry, downlinkTotalEntry, bytesSinceReadyEntry, msSinceReadyEntry, recentBpsEntry, peakBpsEntry, windowMsEntry, samplesEntry};
            Map trafficMap = MapsKt.mapOf(trafficPairs);
            Pair trafficEntry = new Pair("traffic", trafficMap);
            Pair inEntry = new Pair("in", sample != null ? Integer.valueOf(sample.connectionsIn) : 0);
            Pair outEntry = new Pair("out", sample != null ? Integer.valueOf(sample.connectionsOut) : 0);
            Pair[] connectionPairs = {inEntry, outEntry, new Pair("opened", Long.valueOf(this.openedCount)), new Pair("closed", Long.valueOf(this.closedCount)), new Pair("updated", Long.valueOf(this.updatedCount)), new Pair("opens_per_sec", opensPerSec()), new Pair("uplink_delta", Long.valueOf(this.uplinkDelta)), new Pair("downlink_delta", Long.valueOf(this.downlinkDelta))};
            Map connectionsMap = MapsKt.mapOf(connectionPairs);
            Pair connectionsEntry = new Pair("connections", connectionsMap);
            // Every LogLevel gets an entry, even with no recorded count, so the logs map has the
            // same keys on every call.
            EnumEntries levels = LogLevel.ENTRIES;
            int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(levels, 10));
            // The capacity has a floor of 16. Entries follow the enum declaration order.
            if (capacity < 16) {
                capacity = 16;
            }
            LinkedHashMap logsMap = new LinkedHashMap(capacity);
            Iterator levelIterator = levels.iterator();
            while (levelIterator.hasNext()) {
                LogLevel logLevel = (LogLevel) levelIterator.next();
                String levelName = logLevel.name().toLowerCase(Locale.ROOT);
                Long count = (Long) this.logCounts.get(logLevel);
                logsMap.put(levelName, Long.valueOf(count != null ? count.longValue() : 0L));
            }
            Pair logsEntry = new Pair("logs", logsMap);
            Pair memoryEntry = new Pair("memory", sample != null ? Long.valueOf(sample.memory) : 0L);
            Pair[] runtimePairs = {memoryEntry, new Pair("goroutines", sample != null ? Integer.valueOf(sample.goroutines) : 0)};
            Map runtimeMap = MapsKt.mapOf(runtimePairs);
            Pair runtimeEntry = new Pair("runtime", runtimeMap);
            Iterable<CoreOutboundGroup> groups = (Iterable) this.outboundGroups;
            ArrayList groupMaps = new ArrayList(CollectionsKt.collectionSizeOrDefault(groups, 10));
            for (CoreOutboundGroup group : groups) {
                Pair[] groupPairs = {new Pair("tag", group.tag), new Pair("type", group.type), new Pair("selected", group.selected), new Pair("selectable", Boolean.valueOf(group.selectable))};
                groupMaps.add(MapsKt.mapOf(groupPairs));
            }
            // Top-level key order is stages, traffic, connections, logs, runtime, groups,
            // subscription_error.
            Pair[] snapshotPairs = {stagesEntry, trafficEntry, connectionsEntry, logsEntry, runtimeEntry, new Pair("groups", groupMaps), new Pair("subscription_error", this.subscriptionError)};
            snapshotMap = MapsKt.mapOf(snapshotPairs);
        }
        return snapshotMap;
    }

    /**
     * Classifies user traffic. Before readiness it is NOT_READY. It is OBSERVED once the newest
     * total exceeds the baseline, and MEASURING with no sample or within 20 s of readiness. Past
     * 20 s without traffic, it is NONE if new connections opened or any queued sample had open
     * connections, else NO_DEMAND. Example: ready at 0, now 25000 ms, totals and openedCount at
     * baseline, all samples with 0 in and 0 out gives NO_DEMAND.
     */
    public final MeasureState state() {
        Long readyAt = this.readyAtMs;
        if (readyAt == null) {
            return MeasureState.NOT_READY;
        }
        long readyMs = readyAt.longValue();
        ArrayDeque samplesQueue = this.samples;
        StatusSample sample = (StatusSample) samplesQueue.lastOrNull();
        MeasureState measureState = MeasureState.MEASURING;
        if (sample == null) {
            return measureState;
        }
        if (sample.totalTraffic() > this.bytesBaseline) {
            return MeasureState.OBSERVED;
        }
        if (((Number) this.clock.invoke()).longValue() - readyMs < 20000) {
            return measureState;
        }
        if (this.openedCount <= this.openedBaseline) {
            if (samplesQueue.isEmpty()) {
                return MeasureState.NO_DEMAND;
            }
            Iterator it = samplesQueue.iterator();
            while (true) {
                if (!it.hasNext()) {
                    return MeasureState.NO_DEMAND;
                }
                StatusSample earlier = (StatusSample) it.next();
                // Any queued sample with open connections counts as demand that produced no
                // traffic growth, reported as NONE.
                if (earlier.connectionsIn + earlier.connectionsOut > 0) {
                    return MeasureState.NONE;
                }
            }
        }
        return MeasureState.NONE;
    }
}
