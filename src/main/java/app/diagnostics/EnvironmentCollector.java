/*
 * Reads device, build, app, setting, network, power and memory facts into an EnvironmentSnapshot
 * made of two ordered maps, "always" and "runtime". The active network's capabilities are fetched
 * once at the start and shared by the roaming, transport and capabilities readers. Every reading
 * passes through put, which turns a value, a null or a throw into a MetricStatus. Because both
 * maps are LinkedHashMaps, the order of the put calls is the key order of the snapshot.
 */
package app.diagnostics;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;

import config.ConfigStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Environment collector. Keys are exactly SchemaRegistry's "always" and "runtime" lists, in
 * that order; every entry is read on its own, so one failure never stops the rest.
 */
public final class EnvironmentCollector {

    /**
     * Reason recorded for readings whose platform call needs API level 28 (Build.VERSION_CODES.P);
     * used by roaming and background_restricted.
     */
    private static final String API_28 = "api<28";
    /**
     * Reason recorded by the three capability-based readers when caps is null.
     */
    private static final String NO_NETWORK = "нет активной сети";

    /**
     * Static-only holder; never instantiated.
     */
    private EnvironmentCollector() {
    }

    public static EnvironmentSnapshot collect(Context context) {
        // The active network's capabilities, looked up once; a throw counts as no active network.
        NetworkCapabilities found;
        // A null ConnectivityManager throws inside the try, so caps ends up null, exactly as when
        // no capabilities are returned.
        try {
            ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
            found = cm.getNetworkCapabilities(cm.getActiveNetwork());
        } catch (Throwable t) {
            found = null;
        }
        // found is assigned in two branches, so it is not effectively final; this final copy is
        // what the lambdas below capture.
        final NetworkCapabilities caps = found;

        Map always = new LinkedHashMap();
        put(always, "sdk_int", () -> Build.VERSION.SDK_INT);
        put(always, "android_version", () -> Build.VERSION.RELEASE);
        put(always, "security_patch", () -> Build.VERSION.SECURITY_PATCH);
        put(always, "manufacturer", () -> Build.MANUFACTURER);
        put(always, "brand", () -> Build.BRAND);
        put(always, "model", () -> Build.MODEL);
        // Joined with commas, e.g. "arm64-v8a,armeabi-v7a".
        put(always, "abis", () -> String.join(",", Build.SUPPORTED_ABIS));
        // If packageInfo throws (e.g. NameNotFoundException), put records that exception's
        // toString instead of aborting.
        put(always, "app_version", () -> packageInfo(context).versionName);
        put(always, "app_build", () -> {
            PackageInfo info = packageInfo(context);
            // The ternary widens versionCode to long, so the reading is a Long on every API level.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : (long) info.versionCode;
        });
        put(always, "libbox_version", () -> io.nekohasekai.libbox.Libbox.version());
        // True only when the FLAG_DEBUGGABLE bit is set in the application flags.
        put(always, "debuggable", () -> (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        put(always, "always_on", () -> ConfigStore.getBoolean(context, "always_on"));
        put(always, "lockdown", () -> ConfigStore.getBoolean(context, "lockdown"));
        put(always, "network_type", () -> DefaultNetworkMonitor.currentNetworkType(context));
        // Asks ConnectivityManager directly rather than using caps, so this reading does not
        // depend on the shared lookup above.
        put(always, "metered", () -> context.getSystemService(ConnectivityManager.class).isActiveNetworkMetered());
        put(always, "roaming", () -> {
            // The API check comes first, so a pre-28 device reports API_28 even when there is no
            // active network.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                return new UnavailableState(API_28);
            }
            if (caps == null) {
                return new UnavailableState(NO_NETWORK);
            }
            // Roaming is the inverse of NET_CAPABILITY_NOT_ROAMING: a network without that
            // capability reads true.
            return !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
        });
        put(always, "transport", () -> {
            if (caps == null) {
                return new UnavailableState(NO_NETWORK);
            }
            // Names are added in this fixed order, so a VPN over Wi-Fi gives "wifi,vpn"; a network
            // with none of the five transports gives an empty text that is still Measured.
            List names = new ArrayList();
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) names.add("wifi");
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) names.add("cellular");
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) names.add("ethernet");
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) names.add("vpn");
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) names.add("bluetooth");
            return String.join(",", names);
        });
        put(always, "capabilities", () -> {
            if (caps == null) {
                return new UnavailableState(NO_NETWORK);
            }
            List names = new ArrayList();
            // Same scheme as transport, e.g. a validated unmetered home network gives
            // "internet,validated,not_metered,not_vpn,not_restricted".
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) names.add("internet");
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) names.add("validated");
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) names.add("captive_portal");
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) names.add("not_metered");
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) names.add("not_vpn");
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)) names.add("not_restricted");
            return String.join(",", names);
        });

        Map runtime = new LinkedHashMap();
        // Each runtime reader fetches its own system service; a null service throws and becomes an
        // UnavailableState for that key only.
        put(runtime, "battery_saver", () -> context.getSystemService(PowerManager.class).isPowerSaveMode());
        put(runtime, "doze", () -> context.getSystemService(PowerManager.class).isDeviceIdleMode());
        put(runtime, "ignoring_battery_optimizations",
                () -> context.getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(context.getPackageName()));
        put(runtime, "background_restricted", () -> Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                ? new UnavailableState(API_28)
                : context.getSystemService(ActivityManager.class).isBackgroundRestricted());
        put(runtime, "interactive", () -> context.getSystemService(PowerManager.class).isInteractive());
        put(runtime, "charging", () -> context.getSystemService(BatteryManager.class).isCharging());
        put(runtime, "low_memory", () -> {
            // getMemoryInfo fills the MemoryInfo passed in; lowMemory is read from it afterwards.
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            context.getSystemService(ActivityManager.class).getMemoryInfo(mi);
            return mi.lowMemory;
        });
        return new EnvironmentSnapshot(always, runtime);
    }

    /**
     * Flags 0 asks for no extra sections; the broad throws clause lets the Callable readers pass
     * the exception on to put.
     */
    private static PackageInfo packageInfo(Context context) throws Exception {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    /**
     * A value read normally becomes MeasuredState, null becomes "нет данных", a throw becomes
     * its toString; a reader may also return an UnavailableState itself.
     */
    private static void put(Map map, String key, Callable<Object> reader) {
        MetricStatus status;
        try {
            Object value = reader.call();
            if (value == null) {
                status = new UnavailableState("нет данных");
            } else if (value instanceof MetricStatus) {
                status = (MetricStatus) value;
            } else {
                status = new MeasuredState(value);
            }
        } catch (Throwable t) {
            // For example, a missing service yields the NullPointerException's toString as the
            // reason.
            status = new UnavailableState(t.toString());
        }
        // A repeated key would replace the earlier status while keeping its original position in
        // the LinkedHashMap.
        map.put(key, status);
    }
}
