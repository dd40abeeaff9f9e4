package com.caltarix.app;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import com.google.common.net.InetAddresses;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The device's part of VpnService.Builder, which Robolectric lacks: the String overloads of
 * addAddress/addRoute/addDnsServer (they call the Android-only InetAddress.parseNumericAddress)
 * and establish(), which returns a descriptor (a temp file) instead of null. What the service
 * asked for is kept in {@link #calls}.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    public static final List<String> calls = new ArrayList<>();

    @RealObject private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        calls.add("address " + address + "/" + prefixLength);
        return realBuilder.addAddress(InetAddresses.forString(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        calls.add("route " + address + "/" + prefixLength);
        return realBuilder.addRoute(InetAddresses.forString(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        calls.add("dns " + address);
        return realBuilder.addDnsServer(InetAddresses.forString(address));
    }

    @Implementation
    protected VpnService.Builder excludeRoute(android.net.IpPrefix prefix) {
        calls.add("exclude " + prefix);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            File f = File.createTempFile("tun", ".bin");
            f.deleteOnExit();
            calls.add("establish");
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
