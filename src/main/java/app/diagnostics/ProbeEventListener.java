package app.diagnostics;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import tracking.ConnectionTracker;

/** Переводит события HTTP-вызова в начало, завершение и сбой стадий трекера. */
public final class ProbeEventListener extends z2.k_2 {
    public final ConnectionTracker tracker;

    public ProbeEventListener(ConnectionTracker tracker) { this.tracker = tracker; }

    /**
     * Both a and i mark HTTP completed, so either one closes the stage.
     */
    @Override
    public final void a(D2.h_2 call) { tracker.markCompleted(ProbeStage.HTTP); }

    /**
     * The failure text is ioe.toString(), which includes the exception class name. A null ioe
     * throws here.
     */
    @Override
    public final void b(D2.h_2 call, IOException ioe) { ConnectionTracker.fail(tracker, ioe.toString()); }

    /**
     * TCP can be marked completed by both c and k.
     */
    @Override
    public final void c(D2.h_2 call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        tracker.markCompleted(ProbeStage.TCP);
    }

    @Override
    public final void d(D2.h_2 call, InetSocketAddress inetSocketAddress, Proxy proxy, IOException ioe) {
        ConnectionTracker.fail(tracker, ioe.toString());
    }

    @Override
    public final void e(D2.h_2 call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        tracker.markStarted(ProbeStage.TCP);
    }

    @Override
    public final void f(D2.h_2 call, String domainName, List inetAddressList) {
        tracker.markCompleted(ProbeStage.DNS);
    }

    @Override
    public final void g(D2.h_2 call, String domainName) { tracker.markStarted(ProbeStage.DNS); }

    @Override
    public final void h(D2.h_2 call) { tracker.markStarted(ProbeStage.HTTP); }

    @Override
    public final void i(D2.h_2 call) { tracker.markCompleted(ProbeStage.HTTP); }

    @Override
    public final void j(D2.h_2 call) { tracker.markCompleted(ProbeStage.TLS); }

    /**
     * TCP is completed before TLS starts, so TLS timing begins where TCP ends.
     */
    @Override
    public final void k(D2.h_2 call) { tracker.markCompleted(ProbeStage.TCP); tracker.markStarted(ProbeStage.TLS); }
}
