/*
 * ConnectivityManager callback that forwards availability and capability changes to
 * DefaultNetworkMonitor.updateDefaultInterface. That method updates the cached transport and the
 * core's default interface.
 */
package app.diagnostics;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import kotlin.jvm.internal.Intrinsics;
import registry.NetworkRegistration;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    @Override
    public final void onAvailable(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        NetworkRegistration current = DefaultNetworkMonitor.registration;
        // onAvailable receives no capabilities, so they are looked up through the live
        // registration. With no registration, null is passed, and updateDefaultInterface then does
        // nothing.
        DefaultNetworkMonitor.updateDefaultInterface(network, current != null ? ((ConnectivityManager) current.manager).getNetworkCapabilities(network) : null);
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
        Intrinsics.checkNotNullParameter(network, "network");
        Intrinsics.checkNotNullParameter(caps, "caps");
        DefaultNetworkMonitor.updateDefaultInterface(network, caps);
    }

    @Override
    public final void onLost(Network network) {
        // Loss is ignored. The interface last pushed to the core stays in place until another
        // network reports availability or capabilities.
        Intrinsics.checkNotNullParameter(network, "network");
    }
}
