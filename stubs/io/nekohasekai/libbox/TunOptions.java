// Stand-in for sing-box's libbox (Go core, not served): the tun settings handed to PlatformInterface.openTun.
package io.nekohasekai.libbox;

public interface TunOptions {
    int getMTU();

    boolean getAutoRoute();

    RoutePrefixIterator getInet4Address();

    RoutePrefixIterator getInet6Address();

    RoutePrefixIterator getInet4RouteAddress();

    RoutePrefixIterator getInet6RouteAddress();

    RoutePrefixIterator getInet4RouteExcludeAddress();

    RoutePrefixIterator getInet6RouteExcludeAddress();

    StringBox getDNSServerAddress();
}
