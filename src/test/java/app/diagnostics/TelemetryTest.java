/*
 * Checks the telemetry methods against the events.jsonl file they keep: what one record writes,
 * which arguments it rejects, peek order and limit, ack and clear counts, and which line goes when
 * the file is full. Each stored line is a one-letter class, the event id and the event JSON,
 * separated by spaces; peek returns only the JSON part. TelemetryStore's static count has to match
 * the file, so tests compare eventCount with countEvents.
 */
package app.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltarix.app.Host;
import com.caltarix.app.vpn.CaltaRixService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TelemetryTest {
    final Host host = new Host(line -> { });

    /**
     * Resolved per call because the directory is a static that Host resets for each test.
     */
    File events() {
        return new File(TelemetryStore.telemetryDir, "events.jsonl");
    }

    void record(String type) {
        assertEquals("success null", host.call("telemetryRecord", Map.of("eventType", type, "sessionId", "s1")).text);
    }

    @SuppressWarnings("unchecked")
    List<String> peek(int limit) {
        return (List<String>) host.call("telemetryPeek", Map.of("limit", limit)).value;
    }

    static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    public void recordAppendsSanitizedEventLine() throws Exception {
        // Argument names become snake_case keys, and the value after password= is replaced by a
        // placeholder.
        host.call("telemetryRecord", Map.of("eventType", "connect_failed", "sessionId", "s1",
                "message", "bad password=hunter2", "durationMs", 1500, "component", "tls", "errorCode", "E7"));
        List<String> lines = Files.readAllLines(events().toPath());
        assertEquals(1, lines.size());
        // The JSON starts at the first brace, after the class letter and the event id.
        JsonObject e = json(lines.get(0).substring(lines.get(0).indexOf('{')));
        assertTrue(lines.get(0).startsWith("C " + e.get("event_id").getAsString() + " {"));
        assertEquals("s1", e.get("session_id").getAsString());
        assertEquals("bad password=<секрет-скрыт>", e.get("raw_message").getAsString());
        assertEquals(1500, e.get("duration_ms").getAsInt());
        assertEquals("tls", e.get("component").getAsString());
        assertEquals("E7", e.get("error_code").getAsString());
    }

    @Test
    public void recordRejectsAndFallsBackToServiceSession() {
        // An empty event type fails with bad_args; an empty session id with no service session
        // fails with no_session; neither writes a line.
        assertEquals("bad_args", host.call("telemetryRecord", Map.of("eventType", "", "sessionId", "s1")).code);
        assertEquals("no_session", host.call("telemetryRecord", Map.of("eventType", "x", "sessionId", "")).code);
        assertEquals(0, TelemetryStore.countEvents(events()));
        // With a service session set, an empty sessionId falls back to it.
        CaltaRixService.sessionId = "svc";
        host.call("telemetryRecord", Map.of("eventType", "x", "sessionId", ""));
        assertEquals("svc", json(peek(1).get(0)).get("session_id").getAsString());
    }

    @Test
    public void peekGivesOldestFirstUpToLimit() {
        record("a");
        record("b");
        record("c");
        List<String> two = peek(2);
        assertEquals(2, two.size());
        assertEquals("a", json(two.get(0)).get("event_type").getAsString());
        assertEquals("b", json(two.get(1)).get("event_type").getAsString());
        // A limit of 0 gives an empty list.
        assertEquals(List.of(), peek(0));
    }

    @Test
    public void ackDropsUpToIdAndKeepsAllForUnknownId() {
        record("a");
        record("b");
        record("c");
        String second = json(peek(2).get(1)).get("event_id").getAsString();
        // Acking the second id drops a and b and returns the 1 event left; unknown or empty ids
        // drop nothing and still return that count.
        assertEquals(1, host.call("telemetryAck", Map.of("lastEventId", second)).value);
        assertEquals("c", json(peek(5).get(0)).get("event_type").getAsString());
        assertEquals(1, host.call("telemetryAck", Map.of("lastEventId", "nope")).value);
        assertEquals(1, host.call("telemetryAck", Map.of("lastEventId", "")).value);
        assertEquals(1, peek(5).size());
    }

    @Test
    public void clearEmptiesAndCounts() {
        record("a");
        record("b");
        // Clear returns how many events it removed, so a second clear gives 0.
        assertEquals(2, host.call("telemetryClear", Map.of()).value);
        assertEquals(List.of(), peek(5));
        assertEquals(0, host.call("telemetryClear", Map.of()).value);
    }

    /** At 501 lines the oldest unparseable line goes first, then I, then N, then C. */
    @Test
    public void overflowEvictsUnparseableThenINC() throws Exception {
        List<String> lines = new ArrayList<>(List.of("C c1 {\"k\":1}", "N n1 {\"k\":2}", "garbage", "I i1 {\"k\":3}"));
        for (int i = 0; i < 496; i++) {
            lines.add("C x" + i + " {\"k\":0}");
        }
        Files.write(events().toPath(), lines);
        // A new Host reads the file as a restarted process would and counts all 500 lines, the
        // unparseable one included.
        Host restarted = new Host(line -> { });
        assertEquals(500, TelemetryStore.eventCount);
        String[][] heads = {{"{\"k\":1}", "{\"k\":2}", "{\"k\":3}"}, {"{\"k\":1}", "{\"k\":2}", "{\"k\":0}"},
                {"{\"k\":1}", "{\"k\":0}", "{\"k\":0}"}, {"{\"k\":0}", "{\"k\":0}", "{\"k\":0}"}};
        // Each record takes the file to 501, so one line goes: without the unparseable line the
        // first three JSON parts are k1, k2, k3; without I, k1, k2, k0; without N, k1, k0, k0;
        // without c1, three k0.
        for (String[] head : heads) {
            restarted.call("telemetryRecord", Map.of("eventType", "kill_switch", "sessionId", "s1"));
            assertEquals(500, TelemetryStore.countEvents(events()));
            assertEquals(List.of(head), peek(3));
        }
        assertEquals(500, TelemetryStore.eventCount);
    }
}
