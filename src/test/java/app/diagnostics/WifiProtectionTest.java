/*
 * Tests open-Wi-Fi detection and the protection event stream. Host.wifi makes the device join a
 * network, sets its scan capabilities and calls each registered network callback.
 * isCurrentWifiOpen answers true, false or null, and while protection is enabled each join is
 * streamed as true or false. The callback count from the ConnectivityManager shadow shows when the
 * monitor is registered and removed.
 */
package app.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import com.caltarix.app.Host;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiProtectionTest {
    static final String EVENTS = "caltarix/wifi_protection/events";
    final Host host = new Host(line -> { });

    /**
     * Null means the answer could not be worked out.
     */
    Object open() {
        return host.call("isCurrentWifiOpen", Map.of()).value;
    }

    /**
     * Keeps only event lines, leaving out method replies.
     */
    List<String> events() {
        return host.lines.stream().filter(l -> l.startsWith("event ")).collect(Collectors.toList());
    }

    int callbacks() {
        return shadowOf(host.app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().size();
    }

    @Test
    public void isCurrentWifiOpenNeedsLocationAndWifi() {
        host.grant("android.permission.ACCESS_FINE_LOCATION");
        // Location alone is not enough: with no Wi-Fi joined the answer is null.
        assertNull(open());
        host.wifi("Home", "[ESS]");
        assertEquals(true, open());
        host.wifi("Office", "[WPA2-PSK-CCMP][ESS]");
        assertEquals(false, open());
        // Taking location away makes the answer null again.
        shadowOf(host.app).denyPermissions("android.permission.ACCESS_FINE_LOCATION");
        assertNull(open());
    }

    @Test
    public void protectionStreamsWhetherJoinedWifiIsOpen() {
        host.grant("android.permission.ACCESS_FINE_LOCATION");
        host.listen(EVENTS);
        host.call("setWifiProtectionEnabled", Map.of("enabled", true));
        // Each join while enabled sends one event; the join after disabling sends none.
        host.wifi("Cafe", "[ESS]");
        host.wifi("Home", "[WPA2-PSK-CCMP][ESS]");
        host.call("setWifiProtectionEnabled", Map.of("enabled", false));
        host.wifi("Bar", "[ESS]");
        assertEquals(List.of("event " + EVENTS + " true", "event " + EVENTS + " false"), events());
        host.call("setWifiProtectionEnabled", Map.of("enabled", true));
        // Detaching from the engine unregisters the callback.
        host.plugin.onDetachedFromEngine(new FlutterPlugin.FlutterPluginBinding(host.app, host));
        assertEquals(0, callbacks());
    }

    @Test
    public void monitorNeedsLocationKeepsOneCallbackAndOutlivesCancel() {
        // Without location, enabling registers no callback.
        host.call("setWifiProtectionEnabled", Map.of("enabled", true));
        assertEquals(0, callbacks());
        host.grant("android.permission.ACCESS_FINE_LOCATION");
        // Enabling twice still leaves a single callback.
        host.call("setWifiProtectionEnabled", Map.of("enabled", true));
        host.call("setWifiProtectionEnabled", Map.of("enabled", true));
        assertEquals(1, callbacks());
        host.listen(EVENTS);
        // Cancelling stops delivery but keeps the callback, so the next listen gets the next join
        // without enabling again.
        host.cancel(EVENTS);
        host.wifi("Cafe", "[ESS]");
        assertEquals(List.of(), events());
        host.listen(EVENTS);
        host.wifi("Cafe", "[ESS]");
        assertEquals(List.of("event " + EVENTS + " true"), events());
    }

    @Test
    public void ssidQuotesAreTrimmedOnlyAtTheEnds() {
        host.grant("android.permission.ACCESS_FINE_LOCATION");
        // Host wraps the SSID in quotes as Android reports it; only that outer pair is removed, so
        // the inner quote still matches the scan's My"Net.
        host.wifi("My\"Net", "[ESS]");
        assertEquals(true, open());
        host.wifi("\"", "[ESS]");
        assertNull(open());
        // The platform's placeholder for an unreadable SSID gives null.
        host.wifi("<unknown ssid>", "[ESS]");
        assertNull(open());
        host.wifi("Home", "[ESS]");
        // With no scan result to match, the answer is null.
        shadowOf(host.app.getSystemService(WifiManager.class)).setScanResults(List.of());
        assertNull(open());
    }

    @Test
    public void everySecurityMarkerMeansSecured() {
        host.grant("android.permission.ACCESS_FINE_LOCATION");
        // Any WEP, WPA, RSN, OWE or WAPI marker makes a network secured; ESS, WPS or no marker at
        // all counts as open.
        Map<String, Boolean> cases = Map.of("[ESS]", true, "", true, "[ESS][WPS]", true, "[WEP]", false,
                "[WPA-PSK-TKIP]", false, "[WPA2-EAP-CCMP]", false, "[RSN-SAE-CCMP]", false, "[OWE]", false,
                "[WAPI-CERT]", false);
        cases.forEach((caps, expected) -> {
            host.wifi("Net", caps);
            // The capability string is the assertion message, so a failure names its case.
            assertEquals(caps, expected, open());
        });
    }
}
