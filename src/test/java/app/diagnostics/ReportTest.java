/*
 * Checks the environment and report calls against SchemaRegistry. The tests cover group keys and
 * their order, value states, completeness, and the report envelope. They also provoke each kind of
 * schema violation and check that RedactionUtil masks all domains except the allowed ones.
 */
package app.diagnostics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import com.caltarix.app.Host;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import config.ConfigStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    static Map<?, ?> call(Host host, String method, Map<String, Object> args) {
        // Awaits the asynchronous reply and returns its value as a map.
        return (Map<?, ?>) host.await(host.call(method, args)).value;
    }

    static Map<?, ?> group(Map<?, ?> env, String name) {
        return (Map<?, ?>) env.get(name);
    }

    static List<Object> keys(String group) {
        // The required keys of one environment group, in schema order.
        return new ArrayList<>(((ObjectSchema) SchemaRegistry.environmentSchema.required.get(group)).required.keySet());
    }

    @Test
    public void environmentHasSchemaKeysCompletenessAndMissing() {
        Map<?, ?> env = call(new Host(line -> { }), "environment", Map.of());
        // Each group lists exactly its schema keys, in schema order.
        assertEquals(keys("always"), new ArrayList<>(group(env, "always").keySet()));
        assertEquals(keys("runtime"), new ArrayList<>(group(env, "runtime").keySet()));
        List<String> missing = new ArrayList<>();
        for (String g : new String[] {"always", "runtime"}) {
            // Collects "group.key" for every value whose state is unavailable.
            group(env, g).forEach((k, v) -> {
                if ("unavailable".equals(((Map<?, ?>) v).get("state"))) {
                    missing.add(g + "." + k);
                }
            });
        }
        assertEquals(missing, env.get("missing"));
        // completeness is (25 - missing) / 25. For example, 3 missing keys give 22/25 = 0.88.
        assertEquals((25.0 - missing.size()) / 25, (Double) env.get("completeness"), 1e-9);
    }

    @Test
    public void environmentValueStates() {
        Host host = new Host(line -> { });
        // Never stored yet: unavailable with "нет данных"; once stored: measured.
        assertEquals(Map.of("state", "unavailable", "reason", "нет данных"),
                group(call(host, "environment", Map.of()), "always").get("always_on"));
        // Stores always_on=true and lockdown=false in the boot prefs. Before this, the stored-key
        // check fails and the value reads as unavailable.
        ConfigStore.setAlwaysOn(host.app, true, false);
        // With the default network inactive, roaming, transport and capabilities report "нет
        // активной сети" instead of a value.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(false);
        Map<?, ?> always = group(call(host, "environment", Map.of()), "always");
        assertEquals(Map.of("state", "measured", "value", true), always.get("always_on"));
        assertEquals(Map.of("state", "measured", "value", false), always.get("lockdown"));
        for (String key : new String[] {"roaming", "transport", "capabilities"}) {
            assertEquals(Map.of("state", "unavailable", "reason", "нет активной сети"), always.get(key));
        }
    }

    @Test
    public void reportIsEnvelopeWithBaseKeysKept() {
        String sid = "0f8fa2a8-1c2d-4e5f-8a9b-0c1d2e3f4a5b";
        Map<?, ?> reply = call(new Host(line -> { }), "report", Map.of("sessionId", sid));
        JsonObject json = JsonParser.parseString((String) reply.get("json")).getAsJsonObject();
        // The envelope keys appear in this fixed order, and metrics is absent when none are
        // supplied.
        assertEquals(List.of("schema_version", "report_id", "created_at", "session_id", "environment"),
                new ArrayList<>(json.keySet()));
        assertEquals(2, json.get("schema_version").getAsInt());
        // report_id is 32 lowercase hex digits. created_at is a UTC timestamp to the second,
        // ending in Z.
        assertTrue(json.get("report_id").getAsString().matches("[0-9a-f]{32}"));
        assertTrue(json.get("created_at").getAsString().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
        // A base key keeps the UUID that redaction would mask anywhere else.
        assertEquals(sid, json.get("session_id").getAsString());
        assertEquals(sid, ((Map<?, ?>) reply.get("draft")).get("session_id"));
        assertFalse(json.has("metrics"));
    }

    @Test
    public void schemaViolationsOfEachKindFailTheReport() {
        // These are the live static schema maps shared with every other test. Copies are saved
        // here and restored in finally so the edits cannot leak.
        Map required = SchemaRegistry.reportSchema.required;
        Map env = SchemaRegistry.environmentSchema.required;
        Map savedReport = new java.util.LinkedHashMap(required);
        Map savedEnv = new java.util.LinkedHashMap(env);
        try {
            // Each edit provokes one violation kind. Dropping session_id from the schema turns the
            // envelope key into unknown_field. Retyping created_at and the two environment entries
            // gives wrong_shape. Adding a_required gives missing_field.
            required.remove("session_id");
            required.put("created_at", new ObjectSchema(Map.of()));
            required.put("a_required", ScalarSchema.INSTANCE);
            env.put("always", new ArraySchema(ScalarSchema.INSTANCE));
            env.put("missing", ScalarSchema.INSTANCE);
            Host host = new Host(line -> { });
            Host.Reply reply = host.await(host.call("report", Map.of("sessionId", "s")));
            assertEquals("report_failed", reply.code);
            // All five violations are reported together in one IllegalStateException message.
            assertEquals("java.lang.IllegalStateException: Rejected(violations=["
                    + "created_at: wrong_shape (expected object), environment.always: wrong_shape (expected array), "
                    + "environment.missing: wrong_shape (expected scalar), session_id: unknown_field, "
                    + "a_required: missing_field])", reply.value);
        } finally {
            required.clear();
            required.putAll(savedReport);
            env.clear();
            env.putAll(savedEnv);
        }
    }

    @Test
    public void redactionMasksAllButAllowedDomains() {
        Map<Object, Object> in = new java.util.LinkedHashMap<>();
        // The null key comes out as "", the number 7 passes through unchanged, and the URL and the
        // email address are masked.
        in.put(null, List.of("see https://a.b/c?x=1 or mail me@x.org", 7));
        // The IP and api.example.com are masked as hosts, while cdn.vendor.example is kept as an
        // allowed domain.
        in.put("host", "via 10.1.2.3 to api.example.com and cdn.vendor.example");
        in.put("kv", "password=hunter2 id 0f8fa2a8-1c2d-4e5f-8a9b-0c1d2e3f4a5b");
        assertEquals(Map.of("", List.of("see <url> or mail <почта>", 7),
                "host", "via <хост> to <хост> and cdn.vendor.example",
                "kv", "password=<секрет-скрыт> id <uuid-скрыт>"), RedactionUtil.redact(in));
    }
}
