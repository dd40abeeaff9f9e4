/*
 * Answers the libbox platform callbacks on Android by reading system state through the service
 * that getService returns. Connection owners come from ConnectivityManager and PackageManager. The
 * interface list joins each ConnectivityManager network with the java.net interface of the same
 * name. Default-interface monitoring is handed to DefaultNetworkMonitor, with the same getAppUid
 * value passed to both the start call and the stop call. The remaining callbacks return fixed
 * answers: no Wi-Fi state, no extra certificates and no local DNS transport, and notifications are
 * only logged.
 */
package app.diagnostics;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.system.OsConstants;
import android.util.Log;

import com.caltarix.app.vpn.CaltaRixService;

import io.nekohasekai.libbox.ConnectionOwner;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.LocalDNSTransport;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.Notification;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.WIFIState;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public interface VpnPlatformInterface
    extends PlatformInterface
{

    /**
     * Сервис, через который читаются системные данные
     * (сети, владельцы соединений).
     */
    public abstract CaltaRixService getService();

    /**
     * Passed unchanged to DefaultNetworkMonitor, both when monitoring starts and when it stops.
     */
    public abstract long getAppUid();

    /** libbox спрашивает: запущены ли мы под NetworkExtension. Не Android. */
    @Override
    public default boolean underNetworkExtension()
    {
        return false;
    }

    /** libbox спрашивает: прокидывать ли интерфейсные колбэки. */
    @Override
    public default boolean usePlatformAutoDetectInterfaceControl()
    {
        return true;
    }

    /**
     * libbox спрашивает: читать ли /proc/net руками. На API 29+ отдаём false.
     */
    @Override
    public default boolean useProcFS()
    {
        // Returns true only below API 29. That is the same level from which findConnectionOwner's
        // ConnectivityManager lookup is available.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    /**
     * Найти владельца TCP/UDP-соединения по протоколу и паре адресов.
     * [ipProtocol] — OsConstants.IPPROTO_TCP / IPPROTO_UDP.
     */
    @Override
    public default ConnectionOwner findConnectionOwner(
        int ipProtocol,
        String sourceAddress,
        int sourcePort,
        String destinationAddress,
        int destinationPort
    )
    {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(sourceAddress, "sourceAddress");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(destinationAddress, "destinationAddress");

        // getConnectionOwnerUid exists only from API 29, so older devices get an exception instead
        // of an owner.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            throw new IllegalStateException("android: findConnectionOwner requires API 29");
        }
        ConnectivityManager cm = this.getService().getSystemService(ConnectivityManager.class);
        if(cm == null)
            throw new IllegalStateException("android: no ConnectivityManager");
        // Asks the system which uid owns this socket pair. An INVALID_UID answer means no owner
        // was found and is turned into an exception.
        int uid = cm.getConnectionOwnerUid(
            ipProtocol,
            new InetSocketAddress(sourceAddress, sourcePort),
            new InetSocketAddress(destinationAddress, destinationPort));
        if(uid == android.os.Process.INVALID_UID)
            throw new IllegalStateException("android: connection owner not found");

        ConnectionOwner owner = new ConnectionOwner();
        owner.setUserId(uid);
        // A uid can map to several packages, and only the first one is reported. A null or empty
        // array, or a null first entry, gives an empty user name.
        String[] packages = this.getService().getPackageManager().getPackagesForUid(uid);
        String packageName;
        if(packages != null && packages.length != 0) {
            String first = packages[0];
            packageName = first != null ? first : "";
        } else {
            packageName = "";
        }
        owner.setUserName(packageName);
        return owner;
    }

    /**
     * Все сети устройства, у которых есть интерфейс, в формате libbox.
     */
    @Override
    public default NetworkInterfaceIterator getInterfaces()
        throws SocketException
    {
        // Without a ConnectivityManager the result is an empty iterator, not an error.
        ConnectivityManager cm = this.getService().getSystemService(ConnectivityManager.class);
        if(cm == null)
            return new StreamHandlerOrIterator(kotlin.collections.CollectionsKt.emptyList().iterator());

        List javaInterfaces = null;
        // If enumerating the java.net interfaces throws, createFailure yields a Failure, which
        // becomes null and then an empty list. With no candidates, every network is skipped below
        // and the returned iterator is empty.
        try {
            Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
            if(enumeration != null) {
                javaInterfaces = Collections.list(enumeration);
            }
        } catch(Throwable throwable) {
            Object result = kotlin.ResultKt.createFailure(throwable);
            if(result instanceof kotlin.Result.Failure)
                result = null;
            javaInterfaces = (List)result;
        }
        Iterable javaInterfaceList = javaInterfaces;
        if(javaInterfaceList == null)
            javaInterfaceList = kotlin.collections.CollectionsKt.emptyList();

        ArrayList result = new ArrayList();
        // A network is kept only if it has link properties, capabilities, an interface name and a
        // java.net interface with that name. A network missing any of these is left out.
        for(Network network : cm.getAllNetworks()) {
            LinkProperties lp = cm.getLinkProperties(network);
            if(lp == null)
                continue;
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if(caps == null)
                continue;
            String iface = lp.getInterfaceName();
            if(iface == null)
                continue;

            // Searches linearly by name and takes the first java.net interface whose getName
            // equals the link's interface name.
            NetworkInterface javaIface = null;
            for(Object candidate : javaInterfaceList) {
                if(kotlin.jvm.internal.Intrinsics.areEqual(((NetworkInterface)candidate).getName(), iface)) {
                    javaIface = (NetworkInterface)candidate;
                    break;
                }
            }
            if(javaIface == null)
                continue;

            io.nekohasekai.libbox.NetworkInterface boxIface = new io.nekohasekai.libbox.NetworkInterface();
            boxIface.setName(iface);
            boxIface.setIndex(javaIface.getIndex());

            // If reading the MTU throws, the error is dropped and setMTU is simply not called for
            // this interface.
            try {
                boxIface.setMTU(javaIface.getMTU());
            } catch(Throwable e) {
                kotlin.ResultKt.createFailure(e);
            }

            // Checks transports in this order: Wi-Fi gives 0, cellular 1, ethernet 2, and anything
            // else 3. A network that reports both Wi-Fi and cellular therefore gets 0.
            int type = 3;
            if(caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                type = 0;
            else if(caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                type = 1;
            else if(caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                type = 2;
            boxIface.setType(type);

            ArrayList dnsList = new ArrayList();
            for(InetAddress addr : lp.getDnsServers()) {
                String hostAddress = addr.getHostAddress();
                // Drops an IPv6 scope suffix, so fe80::1%wlan0 becomes fe80::1. An address without
                // % is kept whole, because the fallback is the full string.
                String dnsServer = hostAddress != null ? kotlin.text.StringsKt.substringBefore(hostAddress, '%', hostAddress) : null;
                if(dnsServer == null)
                    continue;
                dnsList.add(dnsServer);
            }
            boxIface.setDNSServer(new StringListIterator(dnsList));

            ArrayList addressList = new ArrayList();
            for(InterfaceAddress interfaceAddress : javaIface.getInterfaceAddresses()) {
                String hostAddress = interfaceAddress.getAddress().getHostAddress();
                String address = hostAddress != null
                    ? kotlin.text.StringsKt.substringBefore(hostAddress, '%', hostAddress) + "/" + interfaceAddress.getNetworkPrefixLength()
                    : null;
                if(address == null)
                    continue;
                addressList.add(address);
            }
            boxIface.setAddresses(new StringListIterator(addressList));

            // UP and RUNNING are set together, and only when the network has the internet
            // capability. Loopback, point-to-point and multicast are then added from the java.net
            // interface, so a loopback interface without internet ends up with IFF_LOOPBACK alone.
            int flags = 0;
            if(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                flags = OsConstants.IFF_UP | OsConstants.IFF_RUNNING;
            if(javaIface.isLoopback())
                flags |= OsConstants.IFF_LOOPBACK;
            if(javaIface.isPointToPoint())
                flags |= OsConstants.IFF_POINTOPOINT;
            if(javaIface.supportsMulticast())
                flags |= OsConstants.IFF_MULTICAST;
            boxIface.setFlags(flags);
            // Metered is the inverse of NOT_METERED: a network lacking that capability is reported
            // as metered.
            boxIface.setMetered(!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));

            result.add(boxIface);
        }

        return new StreamHandlerOrIterator(result.iterator());
    }

    /** Wi-Fi state не отдаём. */
    @Override
    public default WIFIState readWIFIState()
    {
        return null;
    }

    /**
     * Notification из libbox — только логируем.
     */
    @Override
    public default void sendNotification(Notification notification)
    {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(notification, "notification");
        Log.d("CaltaRixPlatform", "libbox notification: " + notification.getTitle() + " — " + notification.getBody());
    }

    /** Дополнительных системных сертификатов не отдаём. */
    @Override
    public default StringIterator systemCertificates()
    {
        return new StringListIterator(kotlin.collections.CollectionsKt.emptyList());
    }

    /**
     * LocalDNSTransport не используем.
     */
    @Override
    public default LocalDNSTransport localDNSTransport()
    {
        return null;
    }

    /** No-op. */
    @Override
    public default void clearDNSCache()
    {
    }

    @Override
    public default boolean includeAllNetworks()
    {
        return false;
    }

    /** Останавливаем слушание default-интерфейса. */
    @Override
    public default void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener)
    {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(listener, "listener");
        // Stops monitoring using the same getAppUid value that startDefaultInterfaceMonitor passes
        // when it starts.
        DefaultNetworkMonitor.INSTANCE.stop(this.getAppUid());
    }

    /**
     * libbox просит следить за default-интерфейсом; изменения уходят в listener.
     */
    @Override
    public default void startDefaultInterfaceMonitor(InterfaceUpdateListener listener)
    {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(listener, "listener");
        // INSTANCE is one shared monitor, so the start here and the stop in
        // closeDefaultInterfaceMonitor reach the same object.
        DefaultNetworkMonitor.INSTANCE.start(this.getService(), listener, this.getAppUid());
    }
}
