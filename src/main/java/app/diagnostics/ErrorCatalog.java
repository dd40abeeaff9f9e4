package app.diagnostics;

import java.util.List;

public abstract class ErrorCatalog {

    /**
     * Fallback classification for error text that matches no substring in ERRORS; category and
     * code are both "unknown".
     */
    public static final Classification UNKNOWN = new Classification("unknown", "unknown");

    /** Подстрока текста ошибки → её классификация. */
    public static final List ERRORS = X1.l_2.m0(new W1.c_2[] {
        new W1.c_2("invalid public_key", new Classification("config", "config_invalid")),
        new W1.c_2("invalid uuid", new Classification("config", "config_invalid")),
        new W1.c_2("initialize outbound", new Classification("config", "config_invalid")),
        new W1.c_2("parse config", new Classification("config", "config_invalid")),
        new W1.c_2("no such host", new Classification("dns", "dns_failed")),
        new W1.c_2("server misbehaving", new Classification("dns", "dns_failed")),
        new W1.c_2("connection refused", new Classification("tcp", "tcp_refused")),
        new W1.c_2("i/o timeout", new Classification("tcp", "tcp_timeout")),
        new W1.c_2("connection reset", new Classification("tcp", "tcp_refused")),
        new W1.c_2("handshake", new Classification("tls", "tls_handshake_failed")),
        new W1.c_2("reality", new Classification("tls", "tls_handshake_failed")),
        new W1.c_2("network is unreachable", new Classification("network", "no_network")),
        new W1.c_2("permission", new Classification("client", "permission_denied")),
        new W1.c_2("vpnservice", new Classification("client", "vpn_service_start_failed")),
        new W1.c_2("context canceled", new Classification("client", "cancelled_by_user"))
    });
}
