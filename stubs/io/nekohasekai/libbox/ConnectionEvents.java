// Stand-in for sing-box's libbox (Go core, not served): a batch of connection events; the stand-in carries
// no traffic, so a batch holds no events.
package io.nekohasekai.libbox;

import java.util.NoSuchElementException;

public final class ConnectionEvents {
    private final boolean reset;

    ConnectionEvents(boolean reset) {
        this.reset = reset;
    }

    public boolean getReset() {
        return reset;
    }

    public ConnectionEventIterator iterator() {
        return new ConnectionEventIterator() {
            @Override
            public boolean hasNext() {
                return false;
            }

            @Override
            public ConnectionEvent next() {
                throw new NoSuchElementException();
            }
        };
    }
}
