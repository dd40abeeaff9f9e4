/*
 * Plays the Flutter engine and the Android system around the plugin so tests and scripts can drive
 * it. The constructor resets the app's statics, attaches the plugin to this messenger and pumps.
 * call, listen and cancel then look up the handlers the plugin registered and hand replies and
 * events to print, which adds each line to lines and passes it to out. deliver routes every start
 * intent into a single service instance, created on demand and destroyed once it stops itself;
 * pump and waitMs run the main looper and this delivery together. run turns a script line into one
 * of these steps, and map and value turn its JSON into codec-like values.
 */
package com.caltarix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import app.diagnostics.CaltaRixPlugin;
import app.diagnostics.DefaultNetworkMonitor;
import app.diagnostics.LogStore;
import app.diagnostics.NetworkDiagnostics;
import app.diagnostics.TelemetryStore;
import com.caltarix.app.vpn.CaltaRixService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Does the hosts' part and no more: the Flutter engine's (a messenger that keeps the handlers, the
 * plugin attached to it, an Activity binding) and Android's (started services delivered to one
 * CaltaRixService, broadcasts and the main looper run, the device's Wi-Fi and VPN consent).
 * Every reply and event becomes one line, handed to {@code out}.
 */
public final class Host implements BinaryMessenger {
    static final Gson JSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    public final Application app = RuntimeEnvironment.getApplication();
    public final CaltaRixPlugin plugin = new CaltaRixPlugin();
    /**
     * Every printed line, in order; tests assert on it even when out discards them.
     */
    public final List<String> lines = new ArrayList<>();
    /**
     * Channel name to the handler object the plugin registered, either a method handler or a
     * stream handler.
     */
    final Map<String, Object> handlers = new LinkedHashMap<>();
    /**
     * Listeners the Activity binding collected; a set keeps one entry per listener, and iteration
     * follows insertion order.
     */
    final Set<PluginRegistry.ActivityResultListener> resultListeners = new LinkedHashSet<>();
    final Set<PluginRegistry.RequestPermissionsResultListener> permissionListeners = new LinkedHashSet<>();
    final Consumer<String> out;
    /**
     * Set together with service by deliver, and dropped when the service stops itself.
     */
    ServiceController<CaltaRixService> serviceController;
    public CaltaRixService service;
    public Activity activity;
    /**
     * Shared by every start delivery, including those after the service was recreated, so start
     * ids keep rising.
     */
    int startId;

