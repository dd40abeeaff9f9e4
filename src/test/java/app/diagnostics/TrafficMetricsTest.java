/*
 * Tests TrafficMetrics two ways. Through a connected tunnel, coreMetrics answers null before
 * connect and later a nested map of stages, traffic, runtime, logs and groups. Used directly, it
 * takes samples and connection events fed in by hand. Time moves by idling the Robolectric main
 * looper, which SystemClock.elapsedRealtime follows, so rates, windows and the 20-second state
 * threshold come out exact.
 */
package app.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import com.caltarix.app.Host;
import com.caltarix.app.ShadowVpnServiceBuilder;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class TrafficMetricsTest {
    /**
     * Adds a selector group tagged with a host name, so the groups entry and its redaction in the
     * report can be checked.
     */
    static final String CONFIG = "{\"inbounds\":[{\"type\":\"tun\",\"address\":[\"172.19.0.1/30\"]}],"
            + "\"outbounds\":[{\"type\":\"selector\",\"tag\":\"exit.example.com\",\"outbounds\":[\"direct\"]},"
            + "{\"type\":\"direct\",\"tag\":\"direct\"}]}";

    static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Reads one key of a nested group in the metrics map.
     */
    static Object at(Map<?, ?> map, String group, String key) {
        return ((Map<?, ?>) map.get(group)).get(key);
    }

    @Test
    public void coreMetricsNullUntilTunnelThenFedBySubscriptions() {
        Host host = new Host(line -> { });
        assertEquals("success null", host.call("coreMetrics", Map.of()).text);
        host.call("connect", Map.of("config", CONFIG, "sessionId", "s1"));
        Map<?, ?> m = null;
        // Polls up to 200 times 100 ms, about 20 s, until the traffic group has ms_since_ready and
        // at least one sample.
        for (int i = 0; i < 200 && (m == null || at(m, "traffic", "ms_since_ready") == null
                || (Integer) at(m, "traffic", "samples") == 0); i++) {
            host.waitMs(100);
            m = (Map<?, ?>) host.call("coreMetrics", Map.of()).value;
        }
        assertEquals("measuring", at(m, "stages", "user_traffic"));
        assertTrue((Long) at(m, "runtime", "memory") > 0);
        assertEquals(3L, at(m, "logs", "info"));
        assertEquals(List.of(Map.of("tag", "exit.example.com", "type", "selector", "selected", "direct",
                "selectable", true)), m.get("groups"));
        assertNull(m.get("subscription_error"));
        // The report carries the metrics while connected, their values redacted.
        Map<?, ?> draft = (Map<?, ?>) ReportTest.call(host, "report", Map.of("sessionId", "s1")).get("draft");
        Map<?, ?> group = (Map<?, ?>) ((List<?>) ((Map<?, ?>) draft.get("metrics")).get("groups")).get(0);
        assertEquals("<хост>", group.get("tag"));
        // Stops the tunnel and waits so the service has gone down before the next test.
        host.call("disconnect", Map.of());
        host.waitMs(300);
    }

    @Test
    public void throughputOverPairsAndTenSecondWindow() {
        TrafficMetrics m = new TrafficMetrics();
        assertNull(m.peakBps());
        // One sample makes no pair, so there is no rate yet.
        m.addSample(0, 0, 0, 0, 0, 0);
        assertNull(m.recentBps());
        advance(2000);
        // 3000 + 2000 = 5000 bytes over 2000 ms gives 2500 bytes per second.
        m.addSample(3000, 2000, 0, 0, 0, 0);
        assertEquals(Long.valueOf(2500), m.recentBps());
        advance(1000);
        // Totals fell (a counter reset): that pair gives no rate.
        m.addSample(1000, 1000, 0, 0, 0, 0);
        // The reset pair adds no rate, so the peak stays at 2500.
        assertEquals(Long.valueOf(2500), m.peakBps());
        advance(9000);
        m.addSample(4000, 4000, 0, 0, 0, 0);
        // The first sample left the window: 8000 - 5000 bytes over 10 s.
        assertEquals(Long.valueOf(300), m.recentBps());
        assertEquals(Long.valueOf(2500), m.peakBps());
        // The list keeps at most 120 samples, dropping the oldest.
        for (int i = 0; i < 130; i++) {
            m.addSample(0, 0, 0, 0, 0, 0);
        }
        assertEquals(120, m.samples.size());
    }

    @Test
    public void trafficStateAndConnectionCounters() {
        TrafficMetrics m = new TrafficMetrics();
        assertEquals(MeasureState.NOT_READY, m.state());
        // Marking ready starts the measuring window.
        m.readyAtMs = SystemClock.elapsedRealtime();
        assertEquals(MeasureState.MEASURING, m.state());
        m.addSample(0, 0, 0, 0, 0, 0);
        // Ready, with a sample but no opens and no bytes: still measuring at 19 999 ms, NO_DEMAND
        // from 20 000 ms.
        advance(19_999);
        assertEquals(MeasureState.MEASURING, m.state());
        advance(1);
        assertEquals(MeasureState.NO_DEMAND, m.state());
        m.addSample(0, 0, 0, 0, 0, 0);
        // Kinds 0, 1 and 2 count as opened, closed and updated, while kind 7 adds to none of
        // these, yet its byte deltas still count: uplink 10 + 1 + 100 = 111, downlink 20 + 2 = 22.
        m.recordConnectionEvent(0, 10, 20);
        m.recordConnectionEvent(0, 1, 2);
        m.recordConnectionEvent(1, 0, 0);
        m.recordConnectionEvent(2, 0, 0);
        m.recordConnectionEvent(7, 100, 0);
        // Opens without bytes give NONE.
        assertEquals(MeasureState.NONE, m.state());
        advance(2000);
        // The first 100 bytes make it OBSERVED; the third and fourth arguments are the in and out
        // connection counts.
        m.addSample(100, 0, 3, 4, 0, 0);
        assertEquals(MeasureState.OBSERVED, m.state());
        // A baseline above the 100 bytes counted leaves bytes_since_ready at 0, so the snapshot's
        // stage reads none again.
        m.bytesBaseline = 500;
        Map<?, ?> snap = m.snapshot();
        assertEquals(Map.of("in", 3, "out", 4, "opened", 2L, "closed", 1L, "updated", 1L, "opens_per_sec", 1.0,
                "uplink_delta", 111L, "downlink_delta", 22L), snap.get("connections"));
        assertEquals("none", at(snap, "stages", "user_traffic"));
        assertEquals(0L, at(snap, "traffic", "bytes_since_ready"));
        // 20 000 + 2000 ms have passed since ready.
        assertEquals(22_000L, at(snap, "traffic", "ms_since_ready"));
        // No opens since ready, but a sample had connections: NONE, not NO_DEMAND.
        TrafficMetrics busy = new TrafficMetrics();
        busy.readyAtMs = SystemClock.elapsedRealtime();
        busy.addSample(0, 0, 1, 0, 0, 0);
        advance(20_000);
        assertEquals(MeasureState.NONE, busy.state());
    }
}
