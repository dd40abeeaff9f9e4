/*
 * Drives CaltaRixService under Robolectric, with the builder shadow installed, through a Host that
 * delivers plugin calls, service intents, revokes and boots, and VpnSteps helpers that wait for
 * background threads and move the paused main-looper clock. Each test reads its results from the
 * event stream, the telemetry peek, the status call and the service's own fields. Deadlines are
 * checked by moving the clock to one millisecond short of them and then onto them, so a retry or
 * watchdog that fires early or late shows up as a wrong attemptId or state.
 */
package com.caltarix.app.vpn;

import static com.caltarix.app.VpnSteps.CONFIG;
import static com.caltarix.app.VpnSteps.DROP;
import static com.caltarix.app.VpnSteps.clock;
import static com.caltarix.app.VpnSteps.connect;
import static com.caltarix.app.VpnSteps.connected;
import static com.caltarix.app.VpnSteps.debuggable;
import static com.caltarix.app.VpnSteps.events;
import static com.caltarix.app.VpnSteps.field;
import static com.caltarix.app.VpnSteps.last;
import static com.caltarix.app.VpnSteps.states;
import static com.caltarix.app.VpnSteps.until;
import static com.caltarix.app.VpnSteps.untilConnected;
import static com.caltarix.app.VpnSteps.untilRetryPosted;
import static com.caltarix.app.VpnSteps.untilStopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.ParcelFileDescriptor;
import app.diagnostics.DefaultNetworkMonitor;
import app.diagnostics.ServiceState;
import com.caltarix.app.Host;
import com.caltarix.app.ShadowVpnServiceBuilder;
import com.google.gson.JsonObject;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The service's lifecycle jobs, started by the plugin or by the system as the host delivers them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class CaltaRixServiceTest {
    @Test
    public void duplicateStartOnlyRebroadcasts() {
        Host host = connected(true);
        // A second connect with another session id while connected is expected only to repeat the
        // connected broadcast: the session stays s1 and a single connect_attempt is recorded.
        connect(host, CONFIG, true, "s2");
        assertEquals(List.of("connecting", "connected", "connected"), states(host));
        assertEquals("s1", host.call("sessionId", Map.of()).value);
        assertEquals(1, events(host, "connect_attempt").size());
    }

    @Test
    public void dropReconnectsAfterTwoSecondsWithTunHeld() {
        Host host = connected(true);
        CaltaRixService service = host.service;
        // Robolectric reports the app as not debuggable, so this first drop must leave the
        // controller RUNNING; the same action takes effect only after debuggable().
        host.service(DROP);
        assertEquals("a release build ignores simulate_drop", ServiceState.RUNNING, service.controller.state);
        debuggable(host);
        // Kept to check that, with the kill switch on, the backoff holds the very same tun
        // descriptor open instead of closing and reopening it.
        ParcelFileDescriptor tun = service.tunFd;
        host.service(DROP);
        untilRetryPosted(host, service);
        assertEquals("blocked", last(host));
        assertSame(tun, service.tunFd);
        assertTrue(service.tunOpen);
        assertEquals("UNEXPECTED", field(events(host, "reconnect_attempt").get(0), "raw_message"));
        // The retry is due 2000 ms after the drop: at 1999 ms attemptId is still 1, and one more
        // millisecond reaches 2000 and starts the second attempt.
        clock(host, 1999);
        assertEquals(1, service.controller.attemptId);
        clock(host, 1);
        assertEquals(2, service.controller.attemptId);
        untilConnected(host, 2);
        assertEquals(List.of("connecting", "connected", "blocked", "connecting", "connected"), states(host));
    }

    @Test
    public void disconnectDuringBackoffReleasesHeldTun() {
        Host host = connected(true);
        debuggable(host);
        CaltaRixService service = host.service;
        host.service(DROP);
        untilRetryPosted(host, service);
        // Disconnecting while the retry is posted must close the held tun and cancel the retry, so
        // moving the clock the full 2000 ms afterwards leaves attemptId at 1 and a single
        // disconnect event.
        host.call("disconnect", Map.of());
        assertEquals("disconnected", last(host));
        until(host, () -> host.service == null);
        assertNull(service.tunFd);
        clock(host, 2000);
        assertEquals(1, service.controller.attemptId);
        assertEquals(1, events(host, "disconnect").size());
    }

    @Test
    public void rejectedConfigFailsThenRetriesUntilError() {
        Host host = new Host(line -> { });
        host.listen("caltarix/vpn/events");
        // Since "not json" fails to parse on every attempt, each retry fails the same way until
        // the retry limit ends the session.
        connect(host, "not json", false, "s1");
        CaltaRixService service = host.service;
        for (int tries = 0; tries < 5; tries++) {
            untilRetryPosted(host, service);
            // The backoff doubles per try: 2000 << tries gives 2000, 4000, 8000, 16000 and 32000
            // ms for tries 0 to 4, each enough to fire the retry just posted.
            clock(host, 2000L << tries);
        }
        until(host, () -> host.service == null);
        JsonObject failure = events(host, "connect_failed").get(0);
        assertTrue(field(failure, "raw_message").startsWith("parse config"));
        assertEquals(List.of("config", "config_invalid", "fail"),
                List.of(field(failure, "component"), field(failure, "error_code"), field(failure, "result")));
        // Six failures are the first attempt plus five retries; with the kill switch off the wait
        // never shows blocked, and the session ends in the error state rather than disconnected.
        assertEquals(6, events(host, "connect_failed").size());
        assertEquals(5, events(host, "reconnect_attempt").size());
        assertFalse(states(host).contains("blocked"));
        assertEquals(Map.of("state", "error", "error", "Не удалось переподключиться"), host.call("status", Map.of()).value);
    }

    @Test
    public void systemStartsFromSavedConfig() {
        Host host = new Host(line -> { });
        host.listen("caltarix/vpn/events");
        // A boot_autostart with nothing saved stops the service at once; the plugin connect below
        // saves the config that the later system starts reuse, each with a fresh session id and
        // the kill switch off.
        host.service(Map.of("action", "boot_autostart", "boot_trigger", "boot"));
        assertNull("no saved config: the service stops itself", host.service);
        connect(host, CONFIG, false, "s1");
        untilConnected(host, 1);
        host.call("disconnect", Map.of());
        untilStopped(host, 1);

        host.service(Map.of("action", "boot_autostart", "boot_trigger", "boot"));
        untilConnected(host, 2);
        String session = (String) host.call("sessionId", Map.of()).value;
        assertNotEquals("s1", session);
        assertFalse(host.service.killSwitch);
        // The VpnService intent is expected to be a no-op while connected and to start a session
        // once stopped; a null intent is handled the same way.
        host.service(Map.of("intent_action", "android.net.VpnService"));
        assertEquals("ignored while running", session, host.call("sessionId", Map.of()).value);
        host.call("disconnect", Map.of());
        untilStopped(host, 2);
        host.service(Map.of("intent_action", "android.net.VpnService"));
        untilConnected(host, 3);
        host.call("disconnect", Map.of());
        untilStopped(host, 3);
        host.service(null);
        untilConnected(host, 4);

        assertEquals(List.of("boot", "android.net.VpnService", "intent == null"),
                events(host, "always_on_start").stream().map(e -> field(e, "raw_message")).toList());
        // Success 0 came from the plugin connect; successes 1 to 3 are the three system starts,
        // which must carry source system and the server id, node tag and host saved from that
        // connect.
        for (JsonObject e : events(host, "connect_success").subList(1, 4)) {
            assertEquals(List.of("system", "srv", "n1", "h.example"),
                    List.of(field(e, "source"), field(e, "server_id"), field(e, "node_tag"), field(e, "host")));
        }
    }

    /** A boot starts the service from the saved config, as a system start, only with launch with system on. */
    @Test
    public void bootStartsOnlyWithLaunchWithSystem() {
        Host host = connected(true);
        host.call("disconnect", Map.of());
        untilStopped(host, 1);
        // With launch with system off a boot must not create the service; once it is on, the boot
        // starts one and records an always_on_start whose raw message is the boot broadcast
        // action.
        host.call("setLaunchWithSystem", Map.of("enabled", false));
        host.boot();
        assertNull(host.service);
        host.call("setLaunchWithSystem", Map.of("enabled", true));
        host.boot();
        untilConnected(host, 2);
        JsonObject start = events(host, "always_on_start").get(0);
        assertEquals(List.of("system", "android.intent.action.BOOT_COMPLETED"), List.of(field(start, "source"), field(start, "raw_message")));
    }

    /** A user stop while a reconnect waits (rejected config, drop without or with a held tun) ends the session. */
    @Test
    public void stopWhileReconnectWaitsEndsSession() {
        Host host = new Host(line -> { });
        debuggable(host);
        host.listen("caltarix/vpn/events");
        Runnable disconnect = () -> host.call("disconnect", Map.of());
        // One host runs three sessions here, so the disconnect count grows to 1, 2 and 3; the
        // malformed config and the drop with the kill switch off wait in connecting, while the
        // drop with the kill switch on waits in blocked and is ended by a revoke.
        connect(host, "{\"inbounds\": [oops", true, "s1");
        endsOnStop(host, disconnect, "connecting", 1);

        connect(host, CONFIG, false, "s2");
        untilConnected(host, 1);
        host.service(DROP);
        endsOnStop(host, disconnect, "connecting", 2);

        connect(host, CONFIG, true, "s3");
        untilConnected(host, 2);
        host.service(DROP);
        endsOnStop(host, host::revoke, "blocked", 3);
    }

    /** A stop in the wait of a reconnect ends the session: the n-th disconnect; a repeated stop sends nothing more. */
    static void endsOnStop(Host host, Runnable stop, String waiting, int n) {
        // Captured before the stop, because host.service becomes null once the service stops
        // itself.
        CaltaRixService service = host.service;
        untilRetryPosted(host, service);
        assertEquals(waiting, last(host));
        stop.run();
        untilStopped(host, n);
        // Exactly n stop lines with the foreground removed, one for each session ended on this
        // host so far.
        assertEquals(n, host.lines.stream().filter("service stopped (foreground removed: true)"::equals).count());
        assertNull(service.tunFd);
        // Letting the 2000 ms backoff pass and stopping again must neither start a second attempt
        // nor add a disconnect event or a state other than disconnected.
        clock(host, 2000);
        stop.run();
        assertEquals(1, service.controller.attemptId);
        assertEquals("disconnected", last(host));
        assertEquals("disconnected", ((Map<?, ?>) host.call("status", Map.of()).value).get("state"));
        assertEquals(n, events(host, "disconnect").size());
    }

    @Test
    public void revokeStopsAsUserStop() {
        Host host = connected(true);
        CaltaRixService service = host.service;
        // A revoke is expected to act as a user stop: after the 2000 ms backoff no retry has run.
        host.revoke();
        untilStopped(host, 1);
        clock(host, 2000);
        assertEquals(1, service.controller.attemptId);
    }

    /** A service the host has created; an attempt started on it waits at its first publication step while tunLock is held. */
    static CaltaRixService created(Host host) {
        host.listen("caltarix/vpn/events");
        // An empty extras map only creates the service; no attempt starts until the test connects.
        host.service(Map.of());
        return host.service;
    }

    @Test
    public void stopWhileStartingRecordsCancelled() {
        Host host = new Host(line -> { });
        CaltaRixService service = created(host);
        // Holding tunLock keeps the attempt thread at its publication step, so the disconnect
        // arrives while the controller is still STARTING; the failure is then recorded as a user
        // cancellation with no reconnect scheduled.
        synchronized (service.tunLock) {
            connect(host, CONFIG, true, "s1");
            host.call("disconnect", Map.of());
        }
        untilStopped(host, 1);
        JsonObject failure = events(host, "connect_failed").get(0);
        assertEquals(List.of("cancelled by user while STARTING", "client", "cancelled_by_user"),
                List.of(field(failure, "raw_message"), field(failure, "component"), field(failure, "error_code")));
        assertEquals(List.of("connecting", "disconnected"), states(host));
        assertEquals(0, events(host, "reconnect_attempt").size());
    }

    @Test
    public void watchdogFailsAttemptStillStartingAfter30s() {
        Host host = new Host(line -> { });
        CaltaRixService service = created(host);
        // With the attempt blocked on tunLock only the watchdog can end it: at 29,999 ms the
        // controller is still STARTING with no failure, and at 30,000 ms it has failed with
        // duration_ms 30000, the retry following once the lock is released.
        synchronized (service.tunLock) {
            connect(host, CONFIG, true, "s1");
            clock(host, 29_999);
            assertEquals(ServiceState.STARTING, service.controller.state);
            assertEquals(0, events(host, "connect_failed").size());
            clock(host, 1);
            assertNotEquals(ServiceState.STARTING, service.controller.state);
        }
        untilRetryPosted(host, service);
        List<JsonObject> failures = events(host, "connect_failed");
        assertEquals(1, failures.size());
        assertEquals("connect timeout (30 s)", field(failures.get(0), "raw_message"));
        assertEquals("30000", field(failures.get(0), "duration_ms"));
        assertEquals(List.of("connecting", "connecting"), states(host));
    }

    @Test
    public void openTunBuildsRoutesAndMonitorFollowsAttempt() {
        // The shadow's call list is static and shared by all tests, so it is cleared before each
        // connect whose builder calls are checked.
        ShadowVpnServiceBuilder.calls.clear();
        Host host = connected(true);
        // With auto_route and both an IPv4 and an IPv6 address, the expected calls are the two
        // addresses, the DNS server, the two default routes and then the configured exclusion,
        // with establish last.
        assertEquals(List.of("address 172.19.0.1/30", "address fdfe:dcba:9876::1/126", "dns 1.1.1.1",
                "route 0.0.0.0/0", "route ::/0", "exclude 192.168.0.0/16", "establish"), ShadowVpnServiceBuilder.calls);
        assertNotNull(DefaultNetworkMonitor.registration);
        // The network monitor is registered while connected, at generation 1 for the first
        // attempt, and the stop unregisters it.
        assertEquals(1, DefaultNetworkMonitor.generationHolder.value);
        host.call("disconnect", Map.of());
        untilStopped(host, 1);
        assertNull(DefaultNetworkMonitor.registration);

        ShadowVpnServiceBuilder.calls.clear();
        // A single address string with an explicit route_address list is expected to give only
        // that address and that route, and no DNS call since this config has no dns section.
        connect(host, "{\"inbounds\":[{\"type\":\"tun\",\"address\":\"10.0.0.2/24\",\"auto_route\":true,"
                + "\"route_address\":[\"10.1.0.0/16\"]}]}", true, "s2");
        untilConnected(host, 2);
        assertEquals(List.of("address 10.0.0.2/24", "route 10.1.0.0/16", "establish"), ShadowVpnServiceBuilder.calls);
    }
}
