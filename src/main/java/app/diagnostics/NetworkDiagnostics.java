/*
 * Network checks for the diagnostics report: a one-shot test of whether the current Wi-Fi is open,
 * a timed HTTP GET probe that turns a ConnectionTracker's stage results into a result map, and a
 * Wi-Fi network callback that can be started and stopped. startWifiMonitor always calls
 * stopWifiMonitor first, and both keep the registration in two static fields, so every instance
 * shares the same monitor state. Small helpers build map-based schemas for SchemaRegistry and map
 * numeric codes to LogLevel values.
 */
package app.diagnostics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import androidx.core.content.ContextCompat;
import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import outcome.Outcomes;
import tracking.ConnectionTracker;

public final class NetworkDiagnostics {

    public static final NetworkDiagnostics INSTANCE = new NetworkDiagnostics();

    public static final NetworkDiagnostics SHARED = new NetworkDiagnostics();

    public static final NetworkDiagnostics DEFAULT = new NetworkDiagnostics();

    /**
     * Set together only after registerNetworkCallback succeeds and cleared together by
     * stopWifiMonitor, which needs both of them to unregister.
     */
    public static WifiNetworkCallback wifiCallback;

    public static ConnectivityManager connectivityManager;

    /**
     * Maps every name to the same schema node and keeps the list order; a repeated name collapses
     * to one key. The capacity comes from the list size, with a floor of 16.
     */
    public static LinkedHashMap mapKeysTo(List list, SchemaNode schemaNode) {
        Intrinsics.checkNotNullParameter(list, "names");
        int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(list, 10));
        LinkedHashMap linkedHashMap = new LinkedHashMap(capacity < 16 ? 16 : capacity);
        Iterator it = list.iterator();
        while (it.hasNext()) {
            String name = (String) it.next();
            linkedHashMap.put(name, schemaNode);
        }
        return linkedHashMap;
    }

    /**
     * Returns TRUE when the scan result matching the active Wi-Fi lists none of the security
     * markers below, and FALSE when it lists one. Returns null when anything needed for that
     * answer is missing or an exception is thrown.
     */
    public static Boolean isCurrentWifiOpen(Context context) {
        Object result;
        Intrinsics.checkNotNullParameter(context, "context");
        // Without fine location permission the platform withholds the SSID and the scan results,
        // so no answer is possible.
        if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") != 0) {
            return null;
        }
        try {
            ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
            if (connectivityManager == null) {
                return null;
            }
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork == null) {
                return null;
            }
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
            if (networkCapabilities == null) {
                return null;
            }
            // Only a Wi-Fi active network is judged; cellular or any other transport gives null.
            if (!networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return null;
            }
            Object systemService = context.getApplicationContext().getSystemService("wifi");
            WifiManager wifiManager = systemService instanceof WifiManager ? (WifiManager) systemService : null;
            if (wifiManager == null) {
                return null;
            }
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            String ssid = connectionInfo != null ? connectionInfo.getSSID() : null;
            String trimmedSsid;
            if (ssid != null) {
                // strip the surrounding quotes of the SSID
                char[] quoteChars = {'\"'};
                // The loop strips any run of quote characters from both ends. Example: the
                // six-character SSID "Cafe", quotes included, moves start from 0 to 1, stops at C,
                // then moves end from 5 to 4 and stops at e, leaving Cafe. An SSID made only of
                // quotes leaves an empty string, which returns null below.
                int end = ssid.length() - 1;
                int start = 0;
                int fromEnd = 0;
                while (start <= end) {
                    char ch = ssid.charAt(fromEnd == 0 ? start : end);
                    int matchIndex = 0;
                    while (true) {
                        if (matchIndex >= 1) {
                            matchIndex = -1;
                            break;
                        }
                        if (ch == quoteChars[matchIndex]) {
                            break;
                        }
                        matchIndex++;
                    }
                    boolean isQuote = matchIndex >= 0;
                    if (fromEnd == 0) {
                        if (!isQuote) {
                            fromEnd = 1;
                        } else {
                            start++;
                        }
                    } else {
                        if (!isQuote) {
                            break;
                        }
                        end--;
                    }
                }
                trimmedSsid = ssid.subSequence(start, end + 1).toString();
            } else {
                trimmedSsid = null;
            }
            // The platform reports <unknown ssid> when it hides the name, and that value cannot be
            // matched against the scans.
            if (trimmedSsid == null || trimmedSsid.length() == 0 || Intrinsics.areEqual(trimmedSsid, "<unknown ssid>")) {
                return null;
            }
            List scanResults = wifiManager.getScanResults();
            if (scanResults == null) {
                return null;
            }
            ScanResult scanResult = null;
            Iterator it = scanResults.iterator();
            while (it.hasNext()) {
                ScanResult candidate = (ScanResult) it.next();
                // Scan results hold bare SSIDs, which is why the quotes were trimmed. The first
                // entry with that SSID decides, even when several access points share it.
                if (Intrinsics.areEqual(candidate.SSID, trimmedSsid)) {
                    scanResult = candidate;
                    break;
                }
            }
            if (scanResult == null) {
                return null;
            }
            String capabilities = scanResult.capabilities;
            Intrinsics.checkNotNullExpressionValue(capabilities, "capabilities");
            // The markers are matched case-sensitively as substrings of the capabilities text, so
            // a network whose capabilities carry none of them counts as open.
            List securityMarkers = CollectionsKt.listOf(new String[]{"WEP", "PSK", "EAP", "SAE", "OWE", "WAPI"});
            if (!securityMarkers.isEmpty()) {
                Iterator markerIt = securityMarkers.iterator();
                while (markerIt.hasNext()) {
                    if (StringsKt.contains(capabilities, (String) markerIt.next(), false)) {
                        return Boolean.FALSE;
                    }
                }
            }
            return Boolean.TRUE;
        } catch (Throwable th) {
            result = ResultKt.createFailure(th);
        }
        Throwable error = Outcomes.errorOf(result);
        if (error != null) {
            Log.w("WifiProtectionMonitor", "isCurrentWifiOpen: " + error.getMessage());
        }
        // A Result.Failure result means a throwable was caught. It has been logged above and maps to
        // null.
        if (result instanceof Result.Failure) {
            return null;
        }
        return (Boolean) result;
    }

    /**
     * Builds an object schema where every pair is required. Zero pairs use MapsKt.emptyMap, one pair
     * uses MapsKt.mapOf, and more use a LinkedHashMap filled in argument order.
     */
    public static ObjectSchema objectOf(Pair... pairs) {
        Map properties;
        int length = pairs.length;
        if (length == 0) {
            properties = MapsKt.emptyMap();
        } else if (length != 1) {
            LinkedHashMap map = new LinkedHashMap(MapsKt.mapCapacity(pairs.length));
            MapsKt.putAll(map, pairs);
            properties = map;
        } else {
            properties = MapsKt.mapOf(pairs[0]);
        }
        return new ObjectSchema(properties);
    }

    /**
     * Codes 0 and 1 give FATAL, 2 gives ERROR, 3 WARN and 4 INFO; every other code, negative ones
     * included, gives DEBUG.
     */
    public static LogLevel levelFromCode(int code) {
        return (code == 0 || code == 1) ? LogLevel.FATAL : code != 2 ? code != 3 ? code != 4 ? LogLevel.DEBUG : LogLevel.INFO : LogLevel.WARN : LogLevel.ERROR;
    }

    /**
     * Performs one synchronous GET of url and returns a map with failed_at, raw_error, total_ms,
     * stages, http_code and url, in that order. Any failure from building the client onward is
     * recorded in the map rather than thrown.
     */
    public static LinkedHashMap probeUrl(String url, long timeoutMs) {
        ConnectionTracker tracker = new ConnectionTracker();
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // The listener reports connection events to tracker, whose stage results and timings feed
        // both the log line and the returned map.
        clientBuilder.eventListener(new ProbeEventListener(tracker));
        Intrinsics.checkNotNullParameter(TimeUnit.MILLISECONDS, "unit");
        // The connect and read timeouts get timeoutMs, and the call timeout gets twice that. For
        // example, 5000 gives 5000, 5000 and 10000.
        clientBuilder.connectTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        clientBuilder.readTimeout(timeoutMs, TimeUnit.MILLISECONDS);
        clientBuilder.callTimeout(timeoutMs * 2, TimeUnit.MILLISECONDS);
        // With retries off, a failed connection is not attempted again, so the tracker sees a
        // single attempt.
        clientBuilder.retryOnConnectionFailure(false);
        Long totalMs = null;
        Integer httpCode = null;
        Throwable failure = null;
        try {
            OkHttpClient client = clientBuilder.build();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.method("GET", null);
            Request request = requestBuilder.build();
            Response response = client.newCall(request).execute();
            try {
                httpCode = response.code();
                ResponseBody body = response.body();
                if (body != null) {
                    // Reading the whole body brings the download into the call, so the read and
                    // call timeouts cover it as well.
                    body.bytes();
                }
            } catch (Throwable th) {
                CloseableKt.closeFinally(response, th);
                throw th;
            }
            response.close();
        } catch (Throwable th) {
            // If execute itself failed, httpCode stays null.
            failure = th;
        }
        if (failure != null) {
            ConnectionTracker.fail(tracker, failure.toString());
        }
        String stagesText = CollectionsKt.joinToString(tracker.results().entrySet(), " ", "", "", -1, "...", new TextLambda(6));
        String error = tracker.failure;
        String errorSuffix = error != null ? " err=".concat(error) : "";
        LogStore.logDebug("CaltaRixProbe", "probe " + url + " → " + stagesText + " code=" + httpCode + errorSuffix);
        ProbeStage probeStage = tracker.failedStage;
        String failedAt = null;
        if (probeStage != null) {
            failedAt = probeStage.name().toLowerCase(Locale.ROOT);
        }
        Pair failedAtPair = new Pair("failed_at", failedAt);
        Pair rawErrorPair = new Pair("raw_error", tracker.failure);
        // total_ms is the last recorded end time minus the first recorded start time, taken in the
        // maps' iteration order, and it stays null when either map is empty. Example: a first
        // start of 100 and a last end of 340 give 240.
        Collection startTimes = tracker.startTimes.values();
        Long firstStart = (Long) CollectionsKt.firstOrNull(startTimes);
        if (firstStart != null) {
            Collection endTimes = tracker.endTimes.values();
            Long lastEnd = (Long) CollectionsKt.lastOrNull(endTimes);
            if (lastEnd != null) {
                totalMs = lastEnd - firstStart;
            }
        }
        Pair totalMsPair = new Pair("total_ms", totalMs);
        Iterable stageEntries = tracker.results().entrySet();
        int capacity = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(stageEntries, 10));
        // Each stage becomes its lowercased name, mapped to its lowercased outcome name and its
        // duration_ms.
        Map stages = new LinkedHashMap(capacity < 16 ? 16 : capacity);
        for (Map.Entry entry : (Iterable<Map.Entry>) stageEntries) {
            String stageName = ((ProbeStage) entry.getKey()).name().toLowerCase(Locale.ROOT);
            StageResult stageResult = (StageResult) entry.getValue();
            String outcomeName = stageResult.outcome.name().toLowerCase(Locale.ROOT);
            stages.put(stageName, MapsKt.mapOf(new Pair("outcome", outcomeName), new Pair("duration_ms", stageResult.durationMs)));
        }
        Map summary = MapsKt.mapOf(failedAtPair, rawErrorPair, totalMsPair, new Pair("stages", stages));
        Map requestInfo = MapsKt.mapOf(new Pair("http_code", httpCode), new Pair("url", url));
        // Copying the summary into a LinkedHashMap and then adding requestInfo keeps the report
        // keys in a fixed order.
        LinkedHashMap result = new LinkedHashMap(summary);
        result.putAll(requestInfo);
        return result;
    }

    /**
     * Replaces any running monitor. The previous callback is unregistered first, and a new one is
     * registered only when fine location permission and a ConnectivityManager are both available;
     * otherwise no monitor is left running.
     */
    public synchronized void startWifiMonitor(Context context, WifiStateForwarder callback) {
        Intrinsics.checkNotNullParameter(context, "context");
        stopWifiMonitor();
        if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") != 0) {
            return;
        }
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        if (manager == null) {
            return;
        }
        // Matches Wi-Fi networks that offer internet and are not VPNs, so the VPN's own network
        // never matches.
        NetworkRequest request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build();
        WifiNetworkCallback networkCallback = new WifiNetworkCallback(context, callback);
        try {
            manager.registerNetworkCallback(request, networkCallback);
            connectivityManager = manager;
            wifiCallback = networkCallback;
        } catch (Exception e) {
            Log.e("WifiProtectionMonitor", "start failed", e);
        }
    }

    /**
     * Does nothing unless both the manager and the callback were stored. An unregister failure is
     * ignored, and both fields are cleared either way.
     */
    public synchronized void stopWifiMonitor() {
        ConnectivityManager manager = connectivityManager;
        if (manager == null) {
            return;
        }
        WifiNetworkCallback networkCallback = wifiCallback;
        if (networkCallback == null) {
            return;
        }
        try {
            manager.unregisterNetworkCallback(networkCallback);
        } catch (Throwable th) {
            ResultKt.createFailure(th);
        }
        connectivityManager = null;
        wifiCallback = null;
    }
}
