package registry;

/**
 * Registration of the default-network callback (DefaultNetworkMonitor): the ConnectivityManager,
 * the registered NetworkChangeCallback and the libbox InterfaceUpdateListener. Not Flutter's
 * EventChannel.
 */
public final class EventChannel {

    public final Object manager;
    public final Object callback;
    public final Object listener;

    public EventChannel(Object manager, Object callback, Object listener, int kind) {
        this.manager = manager;
        this.callback = callback;
        this.listener = listener;
    }
}
