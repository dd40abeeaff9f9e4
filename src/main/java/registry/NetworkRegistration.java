package registry;

/**
 * Registration of the default-network callback (DefaultNetworkMonitor): the ConnectivityManager,
 * the registered NetworkChangeCallback and the libbox InterfaceUpdateListener.
 */
public final class NetworkRegistration {

    public final Object manager;
    public final Object callback;
    public final Object listener;

    public NetworkRegistration(Object manager, Object callback, Object listener, int kind) {
        this.manager = manager;
        this.callback = callback;
        this.listener = listener;
    }
}
