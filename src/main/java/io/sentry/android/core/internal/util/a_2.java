package io.sentry.android.core.internal.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import app.diagnostics.NetworkDiagnostics;

/**
 * Wi-Fi network callback registered by NetworkDiagnostics.startWifiMonitor: when a Wi-Fi network
 * becomes available, hands whether it is open (TRUE/FALSE, or null when unknown) to the callback.
 */
public final class a_2 extends ConnectivityManager.NetworkCallback {

    public final Context context;
    public final B1.a_2 callback;

    public a_2(Context context, B1.a_2 callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onAvailable(Network network) {
        callback.invoke(NetworkDiagnostics.isCurrentWifiOpen(context));
    }
}
