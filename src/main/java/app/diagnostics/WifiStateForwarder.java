package app.diagnostics;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.EventChannel;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Kind 2: Wi-Fi monitor callback. The network callback runs off the main thread, so the value
 * (Boolean or null from isCurrentWifiOpen) is posted to the plugin's wifiSink on the main looper.
 */
@SuppressWarnings("rawtypes")
public final class WifiStateForwarder implements Function1 {

    public final int kind;
    public final Object owner;

    public WifiStateForwarder(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public Object invoke(Object event) {
        switch (kind) {
            case 2: {
                CaltaRixPlugin plugin = (CaltaRixPlugin) owner;
                new Handler(Looper.getMainLooper()).post(() -> {
                    // The sink is read when the task runs; without a listener the event is dropped.
                    EventChannel.EventSink sink = plugin.wifiSink;
                    if (sink != null) {
                        sink.success(event);
                    }
                });
                return Unit.INSTANCE;
            }
            default:
                throw new IllegalStateException("WifiStateForwarder: kind " + kind);
        }
    }
}