    public Host(Consumer<String> out) {
        this.out = out;
        // Statics are reset before the plugin attaches, so whatever attaching sets up starts from
        // a new process's state.
        freshProcess();
        // The user gave VPN consent earlier; "revoke" takes it back, activity-result 161 gives it again.
        ShadowVpnService.setPrepareResult(null);
        // The plugin registers its handlers on this messenger through setMessageHandler.
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, this));
        pump();
    }

    /**
     * Tests share one JVM (Robolectric keeps the app's classes between them): put the app's static
     * state back as a new process starts with it.
     */
    static void freshProcess() {
        TelemetryStore.telemetryDir = null;
        TelemetryStore.eventCount = 0;
        TelemetryStore.installInfo = null;
        LogStore.logDir = null;
        LogStore.logWriter = null;
        CaltaRixService.attemptNumber = 0;
        CaltaRixService.sessionId = "";
        CaltaRixService.serverId = null;
        CaltaRixService.nodeTag = null;
        CaltaRixService.host = null;
        CaltaRixService.pendingError = null;
        CaltaRixService.state = "disconnected";
        CaltaRixService.metrics = null;
        NetworkDiagnostics.wifiCallback = null;
        NetworkDiagnostics.connectivityManager = null;
        DefaultNetworkMonitor.registration = null;
        DefaultNetworkMonitor.networkType = null;
    }

    @Override
    public void setMessageHandler(String channel, Object handler) {
        // A null handler unregisters the channel.
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    void print(String line) {
        lines.add(line);
        out.accept(line);
    }

    /** Calls a method on caltarix/vpn; the reply is printed when it comes. */
    public Reply call(String method, Map<String, Object> args) {
        // The answer may come during the handler, during the pump or later from another thread;
        // await polls the returned object.
        Reply reply = new Reply(method);
        ((MethodChannel.MethodCallHandler) handlers.get("caltarix/vpn")).onMethodCall(new MethodCall(method, args), reply);
        pump();
        return reply;
    }

    /**
     * Subscribes with a sink that prints each event as the word event, the channel and the event's
     * JSON.
     */
    public void listen(String channel) {
        ((EventChannel.StreamHandler) handlers.get(channel)).onListen(null, event -> print("event " + channel + " " + JSON.toJson(event)));
        pump();
    }

    public void cancel(String channel) {
        ((EventChannel.StreamHandler) handlers.get(channel)).onCancel(null);
        pump();
    }

    /** Lets background threads and the main looper run for ms, the clock moving with real time. */
    public void waitMs(long ms) {
        // Steps of 10 ms, rounded up: waitMs(25) runs three steps, 30 ms. Each step sleeps in real
        // time for background threads, then moves the main looper by the same 10 ms and delivers
        // started services.
        for (long done = 0; done < ms; done += 10) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            deliverServices();
        }
        // One last pump runs whatever the final step posted.
        pump();
    }

    /** Waits (at most 30 s) until the reply has come. */
    public Reply await(Reply reply) {
        // text is volatile, so an answer set on another thread is seen here.
        for (int i = 0; i < 3000 && reply.text == null; i++) {
            waitMs(10);
        }
        return reply;
    }

    /** A start intent the system sends (boot, always-on): its extras as given; null extras, a null intent (a restart). */
    public void service(Map<String, Object> extras) {
        // A null map gives a null intent, as the system hands a restarted sticky service; an empty
        // map gives an intent with no extras.
        Intent intent = extras == null ? null : new Intent(app, CaltaRixService.class);
        for (Map.Entry<String, Object> e : extras == null ? Map.<String, Object>of().entrySet() : extras.entrySet()) {
            Object v = e.getValue();
            // Booleans stay boolean extras, intent_action becomes the action, and every other
            // value is put as its string form, so 5 arrives as "5".
            if (v instanceof Boolean) {
                intent.putExtra(e.getKey(), (Boolean) v);
            } else if (e.getKey().equals("intent_action")) {
                intent.setAction((String) v);
            } else {
                intent.putExtra(e.getKey(), String.valueOf(v));
            }
        }
        deliver(intent);
        pump();
    }

    /** The device boots: the system sends BOOT_COMPLETED, and the receivers the app's manifest declares get it. */
    public void boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        pump();
    }

    /** The user revokes VPN consent in the system settings. */
    public void revoke() {
        // A non-null prepare intent means consent is missing; a running service is also told it
        // was revoked.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.action.CONFIRM"));
        if (service != null) {
            service.onRevoke();
        }
        pump();
    }

    public void activity() {
        // setup takes the Activity through create, start and resume, and the binding files its
        // listeners in Host's sets.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin.onAttachedToActivity(new ActivityPluginBinding() {
            @Override
            public Activity getActivity() {
                return activity;
            }

            @Override
            public void addActivityResultListener(PluginRegistry.ActivityResultListener l) {
                resultListeners.add(l);
            }

            @Override
            public void removeActivityResultListener(PluginRegistry.ActivityResultListener l) {
                resultListeners.remove(l);
            }

            @Override
            public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener l) {
                permissionListeners.add(l);
            }

            @Override
            public void removeRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener l) {
                permissionListeners.remove(l);
            }
        });
        pump();
    }

    public void activityResult(int requestCode, int resultCode) {
        // Only an OK result for consent restores it, and this happens before the listeners run, so
        // they can start the VPN.
        if (requestCode == 161 && resultCode == Activity.RESULT_OK) {
            ShadowVpnService.setPrepareResult(null);
        }
        // A copy is iterated, so a listener may remove itself while being called.
        for (PluginRegistry.ActivityResultListener l : new ArrayList<>(resultListeners)) {
            l.onActivityResult(requestCode, resultCode, null);
        }
        pump();
    }

    public void permissionResult(int requestCode, boolean granted, String... permissions) {
        if (granted) {
            // Granting first means permission checks made inside the listeners already see the
            // grant.
            grant(permissions);
        }
        int[] results = new int[permissions.length];
        // 0 and -1 are PackageManager's PERMISSION_GRANTED and PERMISSION_DENIED, one per
        // permission.
        Arrays.fill(results, granted ? 0 : -1);
        for (PluginRegistry.RequestPermissionsResultListener l : new ArrayList<>(permissionListeners)) {
            l.onRequestPermissionsResult(requestCode, permissions, results);
        }
        pump();
    }

    public void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /** The device joins a Wi-Fi network whose scan shows these capabilities. */
    public void wifi(String ssid, String capabilities) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The active network becomes a connected Wi-Fi one with the internet capability.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Android reports the connected SSID in double quotes, while the scan result carries it
        // bare with the given capabilities.
        shadowOf(info).setSSID("\"" + ssid + "\"");
        WifiManager wifi = app.getSystemService(WifiManager.class);
        shadowOf(wifi).setConnectionInfo(info);
        ScanResult scan = new ScanResult();
        scan.SSID = ssid;
        scan.capabilities = capabilities;
        shadowOf(wifi).setScanResults(List.of(scan));
        // Each registered callback hears about the new network, iterated over a copy so a callback
        // may unregister.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            callback.onAvailable(cm.getActiveNetwork());
        }
        pump();
    }

    /** Runs what is due on the main looper and delivers the services the app started. */
    public void pump() {
        // Five rounds, because looper work can start services and a started service can post
        // looper work; anything still pending after that waits for the next pump or waitMs.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverServices();
        }
    }

    void deliverServices() {
        Intent intent;
        // Drains every start the app made since the last round, in order.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliver(intent);
        }
        // Android destroys a service that stopped itself.
        if (service != null && shadowOf(service).isStoppedBySelf()) {
            print("service stopped (foreground removed: " + shadowOf(service).isForegroundStopped() + ")");
            // Nulling service lets the next start build a new instance.
            serviceController.destroy();
            service = null;
        }
    }

    void deliver(Intent intent) {
        // The first intent both creates the service and is its first start.
        if (service == null) {
            serviceController = Robolectric.buildService(CaltaRixService.class, intent).create();
            service = serviceController.get();
        }
        // A null intent bypasses the controller and calls onStartCommand directly, as on a
        // restart.
        if (intent == null) {
            service.onStartCommand(null, 0, ++startId);
        } else {
            serviceController.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Runs one script line; see README. */
    public void run(String line) {
        // At most three words, so the third keeps the rest of the line, spaces and all: in call m
        // {"a": 1} the JSON stays whole.
        String[] w = line.trim().split("\\s+", 3);
        switch (w[0]) {
            // A call without arguments gets an empty map.
            case "call" -> call(w[1], w.length > 2 ? map(w[2]) : Map.of());
            case "listen" -> listen(w[1]);
            case "cancel" -> cancel(w[1]);
            case "wait" -> waitMs(Long.parseLong(w[1]));
            // Everything after "service " is JSON, so "service null" delivers a null intent and a
            // bare "service" an intent with no extras.
            case "service" -> service(w.length > 1 ? map(line.trim().substring(8)) : Map.of());
            case "boot" -> boot();
            case "revoke" -> revoke();
            case "activity" -> activity();
            case "activity-result" -> activityResult(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
            // Code 163 is answered for the notification permission, any other code for fine
            // location.
            case "permission-result" -> permissionResult(Integer.parseInt(w[1]), w[2].equals("granted"),
                    w[1].equals("163") ? "android.permission.POST_NOTIFICATIONS" : "android.permission.ACCESS_FINE_LOCATION");
            case "grant" -> grant(w[1]);
            // Without capabilities the scan shows an empty string.
            case "wifi" -> wifi(w[1], w.length > 2 ? w[2] : "");
            default -> throw new IllegalArgumentException("unknown step: " + line);
        }
    }

    /** JSON to the values Flutter's codec hands a plugin: Map, List, String, Boolean, Integer/Long, Double. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> map(String json) {
        // A JSON null yields a null map, which service turns into a null intent.
        return (Map<String, Object>) value(JsonParser.parseString(json));
    }

    static Object value(JsonElement e) {
        if (e.isJsonNull()) {
            return null;
        }
        if (e.isJsonObject()) {
            // A LinkedHashMap keeps the JSON's key order.
            Map<String, Object> m = new LinkedHashMap<>();
            e.getAsJsonObject().entrySet().forEach(x -> m.put(x.getKey(), value(x.getValue())));
            return m;
        }
        if (e.isJsonArray()) {
            List<Object> l = new ArrayList<>();
            e.getAsJsonArray().forEach(x -> l.add(value(x)));
            return l;
        }
        var p = e.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isString()) {
            return p.getAsString();
        }
        // Whole numbers under 9e15, inside the range doubles hold exactly, become Integer when
        // they fit and Long otherwise: 1500 gives Integer, 5000000000 gives Long, and 1.5 stays
        // Double.
        double d = p.getAsDouble();
        if (d == Math.rint(d) && Math.abs(d) < 9e15) {
            long l = p.getAsLong();
            return l == (int) l ? (Object) (int) l : (Object) l;
        }
        return d;
    }

    /** A MethodChannel.Result that prints itself and keeps what it got. */
    public final class Reply implements MethodChannel.Result {
        public final String method;
        /**
         * Null until an answer arrives; volatile because await reads it on the test thread.
         */
        public volatile String text;
        /**
         * The result on success, the message on error.
         */
        public Object value;
        /**
         * Set only by error.
         */
        public String code;

        Reply(String method) {
            this.method = method;
        }

        @Override
        public void success(Object result) {
            value = result;
            // A null result prints as success null.
            done("success " + JSON.toJson(result));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            value = errorMessage;
            done("error " + errorCode + " " + errorMessage);
        }

        @Override
        public void notImplemented() {
            // Leaves value and code null.
            done("notImplemented");
        }

        void done(String line) {
            // text is set before the line is printed, so anyone who sees the line also sees the
            // answer.
            text = line;
            print(method + ": " + line);
        }
    }
}
