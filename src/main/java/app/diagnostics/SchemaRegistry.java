/*
 * Builds, once at class load, the schema trees that describe a diagnostics report.
 * environmentSchema covers the environment section: two groups of named probe fields plus
 * completeness and missing. reportSchema nests it under environment, beside the four identity
 * fields and an optional metrics section. Every leaf is the shared ScalarSchema.INSTANCE, and the
 * key lists come from literal arrays here, from StatsKeys and from the LogLevel constants, so
 * adding a reported field means adding its key here too.
 */
package app.diagnostics;

import java.util.ArrayList;
import java.util.Locale;

public abstract class SchemaRegistry {

    public static final ObjectSchema environmentSchema;

    public static final ObjectSchema reportSchema;

    static {
        kotlin.Pair[] stagesEntries = new kotlin.Pair[1];
        kotlin.Pair[] probeOptionalPairs = new kotlin.Pair[2];
        ScalarSchema scalarSchema = ScalarSchema.INSTANCE;
        probeOptionalPairs[0] = new kotlin.Pair("value", scalarSchema);
        probeOptionalPairs[1] = new kotlin.Pair("reason", scalarSchema);
        // each probe field: required "state", optional "value" and "reason"
        ObjectSchema probeFieldSchema = new ObjectSchema(kotlin.collections.MapsKt.mapOf(new kotlin.Pair("state", scalarSchema)), kotlin.collections.MapsKt.mapOf(probeOptionalPairs));
        // All eighteen always keys and all seven runtime keys share the same probeFieldSchema
        // instance, which describes each of them as an object with a required state and an
        // optional value and reason.
        ObjectSchema alwaysSchema = new ObjectSchema(NetworkDiagnostics.mapKeysTo(kotlin.collections.CollectionsKt.listOf(new String[]{"sdk_int", "android_version", "security_patch", "manufacturer", "brand", "model", "abis", "app_version", "app_build", "libbox_version", "debuggable", "always_on", "lockdown", "network_type", "metered", "roaming", "transport", "capabilities"}), probeFieldSchema));
        kotlin.Pair[] environmentPairs = new kotlin.Pair[4];
        environmentPairs[0] = new kotlin.Pair("always", alwaysSchema);
        ObjectSchema runtimeSchema = new ObjectSchema(NetworkDiagnostics.mapKeysTo(kotlin.collections.CollectionsKt.listOf(new String[]{"battery_saver", "doze", "ignoring_battery_optimizations", "background_restricted", "interactive", "charging", "low_memory"}), probeFieldSchema));
        environmentPairs[1] = new kotlin.Pair("runtime", runtimeSchema);
        environmentPairs[2] = new kotlin.Pair("completeness", scalarSchema);
        // missing is a list whose items are scalars.
        environmentPairs[3] = new kotlin.Pair("missing", new ArraySchema(scalarSchema));
        environmentSchema = new ObjectSchema(kotlin.collections.MapsKt.mapOf(environmentPairs));
        stagesEntries[0] = new kotlin.Pair("user_traffic", scalarSchema);
        // The stages object in metrics holds only user_traffic, as a required scalar.
        kotlin.Pair stagesPair = new kotlin.Pair("stages", NetworkDiagnostics.objectOf(stagesEntries));
        kotlin.Pair trafficPair = new kotlin.Pair("traffic", new ObjectSchema(NetworkDiagnostics.mapKeysTo(StatsKeys.TRAFFIC_KEYS, scalarSchema)));
        kotlin.Pair connectionsPair = new kotlin.Pair("connections", new ObjectSchema(NetworkDiagnostics.mapKeysTo(StatsKeys.CONNECTION_KEYS, scalarSchema)));
        kotlin.enums.EnumEntries levels = LogLevel.ENTRIES;
        ArrayList levelNames = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(levels, 10));
        java.util.Iterator levelIterator = levels.iterator();
        while (levelIterator.hasNext()) {
            // The log level keys are the lowercased names of every LogLevel constant in
            // declaration order, so FATAL becomes fatal.
            String levelName = ((LogLevel) levelIterator.next()).name().toLowerCase(Locale.ROOT);
            levelNames.add(levelName);
        }
        kotlin.Pair[] metricsPairs = new kotlin.Pair[7];
        metricsPairs[0] = stagesPair;
        metricsPairs[1] = trafficPair;
        metricsPairs[2] = connectionsPair;
        metricsPairs[3] = new kotlin.Pair("logs", new ObjectSchema(NetworkDiagnostics.mapKeysTo(levelNames, scalarSchema)));
        metricsPairs[4] = new kotlin.Pair("runtime", new ObjectSchema(NetworkDiagnostics.mapKeysTo(StatsKeys.RUNTIME_KEYS, scalarSchema)));
        // groups is a list in which each item is an object keyed by StatsKeys.OUTBOUND_KEYS.
        metricsPairs[5] = new kotlin.Pair("groups", new ArraySchema(new ObjectSchema(NetworkDiagnostics.mapKeysTo(StatsKeys.OUTBOUND_KEYS, scalarSchema))));
        metricsPairs[6] = new kotlin.Pair("subscription_error", scalarSchema);
        // objectOf makes all seven metrics keys required within metrics, even though metrics
        // itself is optional. The runtime key here is separate from the environment's runtime
        // group and has its own keys.
        ObjectSchema metricsSchema = NetworkDiagnostics.objectOf(metricsPairs);
        // metrics is the only optional top-level key. EnvelopeFactory adds it only when
        // CaltaRixService.metrics is non-null. The other five keys are always put by
        // EnvelopeFactory.
        reportSchema = new ObjectSchema(kotlin.collections.MapsKt.mapOf(new kotlin.Pair("schema_version", scalarSchema), new kotlin.Pair("report_id", scalarSchema), new kotlin.Pair("created_at", scalarSchema), new kotlin.Pair("session_id", scalarSchema), new kotlin.Pair("environment", environmentSchema)), kotlin.collections.MapsKt.mapOf(new kotlin.Pair("metrics", metricsSchema)));
    }
}
