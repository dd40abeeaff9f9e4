/*
 * Receives OkHttp call events and turns each start, end or failure callback into a call on the
 * shared ConnectionTracker for one of the DNS, TCP, TLS or HTTP stages. For a fresh connection
 * OkHttp fires these in a fixed order: DNS, then TCP connect with TLS nested inside it, then
 * request and response headers. The tracker therefore sees the stages begin and close in that
 * order. Call and connect failures go through the static fail with the exception's text and no
 * stage argument.
 */
package app.diagnostics;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import tracking.ConnectionTracker;
import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Response;

/** Переводит события HTTP-вызова в начало, завершение и сбой стадий трекера. */
public final class ProbeEventListener extends EventListener {
    /**
     * Every callback delegates to this tracker; the listener keeps no state of its own.
     */
    public final ConnectionTracker tracker;

    public ProbeEventListener(ConnectionTracker tracker) { this.tracker = tracker; }

    /**
     * Both callEnd and responseHeadersEnd mark HTTP completed, so either one closes the stage.
     */
    @Override
    public final void callEnd(Call call) { tracker.markCompleted(ProbeStage.HTTP); }

    /**
     * Throwable.toString gives the class name followed by the message, e.g.
     * java.net.SocketTimeoutException: timeout, which becomes the failure text.
     */
    @Override
    public final void callFailed(Call call, IOException ioe) { ConnectionTracker.fail(tracker, ioe.toString()); }

    /**
     * TCP can be marked completed by both connectEnd and secureConnectStart.
     */
    @Override
    public final void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        tracker.markCompleted(ProbeStage.TCP);
    }

    @Override
    public final void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
        // A failed route can be followed by another connect attempt or by callFailed, so fail may
        // run more than once for one call.
        ConnectionTracker.fail(tracker, ioe.toString());
    }

    @Override
    public final void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        tracker.markStarted(ProbeStage.TCP);
    }

    @Override
    public final void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        tracker.markCompleted(ProbeStage.DNS);
    }

    @Override
    public final void dnsStart(Call call, String domainName) { tracker.markStarted(ProbeStage.DNS); }

    /**
     * HTTP begins at request headers, after the DNS, TCP and TLS stages have been closed.
     */
    @Override
    public final void requestHeadersStart(Call call) { tracker.markStarted(ProbeStage.HTTP); }

    @Override
    public final void responseHeadersEnd(Call call, Response response) { tracker.markCompleted(ProbeStage.HTTP); }

    @Override
    public final void secureConnectEnd(Call call, Handshake handshake) { tracker.markCompleted(ProbeStage.TLS); }

    /**
     * On a TLS connection OkHttp fires secureConnectStart before connectEnd, so TCP is closed here
     * first and TLS opened; the later connectEnd marks TCP completed a second time.
     */
    @Override
    public final void secureConnectStart(Call call) { tracker.markCompleted(ProbeStage.TCP); tracker.markStarted(ProbeStage.TLS); }
}
