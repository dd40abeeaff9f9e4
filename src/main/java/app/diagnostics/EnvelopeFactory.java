/*
 * Assembles the top-level diagnostics report map. baseFields supplies four identity fields, and
 * create adds the collected environment and, when the VPN service has published traffic metrics, a
 * snapshot of them under metrics. The result is a read-only map whose keys are the ones
 * reportSchema in SchemaRegistry describes.
 */
package app.diagnostics;

import android.content.Context;

import com.caltarix.app.vpn.CaltaRixService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

public abstract class EnvelopeFactory {

    /**
     * Built once at class load, and only the key set is kept, so the four key names are known
     * without a real session.
     */
    public static final Set baseKeys = baseFields("").keySet();

    public static Map create(Context context, String sessionId) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        Map envelope = kotlin.collections.MapsKt.createMapBuilder(8);
        envelope.putAll(baseFields(sessionId));
        envelope.put("environment", EnvironmentCollector.collect(context).asMap());
        TrafficMetrics trafficMetrics = CaltaRixService.metrics;
        if (trafficMetrics != null) {
            envelope.put("metrics", trafficMetrics.snapshot());
        }
        return kotlin.collections.MapsKt.build(envelope);
    }

    public static Map baseFields(String sessionId) {
        kotlin.Pair[] fields = new kotlin.Pair[4];
        fields[0] = new kotlin.Pair("schema_version", 2);
        String uuid = UUID.randomUUID().toString();
        // A random UUID without its four hyphens, giving 32 hex characters.
        String reportId = kotlin.text.StringsKt.replace(uuid, "-", "", false);
        fields[1] = new kotlin.Pair("report_id", reportId);
        // A new formatter is made on each call and pinned to UTC with a literal Z, so the
        // timestamp has second precision.
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String createdAt = utcFormat.format(new Date());
        fields[2] = new kotlin.Pair("created_at", createdAt);
        fields[3] = new kotlin.Pair("session_id", sessionId);
        return kotlin.collections.MapsKt.mapOf(fields);
    }
}
