package app.diagnostics;


import io.flutter.plugin.common.EventChannel;
import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;

import java.util.Iterator;

/**
 * One class for several roles, chosen by the kind f:
 * 18 - g is the CaltaRixService the controller posts its connect watchdog on;
 * 20 - the Wi-Fi protection StreamHandler, g is the CaltaRixPlugin;
 * 0  - the libbox NetworkInterfaceIterator over the java.util.Iterator in g.
 */
public final class StreamHandlerOrIterator implements EventChannel.StreamHandler, NetworkInterfaceIterator {
    public final int f;
    public final Object g;

    public StreamHandlerOrIterator(int kind, Object g) {
        this.f = kind;
        this.g = g;
    }

    public StreamHandlerOrIterator(Iterator iterator) {
        this.f = 0;
        this.g = iterator;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        if (this.f == 20) {
            ((CaltaRixPlugin) this.g).wifiSink = events;
        }
    }

    @Override
    public void onCancel(Object arguments) {
        // The monitor itself is stopped by the plugin, not here.
        if (this.f == 20) {
            ((CaltaRixPlugin) this.g).wifiSink = null;
        }
    }

    @Override
    public boolean hasNext() {
        return ((Iterator) this.g).hasNext();
    }

    @Override
    public NetworkInterface next() {
        return (NetworkInterface) ((Iterator) this.g).next();
    }
}
