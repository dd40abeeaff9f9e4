/*
 * Tracks the system default network so the libbox core learns which interface to use, and reports
 * a coarse transport type. start() drops any earlier registration, records the session generation,
 * then registers a NetworkChangeCallback whose events funnel into updateDefaultInterface(). That
 * method caches the transport name in networkType and pushes the interface name, index and metered
 * flag to the registered listener. stop() unregisters only when its generation is not older than
 * the one start() stored. registration and networkType are static volatile state shared by the
 * callback and the query methods.
 */
package app.diagnostics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import java.net.NetworkInterface;
import kotlin.jvm.internal.Intrinsics;
import registry.NetworkRegistration;
import outcome.Outcomes;

public final class DefaultNetworkMonitor {

    /**
     * Holds the manager, callback and listener of the active registration, or null when none is
     * registered. Readers copy it into a local once, so a concurrent stop cannot null it partway
     * through their use.
     */
    public static volatile NetworkRegistration registration;
    /**
     * Last transport name seen by updateDefaultInterface. stop does not clear it, so it remains
     * usable as a fallback by currentNetworkType.
     */
    public static volatile String networkType;

    /**
     * While a registration is live, returns the cached transport name. Otherwise it queries the
     * active network through the registration's manager or the system service. A VPN active
     * network yields no fresh answer, and any exception from ConnectivityManager is swallowed. In
     * both cases the cached value, or "unknown", is returned. Example: with no registration and a
     * Wi-Fi active network, the result is "wifi".
     */
    public static final String currentNetworkType(Context context) {
        Object result;
        String detected;
        Intrinsics.checkNotNullParameter(context, "context");
        String cached = networkType;
        // The assignment inside the condition makes detected equal to the cache, so with a
        // callback registered the cache is trusted without a system query.
        if (registration != null && (detected = cached) != null) {
            return detected;
        }
        NetworkRegistration current = registration;
        ConnectivityManager connectivityManager = current != null ? (ConnectivityManager) current.manager : context.getSystemService(ConnectivityManager.class);
        if (connectivityManager != null) {
            Object transport = null;
            try {
                Network activeNetwork = connectivityManager.getActiveNetwork();
                if (activeNetwork != null) {
                    NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                    if (networkCapabilities != null) {
                        // a VPN transport is not reported as a network type
                        transport = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ? null : transportName(networkCapabilities);
                    }
                }
                result = transport;
            } catch (Throwable th) {
                result = ResultKt.createFailure(th);
            }
            // A caught exception becomes null here, so it falls through to the cached or "unknown"
            // fallback.
            detected = (String) (!(result instanceof Result.Failure) ? result : null);
        } else {
            detected = null;
        }
        // Preference order is the fresh detection, then the cached name, then "unknown".
        return detected == null ? cached != null ? cached : "unknown" : detected;
    }

