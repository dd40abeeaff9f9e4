/*
 * Runs a real service on a Robolectric Host through the VpnSteps helpers and checks its
 * controller. The checks cover the retry delays and when retries stop, whether the tun descriptor
 * outlives a drop, that handlers and watchdogs from an old generation change nothing, and how
 * connect-failure text maps to a component and an error code. Retries read the config saved under
 * files/vpn, so saveConfig decides whether they fail. clock moves time, so attemptId can be read
 * just before and at each due moment.
 */
package app.diagnostics;

import static com.caltarix.app.VpnSteps.CONFIG;
import static com.caltarix.app.VpnSteps.DROP;
import static com.caltarix.app.VpnSteps.clock;
import static com.caltarix.app.VpnSteps.connect;
import static com.caltarix.app.VpnSteps.connected;
import static com.caltarix.app.VpnSteps.debuggable;
import static com.caltarix.app.VpnSteps.events;
import static com.caltarix.app.VpnSteps.field;
import static com.caltarix.app.VpnSteps.last;
import static com.caltarix.app.VpnSteps.until;
import static com.caltarix.app.VpnSteps.untilConnected;
import static com.caltarix.app.VpnSteps.untilRetryPosted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.ParcelFileDescriptor;
import com.caltarix.app.Host;
import com.caltarix.app.ShadowVpnServiceBuilder;
import com.caltarix.app.vpn.CaltaRixService;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules the service's lifecycle rests on: backoff and its limit, the kill-switch hold, generations, failure classes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class TunnelControllerTest {
    /**
     * Overwrites the config that retries start from; "[1]" is valid JSON but no config, so every
     * retry fails.
     */
    static void saveConfig(Host host, String config) {
        FilesKt.writeText(new File(host.app.getFilesDir(), "vpn/current.json"), config, Charsets.UTF_8);
    }

    @Test
    public void backoffDoublesFromTwoSecondsForFiveTriesThenBlocksWithTunHeld() {
        Host host = connected(true);
        // DROP is honoured only by a debuggable app.
        debuggable(host);
        CaltaRixService service = host.service;
        // Kept to show below that the very same descriptor is still held once retries run out.
        ParcelFileDescriptor tun = service.tunFd;
        saveConfig(host, "[1]");
        host.service(DROP);
        // Try n waits 2000 << n ms: 2000, 4000, 8000, 16 000 and 32 000; one millisecond early
        // nothing starts, and on time attemptId moves up by one.
        for (int tries = 0; tries < 5; tries++) {
            untilRetryPosted(host, service);
            long attempt = service.controller.attemptId;
            clock(host, (2000L << tries) - 1);
            assertEquals(attempt, service.controller.attemptId);
            clock(host, 1);
            assertEquals(attempt + 1, service.controller.attemptId);
        }
        // After the fifth failed retry the state turns blocked, and the service keeps running with
        // the same open tun.
        Map<String, Object> exhausted = Map.of("state", "blocked", "error", "Не удалось переподключиться");
        until(host, () -> exhausted.equals(host.call("status", Map.of()).value));
        assertSame(tun, service.tunFd);
        assertTrue(service.tunOpen);
        assertSame("the service stays up, blocking traffic", service, host.service);
        // A further 64 s starts nothing: the first connect was attempt 1, and the five retries
        // took it to 6.
        clock(host, 64_000);
        assertEquals(6, service.controller.attemptId);
        List<String> numbers = new ArrayList<>();
        // Only retries log reconnect_attempt, numbered 2 to 6.
        events(host, "reconnect_attempt").forEach(e -> numbers.add(field(e, "attempt_no")));
        assertEquals(List.of("2", "3", "4", "5", "6"), numbers);
    }

    @Test
    public void tunIsHeldOnlyWithKillSwitchAndATunToHold() {
        Host host = new Host(line -> { });
        host.listen("caltarix/vpn/events");
        debuggable(host);
        // A config that isn't JSON fails before any tun opens, so with nothing to hold the state
        // shows connecting, not blocked.
        connect(host, "not json", true, "s1");
        CaltaRixService service = host.service;
        untilRetryPosted(host, service);
        assertEquals("no tun was opened", "connecting", last(host));
        assertNull(service.tunFd);
        // With a good config saved, the first retry, due after 2000 ms, connects.
        saveConfig(host, CONFIG);
        clock(host, 2000);
        untilConnected(host, 1);
        // Reconnecting with the kill switch off: after a drop the tun is released, not held.
        connect(host, CONFIG, false, "s1");
        host.service(DROP);
        untilRetryPosted(host, service);
        assertEquals("kill switch off", "connecting", last(host));
        assertNull(service.tunFd);
        assertFalse(service.tunOpen);
    }

    @Test
    public void staleGenerationsAreIgnored() {
        Host host = connected(true);
        CaltaRixService service = host.service;
        // The monitor registration made while connected; it must survive the stale calls below.
        Object monitor = DefaultNetworkMonitor.registration;
        assertNotNull(monitor);
        // Generation 0 is older than the running one: openTun throws, and the monitor, stop and
        // watchdog calls leave registration and state unchanged.
        VpnCommandHandler stale = new VpnCommandHandler(service, 0);
        assertThrows(IllegalStateException.class, () -> stale.openTun(null));
        stale.startDefaultInterfaceMonitor(null);
        stale.closeDefaultInterfaceMonitor(null);
        stale.serviceStop();
        DefaultNetworkMonitor.INSTANCE.stop(0);
        new ConnectWatchdog(1, 1, service.controller).run();
        assertSame(monitor, DefaultNetworkMonitor.registration);
        assertEquals(ServiceState.RUNNING, service.controller.state);
        // The same close with generation 1, the current one, does unregister the monitor.
        new VpnCommandHandler(service, 1).closeDefaultInterfaceMonitor(null);
        assertNull(DefaultNetworkMonitor.registration);
    }

    @Test
    public void connectFailuresAreClassifiedByTheFirstKeyInCatalogOrder() {
        Host host = new Host(line -> { });
        // An empty start intent brings the service up, so recordEvent can be called on it
        // directly.
        host.service(Map.of());
        // The TLS detail also names a connection reset, and the tcp key wins by coming earlier in
        // the catalog; matching ignores case and surrounding spaces; unmatched or null text gives
        // unknown/unknown.
        String[] details = {"remote error: TLS handshake: connection reset by peer", "  PARSE CONFIG: bad  ",
            "dial tcp: lookup h.example: no such host", "something else", null};
        for (String detail : details) {
            host.service.recordEvent("connect_failed", detail, null, 1, "wifi");
        }
        host.service.recordEvent("reconnect_attempt", "parse config", null, 1, "wifi");
        List<String> classes = new ArrayList<>();
        events(host, "connect_failed").forEach(e -> classes.add(field(e, "component") + "/" + field(e, "error_code")));
        assertEquals(List.of("tcp/tcp_refused", "config/config_invalid", "dns/dns_failed", "unknown/unknown", "unknown/unknown"), classes);
        // A reconnect_attempt with the same config text gets no component.
        assertNull(field(events(host, "reconnect_attempt").get(0), "component"));
    }
}
