// Stand-in for sing-box's libbox (Go core, not served): an iterator over connection events.
package io.nekohasekai.libbox;

public interface ConnectionEventIterator {
    boolean hasNext();

    ConnectionEvent next();
}
