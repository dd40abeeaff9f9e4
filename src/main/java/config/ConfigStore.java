package config;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/**
 * Boot state shared by the plugin and the service: the saved copy of the config and the
 * preferences a start from the system needs. Both live in device-protected storage, because a
 * boot or always-on start can run before the first unlock.
 */
public final class ConfigStore {

    private ConfigStore() {
    }

    private static Context deviceProtected(Context ctx) {
        return ctx.isDeviceProtectedStorage() ? ctx : ctx.createDeviceProtectedStorageContext();
    }

    public static SharedPreferences prefs(Context ctx) {
        return deviceProtected(ctx).getSharedPreferences("caltarix_boot", Context.MODE_PRIVATE);
    }

    /** The boot copy of the config, written by the plugin. */
    public static File configFile(Context ctx) {
        return new File(deviceProtected(ctx).getFilesDir(), "boot_config.json");
    }

    /** Text of the boot config, or null if it is missing, unreadable or blank. */
    public static String readConfig(Context ctx) {
        try {
            File file = configFile(ctx);
            if (!file.isFile()) {
                return null;
            }
            String text = FilesKt.readText(file, Charsets.UTF_8);
            return text.trim().isEmpty() ? null : text;
        } catch (Throwable e) {
            return null;
        }
    }

    public static String getString(Context ctx, String key) {
        return prefs(ctx).getString(key, null);
    }

    public static void setAlwaysOn(Context ctx, boolean alwaysOn, boolean lockdown) {
        prefs(ctx).edit().putBoolean("always_on", alwaysOn).putBoolean("lockdown", lockdown).apply();
    }

    /** null when the key was never stored or cannot be read. */
    public static Boolean getBoolean(Context ctx, String key) {
        try {
            SharedPreferences prefs = prefs(ctx);
            if (!prefs.contains(key)) {
                return null;
            }
            return prefs.getBoolean(key, false);
        } catch (Throwable e) {
            return null;
        }
    }

    public static Boolean isLaunchWithSystemEnabled(Context ctx) {
        try {
            return prefs(ctx).getBoolean("launch_with_system", false);
        } catch (Throwable e) {
            return false;
        }
    }
}
