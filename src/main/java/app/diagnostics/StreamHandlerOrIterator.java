package app.diagnostics;


import io.flutter.plugin.common.EventChannel;
import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;

import java.util.Iterator;

/**
 * One class for several roles, chosen by kind:
 * 18 - target is the CaltaRixService the controller posts its connect watchdog on;
 * 20 - the Wi-Fi protection StreamHandler, target is the CaltaRixPlugin;
 * 0  - the libbox NetworkInterfaceIterator over the java.util.Iterator in target.
 */
public final class StreamHandlerOrIterator implements EventChannel.StreamHandler, NetworkInterfaceIterator {
    public final int kind;
    public final Object target;

    public StreamHandlerOrIterator(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public StreamHandlerOrIterator(Iterator iterator) {
        this.kind = 0;
        this.target = iterator;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        if (this.kind == 20) {
            ((CaltaRixPlugin) this.target).wifiSink = events;
        }
    }

    @Override
    public void onCancel(Object arguments) {
        // The monitor itself is stopped by the plugin, not here.
        if (this.kind == 20) {
            ((CaltaRixPlugin) this.target).wifiSink = null;
        }
    }

    @Override
    public boolean hasNext() {
        return ((Iterator) this.target).hasNext();
    }

    @Override
    public NetworkInterface next() {
        return (NetworkInterface) ((Iterator) this.target).next();
    }
}
