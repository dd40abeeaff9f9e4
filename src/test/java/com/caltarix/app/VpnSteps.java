package com.caltarix.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.os.Looper;
import com.caltarix.app.vpn.CaltaRixService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Steps the VPN tests share, over {@link Host}: background threads are awaited without moving the clock. */
public final class VpnSteps {
    /** A sing-box config with a tun inbound (v4 and v6 addresses, auto route, one excluded route) and one selector. */
    public static final String CONFIG = "{\"inbounds\":[{\"type\":\"tun\",\"address\":[\"172.19.0.1/30\",\"fdfe:dcba:9876::1/126\"],"
            + "\"auto_route\":true,\"route_exclude_address\":[\"192.168.0.0/16\"]}],\"outbounds\":[{\"type\":\"selector\","
            + "\"tag\":\"proxy\",\"outbounds\":[\"direct\"]},{\"type\":\"direct\",\"tag\":\"direct\"}],"
            + "\"dns\":{\"servers\":[{\"address\":\"1.1.1.1\"}]}}";

    public static final Map<String, Object> DROP = Map.of("action", "simulate_drop");

    private VpnSteps() {
    }

    /** A host listening to the VPN events, connected with CONFIG as session s1. */
    public static Host connected(boolean killSwitch) {
        Host host = new Host(line -> { });
        host.listen("caltarix/vpn/events");
        connect(host, CONFIG, killSwitch, "s1");
        untilConnected(host, 1);
        return host;
    }

    /** The build's part of a debug build (Robolectric reports the app as not debuggable). */
    public static void debuggable(Host host) {
        host.app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }

    public static Host.Reply connect(Host host, String config, boolean killSwitch, String sessionId) {
        return host.call("connect", Map.of("config", config, "killSwitch", killSwitch, "sessionId", sessionId,
                "serverId", "srv", "nodeTag", "n1", "host", "h.example"));
    }

    /** Runs the main looper (clock standing) until the condition holds, then once more; fails after 10 s of real time. */
    public static void until(Host host, BooleanSupplier condition) {
        for (long end = System.nanoTime() + 10_000_000_000L; !condition.getAsBoolean(); ) {
            if (System.nanoTime() > end) {
                fail("condition not reached; lines: " + host.lines);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            host.pump();
        }
        host.pump();
    }

    /** Waits until the stream shows "connected" and the successes recorded number n (recorded after the broadcast). */
    public static void untilConnected(Host host, int n) {
        until(host, () -> "connected".equals(last(host)) && events(host, "connect_success").size() == n);
    }

    /**
     * Waits until a stop has run its course: the service stopped itself, the stream shows "disconnected" and the
     * disconnects recorded number n (the stop is posted before the broadcast, so neither alone is enough).
     */
    public static void untilStopped(Host host, int n) {
        until(host, () -> host.service == null && "disconnected".equals(last(host)) && events(host, "disconnect").size() == n);
    }

    /** Waits until the service's next reconnect is posted on the main looper. */
    public static void untilRetryPosted(Host host, CaltaRixService service) {
        until(host, () -> service.mainHandler.hasCallbacks(service.serviceRetry));
    }

    /** Moves the clock by ms and runs what falls due. */
    public static void clock(Host host, long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.pump();
    }

    /** The states the VPN event stream showed, in order. */
    public static List<String> states(Host host) {
        List<String> states = new ArrayList<>();
        for (String line : new ArrayList<>(host.lines)) {
            if (line.startsWith("event caltarix/vpn/events ")) {
                states.add(JsonParser.parseString(line.substring(26)).getAsJsonObject().get("state").getAsString());
            }
        }
        return states;
    }

    public static String last(Host host) {
        List<String> states = states(host);
        return states.isEmpty() ? null : states.get(states.size() - 1);
    }

    /** The telemetry events of the given type, oldest first, as the plugin's telemetryPeek gives them. */
    public static List<JsonObject> events(Host host, String type) {
        List<JsonObject> found = new ArrayList<>();
        for (Object text : (List<?>) host.call("telemetryPeek", Map.of("limit", 500)).value) {
            JsonObject event = JsonParser.parseString((String) text).getAsJsonObject();
            if (event.get("event_type").getAsString().equals(type)) {
                found.add(event);
            }
        }
        return found;
    }

    public static String field(JsonObject event, String name) {
        return event.get(name).isJsonNull() ? null : event.get(name).getAsString();
    }
}
