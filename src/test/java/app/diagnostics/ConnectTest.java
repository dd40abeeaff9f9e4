/*
 * Drives connect and disconnect through a Host under Robolectric with a shadowed VpnService
 * builder. The tests then check the published state sequence, both saved copies of the config, the
 * status reply, and the session id on each logged event.
 */
package app.diagnostics;

import static com.caltarix.app.VpnSteps.CONFIG;
import static com.caltarix.app.VpnSteps.connect;
import static com.caltarix.app.VpnSteps.connected;
import static com.caltarix.app.VpnSteps.events;
import static com.caltarix.app.VpnSteps.field;
import static com.caltarix.app.VpnSteps.states;
import static com.caltarix.app.VpnSteps.untilConnected;
import static com.caltarix.app.VpnSteps.untilStopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.caltarix.app.Host;
import com.caltarix.app.ShadowVpnServiceBuilder;
import config.ConfigStore;
import java.io.File;
import java.util.List;
import java.util.Map;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The plugin's connect and disconnect, through the service as Android runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class ConnectTest {
    @Test
    public void connectReachesConnected() {
        Host host = new Host(line -> { });
        host.listen("caltarix/vpn/events");
        // connect replies success at once. The tunnel comes up later on its own thread, so the
        // test waits for the first connection before it reads any states.
        assertEquals(Map.of("success", true), connect(host, CONFIG, true, "s1").value);
        untilConnected(host, 1);
        assertEquals(List.of("connecting", "connected"), states(host));
        // The config is saved twice: once as vpn/current.json in the app's files dir, and once as
        // the device-protected boot copy that ConfigStore.readConfig returns.
        assertEquals(CONFIG, FilesKt.readText(new File(host.app.getFilesDir(), "vpn/current.json"), Charsets.UTF_8));
        assertEquals(CONFIG, ConfigStore.readConfig(host.app));
        assertEquals("h.example", ConfigStore.getString(host.app, "origin_host"));
        assertEquals("success {\"state\":\"connected\",\"error\":null}", host.call("status", Map.of()).text);
        assertEquals("s1", host.call("sessionId", Map.of()).value);
        // Each event type logged during the connect carries the session id given to connect, here
        // s1.
        for (String type : new String[] {"connect_attempt", "connect_success"}) {
            assertEquals(type, "s1", field(events(host, type).get(0), "session_id"));
        }
    }

    @Test
    public void disconnectReachesDisconnected() {
        // The host is already connected with session s1, so the disconnect event can be matched
        // against it.
        Host host = connected(true);
        host.call("disconnect", Map.of());
        untilStopped(host, 1);
        // The service's stop log line confirms that the foreground notification was removed.
        assertTrue(host.lines.contains("service stopped (foreground removed: true)"));
        assertEquals("success {\"state\":\"disconnected\",\"error\":null}", host.call("status", Map.of()).text);
        assertEquals("s1", field(events(host, "disconnect").get(0), "session_id"));
    }
}
