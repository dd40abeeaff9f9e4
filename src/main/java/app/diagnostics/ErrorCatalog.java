/*
 * Holds a fixed table that pairs lowercase fragments of error text with a Classification made of
 * two strings: a broad group (config, dns, tcp, tls, network, client) and a finer code. Several
 * fragments share one code, each through its own Classification instance: connection refused and
 * connection reset both give tcp_refused, and handshake and reality both give
 * tls_handshake_failed. UNKNOWN sits alongside the table with both strings set to unknown.
 */
package app.diagnostics;

import java.util.List;

/**
 * Has only static members, so nothing in it needs an instance.
 */
public abstract class ErrorCatalog {

    public static final Classification UNKNOWN = new Classification("unknown", "unknown");

    /** Подстрока текста ошибки → её классификация. */
    public static final List ERRORS = kotlin.collections.CollectionsKt.listOf(new kotlin.Pair[] {
        new kotlin.Pair("invalid public_key", new Classification("config", "config_invalid")),
        new kotlin.Pair("invalid uuid", new Classification("config", "config_invalid")),
        new kotlin.Pair("initialize outbound", new Classification("config", "config_invalid")),
        new kotlin.Pair("parse config", new Classification("config", "config_invalid")),
        new kotlin.Pair("no such host", new Classification("dns", "dns_failed")),
        new kotlin.Pair("server misbehaving", new Classification("dns", "dns_failed")),
        new kotlin.Pair("connection refused", new Classification("tcp", "tcp_refused")),
        new kotlin.Pair("i/o timeout", new Classification("tcp", "tcp_timeout")),
        new kotlin.Pair("connection reset", new Classification("tcp", "tcp_refused")),
        new kotlin.Pair("handshake", new Classification("tls", "tls_handshake_failed")),
        new kotlin.Pair("reality", new Classification("tls", "tls_handshake_failed")),
        new kotlin.Pair("network is unreachable", new Classification("network", "no_network")),
        new kotlin.Pair("permission", new Classification("client", "permission_denied")),
        new kotlin.Pair("vpnservice", new Classification("client", "vpn_service_start_failed")),
        new kotlin.Pair("context canceled", new Classification("client", "cancelled_by_user"))
    });
}
