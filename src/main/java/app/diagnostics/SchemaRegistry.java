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
        kotlin.Pair[] keyValuePairArr = new kotlin.Pair[1];
        kotlin.Pair[] keyValuePairArr2 = new kotlin.Pair[2];
        ScalarSchema scalarSchema = ScalarSchema.INSTANCE;
        keyValuePairArr2[0] = new kotlin.Pair("value", scalarSchema);
        keyValuePairArr2[1] = new kotlin.Pair("reason", scalarSchema);
        // each probe field: required "state", optional "value" and "reason"
        ObjectSchema objectSchema = new ObjectSchema(kotlin.collections.MapsKt.mapOf(new kotlin.Pair("state", scalarSchema)), kotlin.collections.MapsKt.mapOf(keyValuePairArr2));
        // Every listed environment field shares the same probe-field schema.
        ObjectSchema objectSchema2 = new ObjectSchema(NetworkDiagnostics.mapKeysTo(kotlin.collections.CollectionsKt.listOf(new String[]{"sdk_int", "android_version", "security_patch", "manufacturer", "brand", "model", "abis", "app_version", "app_build", "libbox_version", "debuggable", "always_on", "lockdown", "network_type", "metered", "roaming", "transport", "capabilities"}), objectSchema));
        kotlin.Pair[] keyValuePairArr3 = new kotlin.Pair[4];
        keyValuePairArr3[0] = new kotlin.Pair("always", objectSchema2);
        ObjectSchema objectSchema3 = new ObjectSchema(NetworkDiagnostics.mapKeysTo(kotlin.collections.CollectionsKt.listOf(new String[]{"battery_saver", "doze", "ignoring_battery_optimizations", "background_restricted", "interactive", "charging", "low_memory"}), objectSchema));
        keyValuePairArr3[1] = new kotlin.Pair("runtime", objectSchema3);
        keyValuePairArr3[2] = new kotlin.Pair("completeness", scalarSchema);
        keyValuePairArr3[3] = new kotlin.Pair("missing", new ArraySchema(scalarSchema));
        environmentSchema = new ObjectSchema(kotlin.collections.MapsKt.mapOf(keyValuePairArr3));
        keyValuePairArr[0] = new kotlin.Pair("user_traffic", scalarSchema);
        // stages allows only user_traffic, and that key is required.
        kotlin.Pair stagesPair = new kotlin.Pair("stages", NetworkDiagnostics.objectOf(keyValuePairArr));
        // The traffic, connection, runtime and group key lists come from StatsKeys, so changing a
        // list there changes what validates.
        kotlin.Pair trafficPair = new kotlin.Pair("traffic", new ObjectSchema(NetworkDiagnostics.mapKeysTo(StatsKeys.TRAFFIC_KEYS, scalarSchema)));
        kotlin.Pair connectionsPair = new kotlin.Pair("connections", new ObjectSchema(NetworkDiagnostics.mapKeysTo(StatsKeys.CONNECTION_KEYS, scalarSchema)));
        kotlin.enums.EnumEntries levels = LogLevel.ENTRIES;
        ArrayList arrayList = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(levels, 10));
        java.util.Iterator levelIterator = levels.iterator();
        while (levelIterator.hasNext()) {
            // Lowercasing with Locale.ROOT keeps the key names independent of the device locale.
            String lowerCase = ((LogLevel) levelIterator.next()).name().toLowerCase(Locale.ROOT);
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
            arrayList.add(lowerCase);
        }
        kotlin.Pair[] keyValuePairArr4 = new kotlin.Pair[7];
        keyValuePairArr4[0] = stagesPair;
        keyValuePairArr4[1] = trafficPair;
        keyValuePairArr4[2] = connectionsPair;
        keyValuePairArr4[3] = new kotlin.Pair("logs", new ObjectSchema(NetworkDiagnostics.mapKeysTo(arrayList, scalarSchema)));
        keyValuePairArr4[4] = new kotlin.Pair("runtime", new ObjectSchema(NetworkDiagnostics.mapKeysTo(StatsKeys.RUNTIME_KEYS, scalarSchema)));
        // groups is an array, and each element must match the group object schema.
        keyValuePairArr4[5] = new kotlin.Pair("groups", new ArraySchema(new ObjectSchema(NetworkDiagnostics.mapKeysTo(StatsKeys.OUTBOUND_KEYS, scalarSchema))));
        keyValuePairArr4[6] = new kotlin.Pair("subscription_error", scalarSchema);
        ObjectSchema metricsSchema = NetworkDiagnostics.objectOf(keyValuePairArr4);
        // metrics is the only optional top-level key. EnvelopeFactory adds it only when
        // CaltaRixService.metrics is non-null. The other five keys are always put by
        // EnvelopeFactory.
        reportSchema = new ObjectSchema(kotlin.collections.MapsKt.mapOf(new kotlin.Pair("schema_version", scalarSchema), new kotlin.Pair("report_id", scalarSchema), new kotlin.Pair("created_at", scalarSchema), new kotlin.Pair("session_id", scalarSchema), new kotlin.Pair("environment", environmentSchema)), kotlin.collections.MapsKt.mapOf(new kotlin.Pair("metrics", metricsSchema)));
    }
}
