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
     * Only the key set is kept from this throwaway call. Its random id and timestamp are
     * discarded.
     */
    public static final Set baseKeys = baseFields("").keySet();

    public static Y1.f_2 create(Context context, String str) {
        j2.h_2.e(context, "context");
        Y1.f_2 envelope = new Y1.f_2(8);
        envelope.putAll(baseFields(str));
        envelope.put("environment", android.support.v4.media.session.a_2.e(context).c());
        TrafficMetrics trafficMetrics = CaltaRixService.metrics;
        if (trafficMetrics != null) {
            envelope.put("metrics", trafficMetrics.snapshot());
        }
        return X1.v_2.d0(envelope);
    }

    public static Map baseFields(String str) {
        W1.c_2[] keyValuePairArr = new W1.c_2[4];
        Integer schemaVersion = 2;
        keyValuePairArr[0] = new W1.c_2("schema_version", schemaVersion);
        String string = UUID.randomUUID().toString();
        j2.h_2.d(string, "toString(...)");
        // Dashes are removed, so the 36-character UUID string becomes 32 hex characters.
        String reportId = p2.q_2.r0(string, "-", "");
        keyValuePairArr[1] = new W1.c_2("report_id", reportId);
        // The date is formatted in UTC so the literal Z suffix is accurate. Locale.US keeps the
        // digits ASCII on every device.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String strFormat = simpleDateFormat.format(new Date());
        j2.h_2.d(strFormat, "format(...)");
        keyValuePairArr[2] = new W1.c_2("created_at", strFormat);
        keyValuePairArr[3] = new W1.c_2("session_id", str);
        return X1.v_2.g0(keyValuePairArr);
    }
}
