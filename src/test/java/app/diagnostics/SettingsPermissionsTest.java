/*
 * Drives the plugin's settings and permission methods through a Host, and JUnit builds a new
 * instance, so a fresh Host, for each test. Calls go over the method channel and are read back
 * from Reply.value or Reply.text. Answers to permission and consent requests are fed in with
 * Host.permissionResult and Host.activityResult: 162 for location, 163 for notifications and 161
 * for VPN consent. Tests that connect wait on the service's static state string and disconnect
 * before they end.
 */
package app.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.os.Build;
import android.provider.Settings;
import com.caltarix.app.Host;
import com.caltarix.app.ShadowVpnServiceBuilder;
import com.caltarix.app.vpn.CaltaRixService;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVpnServiceBuilder.class)
public class SettingsPermissionsTest {
    /**
     * The smallest config the service connects with here: one tun inbound on a /30 address and one
     * direct outbound.
     */
    static final String CONFIG = "{\"inbounds\":[{\"type\":\"tun\",\"address\":[\"172.19.0.1/30\"]}],"
            + "\"outbounds\":[{\"type\":\"direct\",\"tag\":\"direct\"}]}";
    static final String NOTIFY = "android.permission.POST_NOTIFICATIONS";
    static final String LOCATION = "android.permission.ACCESS_FINE_LOCATION";
    /**
     * Printed lines are dropped, but Host still keeps each one in host.lines.
     */
    final Host host = new Host(line -> { });

    /**
     * Yields what success or error stored, or null when no reply came during the call's pump.
     */
    Object call(String method) {
        return host.call(method, Map.of()).value;
    }

    /**
     * Polls up to 500 times 10 ms, about 5 s, for the static state to read connected, then
     * disconnects and gives the stop 300 ms to run before the test ends.
     */
    void connectedThenStop() {
        for (int i = 0; i < 500 && !"connected".equals(CaltaRixService.state); i++) {
            host.waitMs(10);
        }
        assertEquals("connected", CaltaRixService.state);
        host.call("disconnect", Map.of());
        host.waitMs(300);
    }

    @Test
    public void alwaysOnStatusIsKnownOnceTheServiceConnected() {
        // Before any connection the status is unknown; once one has run and stopped, known turns
        // true while both flags stay false.
        assertEquals(Map.of("known", false, "alwaysOn", false, "lockdown", false), call("alwaysOnStatus"));
        host.call("connect", Map.of("config", CONFIG, "sessionId", "s1"));
        connectedThenStop();
        assertEquals(Map.of("known", true, "alwaysOn", false, "lockdown", false), call("alwaysOnStatus"));
    }

    @Test
    public void launchWithSystemIsStored() {
        assertEquals(false, call("isLaunchWithSystemEnabled"));
        host.call("setLaunchWithSystem", Map.of("enabled", true));
        assertEquals(true, call("isLaunchWithSystemEnabled"));
        // A call without the enabled argument turns the setting off.
        host.call("setLaunchWithSystem", Map.of());
        assertEquals(false, call("isLaunchWithSystemEnabled"));
    }

    @Test
    public void openVpnSettingsTellsWhetherTheScreenOpened() {
        assertEquals(true, call("openVpnSettings"));
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());
        // With activity checking on, a start that no activity resolves fails, and the method
        // reports false instead of throwing.
        shadowOf(host.app).checkActivities(true);
        assertEquals(false, call("openVpnSettings"));
    }

    @Test
    public void permissionRequestsAreHeldUntilTheirCode() {
        // With no Activity attached, the requests answer false straight away and ask nothing.
        assertEquals(false, call("hasNotificationPermission"));
        assertEquals(false, call("requestNotificationPermission"));
        assertEquals(false, call("requestLocationPermission"));
        host.activity();
        Host.Reply notify = host.call("requestNotificationPermission", Map.of());
        assertEquals(163, shadowOf(host.activity).getLastRequestedPermission().requestCode);
        Host.Reply location = host.call("requestLocationPermission", Map.of());
        assertEquals(LOCATION, shadowOf(host.activity).getLastRequestedPermission().requestedPermissions[0]);
        // Code 162 answers only the location reply; the notification reply, waiting on 163, stays
        // unanswered.
        host.permissionResult(162, false, LOCATION);
        assertEquals("success false", location.text);
        assertNull(notify.text);
        host.permissionResult(163, true, NOTIFY);
        assertEquals("success true", notify.text);
        assertEquals(true, call("hasNotificationPermission"));
        assertEquals(false, call("hasLocationPermission"));
        // Once granted, asking again answers true without waiting for a result.
        host.grant(LOCATION);
        assertEquals(true, call("hasLocationPermission"));
        assertEquals(true, call("requestLocationPermission"));
    }

    @Test
    public void vpnConsentAsksThenStartsOrReportsRefusal() {
        host.listen("caltarix/vpn/events");
        host.revoke();
        // Consent is revoked and no Activity is attached, so connect can't show the dialog and
        // returns an error map.
        assertEquals(Map.of("error", "нет Activity для VPN-диалога"), host.call("connect", Map.of("config", CONFIG)).value);
        host.activity();
        assertEquals(Map.of("permissionRequired", true), host.call("connect", Map.of("config", CONFIG)).value);
        assertEquals(161, shadowOf(host.activity).getNextStartedActivityForResult().requestCode);
        // Refusal is pushed as an error event on the listened channel, and no service starts.
        host.activityResult(161, Activity.RESULT_CANCELED);
        assertEquals("event caltarix/vpn/events {\"state\":\"error\",\"error\":\"VPN-разрешение не выдано\"}",
                host.lines.get(host.lines.size() - 1));
        assertNull(host.service);
        // For 161 with RESULT_OK, Host clears the consent intent before delivering the result, so
        // the service starts on it.
        host.activityResult(161, Activity.RESULT_OK);
        assertNotNull(host.service);
        connectedThenStop();
    }

    @Test
    public void notificationPermissionByApiLevel() {
        int sdk = Build.VERSION.SDK_INT;
        // androidx reads "notifications enabled" below 33; the plugin asks for no grant there at all.
        shadowOf(host.app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        try {
            // At level 32 with notifications disabled, both notification calls still answer true
            // while location stays false; the finally block puts the real level back for later
            // tests.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
            assertEquals(true, call("hasNotificationPermission"));
            assertEquals(true, call("requestNotificationPermission"));
            assertEquals(false, call("hasLocationPermission"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Back on the real level, a granted permission makes the request answer true at once.
        host.grant(NOTIFY);
        assertEquals(true, call("requestNotificationPermission"));
    }

    @Test
    public void permissionResultsAnswerOnceAndEmptyMeansDenied() {
        host.activity();
        Host.Reply reply = host.call("requestNotificationPermission", Map.of());
        // Empty arrays for 163 are still claimed as handled and answer false.
        assertTrue(host.plugin.onRequestPermissionsResult(163, new String[0], new int[0]));
        assertEquals("success false", reply.text);
        // The reply was already used, so a second result for 163 prints no line.
        int lines = host.lines.size();
        host.permissionResult(163, true, NOTIFY);
        assertEquals(lines, host.lines.size());
        // Codes the plugin did not issue are reported as not handled.
        assertFalse(host.plugin.onRequestPermissionsResult(99, new String[0], new int[0]));
        assertFalse(host.plugin.onActivityResult(99, Activity.RESULT_OK, null));
    }
}
