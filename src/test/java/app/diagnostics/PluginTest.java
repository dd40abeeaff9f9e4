/*
 * Checks the plugin's method dispatch: the fields of the version reply, notImplemented for an
 * unknown method, and the error map connect returns for an empty config.
 */
package app.diagnostics;

import static org.junit.Assert.assertEquals;

import com.caltarix.app.Host;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    @Test
    public void versionNamesCoreAndPlugin() {
        Host host = new Host(line -> { });
        Host.Reply reply = host.call("version", Map.of());
        // The reply carries the plugin number 9 and protocol number 1 alongside the libbox entry.
        assertEquals("success {\"libbox\":\"stand-in\",\"plugin\":9,\"protocol\":1}", reply.text);
    }

    @Test
    public void unknownMethodAndEmptyConfig() {
        Host host = new Host(line -> { });
        assertEquals("notImplemented", host.call("nosuchmethod", Map.of()).text);
        assertEquals(Map.of("error", "config пуст"), host.call("connect", Map.of("config", "")).value);
    }
}
