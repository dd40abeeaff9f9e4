// Stand-in for sing-box's libbox (Go core, not served): an iterator over outbound groups.
package io.nekohasekai.libbox;

public interface OutboundGroupIterator {
    boolean hasNext();

    OutboundGroup next();
}
