// Stand-in for sing-box's libbox (Go core, not served): the command server. It rebuilds no proxy: it opens
// the tun the config's tun inbound asks for, starts the default-interface monitor, and keeps the config's
// outbound groups and a few log entries for command clients.
package io.nekohasekai.libbox;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public final class CommandServer {
    /** The started server that a CommandClient joins. */
    static final AtomicReference<CommandServer> RUNNING = new AtomicReference<>();

    private final PlatformInterface platform;
    private final DefaultInterface listener = new DefaultInterface();
    private final List<OutboundGroup> groups = new ArrayList<>();
    private final List<LogEntry> logs = new ArrayList<>();
    private final List<CommandClient> clients = new ArrayList<>();
    private volatile boolean serviceStarted;

    /** The handler is not called back: no reload or stop comes from a stand-in core. */
    public CommandServer(CommandServerHandler handler, PlatformInterface platform) throws Exception {
        this.platform = platform;
    }

    public void start() throws Exception {
        // Clients find the server through this static reference rather than over a socket as in
        // libbox, so only the most recently started server in the JVM can be joined.
        RUNNING.set(this);
    }

    /**
     * OverrideOptions is ignored here, while libbox applies it when it builds the service.
     */
    public void startOrReloadService(String config, OverrideOptions options) throws Exception {
        JsonObject root = Libbox.parseConfig(config);
        List<OutboundGroup> found;
        TunSettings tun;
        try {
            found = outboundGroups(root);
            tun = tunSettings(root);
        } catch (RuntimeException e) {
            throw new Exception("parse config: " + e.getMessage());
        }
        if (serviceStarted) {
            closeService();
        }
        synchronized (this) {
            groups.clear();
            groups.addAll(found);
        }
        // Platform failures propagate to the caller as they are.
        if (tun != null) {
            // The descriptor is only logged: nothing reads packets from it, unlike libbox, which
            // runs its network stack on the tun.
            int fd = platform.openTun(tun);
            log("tun opened: fd=" + fd);
        }
        platform.startDefaultInterfaceMonitor(listener);
        serviceStarted = true;
        log("default interface monitor started");
        log("service started: " + found.size() + " outbound groups (stand-in, no proxy)");
    }

    public void closeService() throws Exception {
        if (!serviceStarted) {
            return;
        }
        serviceStarted = false;
        platform.closeDefaultInterfaceMonitor(listener);
        log("default interface monitor closed");
    }

    public void close() {
        RUNNING.compareAndSet(this, null);
        List<CommandClient> connected;
        synchronized (this) {
            connected = new ArrayList<>(clients);
        }
        for (CommandClient client : connected) {
            client.serverClosed();
        }
    }

    synchronized void attach(CommandClient client) {
        clients.add(client);
    }

    synchronized void detach(CommandClient client) {
        clients.remove(client);
    }

    synchronized List<LogEntry> logs() {
        return new ArrayList<>(logs);
    }

    synchronized List<OutboundGroup> groups() {
        return new ArrayList<>(groups);
    }

    private synchronized void log(String message) {
        logs.add(new LogEntry(4, message));
    }

    /** Outbounds of type selector or urltest; selected = "default", else the first member. */
    private static List<OutboundGroup> outboundGroups(JsonObject root) {
        List<OutboundGroup> found = new ArrayList<>();
        for (JsonObject outbound : objects(root.get("outbounds"))) {
            String type = string(outbound, "type", "");
            if (!type.equals("selector") && !type.equals("urltest")) {
                continue;
            }
            String selected = string(outbound, "default", null);
            if (selected == null) {
                JsonElement members = outbound.get("outbounds");
                boolean any = members != null && members.isJsonArray() && !members.getAsJsonArray().isEmpty();
                selected = any ? members.getAsJsonArray().get(0).getAsString() : "";
            }
            found.add(new OutboundGroup(string(outbound, "tag", ""), type, selected, type.equals("selector")));
        }
        return found;
    }

    /** The settings of the first tun inbound, or null when there is none. */
    private static TunSettings tunSettings(JsonObject root) {
        for (JsonObject inbound : objects(root.get("inbounds"))) {
            if (!string(inbound, "type", "").equals("tun")) {
                continue;
            }
            TunSettings tun = new TunSettings();
            JsonElement mtu = inbound.get("mtu");
            tun.mtu = mtu != null ? mtu.getAsInt() : 9000;
            JsonElement autoRoute = inbound.get("auto_route");
            tun.autoRoute = autoRoute != null && autoRoute.getAsBoolean();
            split(inbound.get("address"), tun.inet4, tun.inet6);
            split(inbound.get("route_address"), tun.inet4Route, tun.inet6Route);
            split(inbound.get("route_exclude_address"), tun.inet4Exclude, tun.inet6Exclude);
            tun.dnsServer = firstDnsServer(root);
            return tun;
        }
        return null;
    }

    /** Splits a prefix or a list of prefixes ("a.b.c.d/n", "x::y/n") into IPv4 and IPv6. */
    private static void split(JsonElement value, List<RoutePrefix> inet4, List<RoutePrefix> inet6) {
        if (value == null || value.isJsonNull()) {
            return;
        }
        Iterable<JsonElement> items = value.isJsonArray() ? value.getAsJsonArray() : List.of(value);
        for (JsonElement item : items) {
            String text = item.getAsString().trim();
            int slash = text.lastIndexOf('/');
            String address = slash < 0 ? text : text.substring(0, slash);
            boolean v6 = address.contains(":");
            // A bare address is a single host.
            int prefix = slash < 0 ? (v6 ? 128 : 32) : Integer.parseInt(text.substring(slash + 1));
            (v6 ? inet6 : inet4).add(new RoutePrefix(address, prefix));
        }
    }

    /** The host of the first dns.servers entry ("address" or "server"), or "" when there is none. */
    private static String firstDnsServer(JsonObject root) {
        JsonElement dns = root.get("dns");
        List<JsonObject> servers = objects(dns != null && dns.isJsonObject() ? dns.getAsJsonObject().get("servers") : null);
        if (servers.isEmpty()) {
            return "";
        }
        JsonObject server = servers.get(0);
        String address = string(server, "address", string(server, "server", ""));
        int scheme = address.indexOf("://");
        String host = scheme < 0 ? address : address.substring(scheme + 3);
        int slash = host.indexOf('/');
        if (slash >= 0) {
            host = host.substring(0, slash);
        }
        if (host.startsWith("[")) {
            int end = host.indexOf(']');
            return end < 0 ? host.substring(1) : host.substring(1, end);
        }
        // "host:port" loses its port; a bare IPv6 address (several colons) stays whole.
        int colon = host.indexOf(':');
        return colon >= 0 && colon == host.lastIndexOf(':') ? host.substring(0, colon) : host;
    }

    private static List<JsonObject> objects(JsonElement array) {
        List<JsonObject> found = new ArrayList<>();
        if (array != null && array.isJsonArray()) {
            for (JsonElement item : array.getAsJsonArray()) {
                if (item.isJsonObject()) {
                    found.add(item.getAsJsonObject());
                }
            }
        }
        return found;
    }

    private static String string(JsonObject object, String key, String fallback) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : fallback;
    }

    /** The TunOptions built from a tun inbound. */
    private static final class TunSettings implements TunOptions {
        int mtu;
        boolean autoRoute;
        String dnsServer;
        final List<RoutePrefix> inet4 = new ArrayList<>();
        final List<RoutePrefix> inet6 = new ArrayList<>();
        final List<RoutePrefix> inet4Route = new ArrayList<>();
        final List<RoutePrefix> inet6Route = new ArrayList<>();
        final List<RoutePrefix> inet4Exclude = new ArrayList<>();
        final List<RoutePrefix> inet6Exclude = new ArrayList<>();

        @Override
        public int getMTU() {
            return mtu;
        }

        @Override
        public boolean getAutoRoute() {
            return autoRoute;
        }

        @Override
        public RoutePrefixIterator getInet4Address() {
            return iterate(inet4);
        }

        @Override
        public RoutePrefixIterator getInet6Address() {
            return iterate(inet6);
        }

        @Override
        public RoutePrefixIterator getInet4RouteAddress() {
            return iterate(inet4Route);
        }

        @Override
        public RoutePrefixIterator getInet6RouteAddress() {
            return iterate(inet6Route);
        }

        @Override
        public RoutePrefixIterator getInet4RouteExcludeAddress() {
            return iterate(inet4Exclude);
        }

        @Override
        public RoutePrefixIterator getInet6RouteExcludeAddress() {
            return iterate(inet6Exclude);
        }

        @Override
        public StringBox getDNSServerAddress() {
            return new StringBox(dnsServer);
        }

        private static RoutePrefixIterator iterate(List<RoutePrefix> prefixes) {
            Iterator<RoutePrefix> it = prefixes.iterator();
            return new RoutePrefixIterator() {
                @Override
                public boolean hasNext() {
                    return it.hasNext();
                }

                @Override
                public RoutePrefix next() {
                    return it.next();
                }
            };
        }
    }

    /** The server's own interface listener: it only records the last update. */
    private static final class DefaultInterface implements InterfaceUpdateListener {
        volatile String name;
        volatile int index;
        volatile boolean expensive;
        volatile boolean constrained;

        @Override
        public void updateDefaultInterface(String interfaceName, int interfaceIndex, boolean isExpensive,
                boolean isConstrained) {
            name = interfaceName;
            index = interfaceIndex;
            expensive = isExpensive;
            constrained = isConstrained;
        }
    }
}
