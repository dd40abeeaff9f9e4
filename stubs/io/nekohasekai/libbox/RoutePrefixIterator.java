// Stand-in for sing-box's libbox (Go core, not served): an iterator over route prefixes.
package io.nekohasekai.libbox;

public interface RoutePrefixIterator {
    boolean hasNext();

    RoutePrefix next();
}