    /**
     * Called for availability and capability changes. networkType is updated first, even when no
     * registration exists. The listener is called only when a registration is live and the network
     * has a named interface whose index can be looked up. The listener receives the name, index
     * and metered flag. Exceptions from the listener are logged rather than propagated.
     */
    public static final void updateDefaultInterface(Network network, NetworkCapabilities networkCapabilities) {
        if (networkCapabilities != null) {
            networkType = transportName(networkCapabilities);
        }
        NetworkRegistration current = registration;
        if (current != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) current.manager;
            InterfaceUpdateListener interfaceUpdateListener = (InterfaceUpdateListener) current.listener;
            // Link properties can be null, for instance for a network that has gone away, which
            // ends the update without a listener call.
            LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
            String interfaceName = linkProperties != null ? linkProperties.getInterfaceName() : null;
            if (interfaceName != null) {
                Integer index = null;
                try {
                    NetworkInterface networkInterface = NetworkInterface.getByName(interfaceName);
                    index = networkInterface != null ? Integer.valueOf(networkInterface.getIndex()) : null;
                } catch (Throwable th) {
                    ResultKt.createFailure(th);
                }
                // Lookup exceptions and interfaces unknown to java.net leave index null, which
                // skips the listener call.
                if (index != null) {
                    int interfaceIndex = index.intValue();
                    // Metered means the NOT_METERED capability is absent. With no capabilities,
                    // the network is reported as unmetered.
                    boolean metered = networkCapabilities != null && !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
                    Object outcome;
                    try {
                        interfaceUpdateListener.updateDefaultInterface(interfaceName, interfaceIndex, metered, false);
                        outcome = Unit.INSTANCE;
                    } catch (Throwable th) {
                        outcome = ResultKt.createFailure(th);
                    }
                    Throwable error = Outcomes.errorOf(outcome);
                    if (error != null) {
                        LogStore.logError("DefaultNetworkMonitor", "updateDefaultInterface failed: " + error.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Synchronized with stop, so start and stop never interleave. Any previous callback is
     * unregistered first, so this monitor keeps at most one NetworkChangeCallback. The generation
     * is stored before registering, which turns a later stop carrying an older generation into a
     * no-op. If the system service is missing, the generation is still updated but nothing is
     * registered.
     */
    public final synchronized void start(Context context, InterfaceUpdateListener updateListener, long sessionGeneration) {
        Intrinsics.checkNotNullParameter(context, "context");
        NetworkRegistration current = registration;
        if (current != null) {
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) current.manager;
                connectivityManager.unregisterNetworkCallback((NetworkChangeCallback) current.callback);
            } catch (Throwable th) {
                ResultKt.createFailure(th);
            }
            registration = null;
        }
        synchronized (generationHolder) {
            generationHolder.value = sessionGeneration;
        }
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        if (connectivityManager == null) {
            return;
        }
        NetworkChangeCallback networkChangeCallback = new NetworkChangeCallback();
        // registration is published before the callback is registered, so callback events already
        // find the manager and listener.
        registration = new NetworkRegistration(connectivityManager, networkChangeCallback, updateListener, 28);
        // Only networks with internet access that are not VPNs match, which keeps a VPN interface
        // from being pushed as the default.
        NetworkRequest request = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build();
        try {
            // From Android 12 on, the best-matching callback follows a single network and delivers
            // on the main handler. Older releases use registerNetworkCallback, which reports every
            // network matching the request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                connectivityManager.registerBestMatchingNetworkCallback(request, networkChangeCallback, mainHandler);
            } else {
                connectivityManager.registerNetworkCallback(request, networkChangeCallback);
            }
        } catch (Exception e) {
            LogStore.logError("DefaultNetworkMonitor", "registerNetworkCallback failed: " + e.getMessage());
        }
    }

    /**
     * A stop whose generation is older than the one stored by start is refused and logged as a
     * warning. An equal or newer generation unregisters the callback and clears registration.
     * Example: after start(7), stop(6) keeps the monitor, while stop(7) or stop(8) tears it down.
     */
    public final synchronized void stop(long sessionGeneration) {
        boolean ownsMonitor;
        TimestampHolder holder = generationHolder;
        synchronized (holder) {
            ownsMonitor = holder.value <= sessionGeneration;
        }
        if (!ownsMonitor) {
            // a newer cycle owns the monitor, so this stop request is ignored
            long currentGeneration;
            synchronized (holder) {
                currentGeneration = holder.value;
            }
            LogStore.logWarning("DefaultNetworkMonitor", "stop(" + sessionGeneration + ") отбит: монитор принадлежит циклу " + currentGeneration);
            return;
        }
        NetworkRegistration current = registration;
        if (current != null) {
            try {
                ((ConnectivityManager) current.manager).unregisterNetworkCallback((NetworkChangeCallback) current.callback);
            } catch (Throwable th) {
                ResultKt.createFailure(th);
            }
            registration = null;
        }
    }

    /**
     * Preference order is Wi-Fi, then cellular, then ethernet. A network with several transports
     * reports the first match, and any other transport gives "unknown".
     */
    public static String transportName(NetworkCapabilities networkCapabilities) {
        return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi" : networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular" : networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet" : "unknown";
    }

    public static final DefaultNetworkMonitor INSTANCE = new DefaultNetworkMonitor();
    /**
     * Session generation of the latest start call, guarded by its own monitor so stop can compare
     * against it.
     */
    public static final TimestampHolder generationHolder = new TimestampHolder();
    /**
     * Main-looper handler on which callbacks are delivered on Android 12 and later.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
}
