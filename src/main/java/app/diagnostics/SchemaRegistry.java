package app.diagnostics;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Schemas for the report envelope, built once when the class loads.
 */
public abstract class SchemaRegistry {

    public static final ObjectSchema environmentSchema;

    public static final ObjectSchema reportSchema;

    static {
        W1.c_2[] keyValuePairArr = new W1.c_2[1];
        W1.c_2[] keyValuePairArr2 = new W1.c_2[2];
        ScalarSchema scalarSchema = ScalarSchema.INSTANCE;
        keyValuePairArr2[0] = new W1.c_2("value", scalarSchema);
        keyValuePairArr2[1] = new W1.c_2("reason", scalarSchema);
        // each probe field: required "state", optional "value" and "reason"
        ObjectSchema objectSchema = new ObjectSchema(X1.v_2.f0(new W1.c_2("state", scalarSchema)), X1.v_2.g0(keyValuePairArr2));
        // Every listed environment field shares the same probe-field schema.
        ObjectSchema objectSchema2 = new ObjectSchema(NetworkDiagnostics.mapKeysTo(X1.l_2.m0(new String[]{"sdk_int", "android_version", "security_patch", "manufacturer", "brand", "model", "abis", "app_version", "app_build", "libbox_version", "debuggable", "always_on", "lockdown", "network_type", "metered", "roaming", "transport", "capabilities"}), objectSchema));
        W1.c_2[] keyValuePairArr3 = new W1.c_2[4];
        keyValuePairArr3[0] = new W1.c_2("always", objectSchema2);
        ObjectSchema objectSchema3 = new ObjectSchema(NetworkDiagnostics.mapKeysTo(X1.l_2.m0(new String[]{"battery_saver", "doze", "ignoring_battery_optimizations", "background_restricted", "interactive", "charging", "low_memory"}), objectSchema));
        keyValuePairArr3[1] = new W1.c_2("runtime", objectSchema3);
        keyValuePairArr3[2] = new W1.c_2("completeness", scalarSchema);
        keyValuePairArr3[3] = new W1.c_2("missing", new ArraySchema(scalarSchema));
        environmentSchema = new ObjectSchema(X1.v_2.g0(keyValuePairArr3));
        keyValuePairArr[0] = new W1.c_2("user_traffic", scalarSchema);
        // stages allows only user_traffic, and that key is required.
        W1.c_2 stagesPair = new W1.c_2("stages", NetworkDiagnostics.objectOf(keyValuePairArr));
        // The traffic, connection, runtime and group key lists come from StatsKeys, so changing a
        // list there changes what validates.
        W1.c_2 trafficPair = new W1.c_2("traffic", new ObjectSchema(NetworkDiagnostics.mapKeysTo(StatsKeys.trafficKeys, scalarSchema)));
        W1.c_2 connectionsPair = new W1.c_2("connections", new ObjectSchema(NetworkDiagnostics.mapKeysTo(StatsKeys.connectionKeys, scalarSchema)));
        d2.a_2 levels = LogLevel.entries;
        ArrayList arrayList = new ArrayList(X1.m_2.p0(levels));
        X1.b_2 levelIterator = new X1.b_2(levels);
        while (levelIterator.hasNext()) {
            // Lowercasing with Locale.ROOT keeps the key names independent of the device locale.
            String lowerCase = ((LogLevel) levelIterator.next()).name().toLowerCase(Locale.ROOT);
            j2.h_2.d(lowerCase, "toLowerCase(...)");
            arrayList.add(lowerCase);
        }
        W1.c_2[] keyValuePairArr4 = new W1.c_2[7];
        keyValuePairArr4[0] = stagesPair;
        keyValuePairArr4[1] = trafficPair;
        keyValuePairArr4[2] = connectionsPair;
        keyValuePairArr4[3] = new W1.c_2("logs", new ObjectSchema(NetworkDiagnostics.mapKeysTo(arrayList, scalarSchema)));
        keyValuePairArr4[4] = new W1.c_2("runtime", new ObjectSchema(NetworkDiagnostics.mapKeysTo(StatsKeys.runtimeKeys, scalarSchema)));
        // groups is an array, and each element must match the group object schema.
        keyValuePairArr4[5] = new W1.c_2("groups", new ArraySchema(new ObjectSchema(NetworkDiagnostics.mapKeysTo(StatsKeys.groupKeys, scalarSchema))));
        keyValuePairArr4[6] = new W1.c_2("subscription_error", scalarSchema);
        ObjectSchema metricsSchema = NetworkDiagnostics.objectOf(keyValuePairArr4);
        // metrics is the only optional top-level key. EnvelopeFactory adds it only when
        // CaltaRixService.metrics is non-null. The other five keys are always put by
        // EnvelopeFactory.
        reportSchema = new ObjectSchema(X1.v_2.g0(new W1.c_2("schema_version", scalarSchema), new W1.c_2("report_id", scalarSchema), new W1.c_2("created_at", scalarSchema), new W1.c_2("session_id", scalarSchema), new W1.c_2("environment", environmentSchema)), X1.v_2.f0(new W1.c_2("metrics", metricsSchema)));
    }
}
