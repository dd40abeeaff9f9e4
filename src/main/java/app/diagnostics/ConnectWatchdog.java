package app.diagnostics;


import com.caltarix.app.vpn.CaltaRixService;

/**
 * The 30 s connect watchdog of one attempt, posted on the service's main handler. It acts only if
 * that attempt is still STARTING when it fires.
 */
public final class ConnectWatchdog implements Runnable {
    public final int kind;
    public final long attempt;
    public final TunnelController controller;

    public ConnectWatchdog(int kind, long attempt, TunnelController controller) {
        this.kind = kind;
        this.attempt = attempt;
        this.controller = controller;
    }

    @Override
    public void run() {
        TunnelController controller = this.controller;
        if (!controller.isStartingAttempt(this.attempt)) {
            return;
        }
        CaltaRixService service = controller.service;
        LogStore.logWarning("CaltaRixService", "attempt " + this.attempt + ": connect timeout (30 s)");
        // Recorded here: once stopped, the StartTask sees its attempt abandoned and stays silent.
        CaltaRixService.logEvent(service, "connect_failed", "connect timeout (30 s)", CaltaRixService.elapsedSince(service.connectStartMs), 0, null, 24);
        controller.stop(TeardownReason.UNEXPECTED);
    }
}
