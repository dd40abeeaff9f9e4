/*
 * Turns each status broadcast from the service into an event map and sends it to the plugin's
 * status sink on the receiving thread. Both extras are read from the Intent as they come.
 */
package app.diagnostics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;

/**
 * Kind 1: receiver of the service's status broadcast (com.caltarix.app.VPN_STATUS). Forwards
 * {"state", "error" when present} to the plugin's statusSink.
 */
public final class StatusReceiver extends BroadcastReceiver {

    public final int kind;
    public final Object owner;

    public StatusReceiver(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 1: {
                EventChannel.EventSink sink = ((CaltaRixPlugin) owner).statusSink;
                // With no active listener the broadcast is dropped; it is not queued for a later
                // listener.
                if (sink == null) {
                    return;
                }
                HashMap<String, Object> event = new HashMap<>();
                // state is put even when the extra is absent, in which case its value is null.
                event.put("state", intent.getStringExtra("state"));
                String error = intent.getStringExtra("error");
                // error is left out entirely, rather than sent as null, when the broadcast carries
                // none.
                if (error != null) {
                    event.put("error", error);
                }
                sink.success(event);
                break;
            }
            default:
                // Only kind 1 is handled; any other kind is a construction error.
                throw new IllegalStateException("StatusReceiver: kind " + kind);
        }
    }
}
