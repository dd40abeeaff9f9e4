package app.diagnostics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;


/**
 * Wi-Fi network callback registered by NetworkDiagnostics.startWifiMonitor: when a Wi-Fi network
 * becomes available, hands whether it is open (TRUE/FALSE, or null when unknown) to the callback.
 */
public final class WifiNetworkCallback extends ConnectivityManager.NetworkCallback {

    public final Context context;
    public final WifiStateForwarder callback;

    public WifiNetworkCallback(Context context, WifiStateForwarder callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void onAvailable(Network network) {
        callback.invoke(NetworkDiagnostics.isCurrentWifiOpen(context));
    }
}
