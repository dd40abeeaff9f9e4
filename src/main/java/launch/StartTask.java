package launch;

import app.diagnostics.ConnectWatchdog;
import app.diagnostics.LogStore;
import app.diagnostics.ServiceState;
import app.diagnostics.TeardownReason;
import app.diagnostics.TimestampHolder;
import app.diagnostics.TunnelController;
import app.diagnostics.WatchdogHandle;

import com.caltarix.app.vpn.CaltaRixService;

/**
 * One connect attempt, run on its own daemon thread by TunnelController.start(). Success moves a
 * still-current attempt from STARTING to RUNNING; a failure of the current attempt is recorded as
 * connect_failed and stops the controller as UNEXPECTED, so the usual reconnect applies.
 */
public final class StartTask implements Runnable {
    public final TunnelController controller;
    public final TimestampHolder attempt;

    public StartTask(int kind, TunnelController controller, TimestampHolder attempt) {
        this.controller = controller;
        this.attempt = attempt;
    }

    @Override
    public void run() {
        long id = this.attempt.value;
        TunnelController controller = this.controller;
        CaltaRixService service = controller.service;
        try {
            service.startAttempt(id);
        } catch (Throwable e) {
            // An abandoned attempt (stopped or replaced) must not touch anything.
            if (!controller.isStartingAttempt(id)) {
                LogStore.logWarning("CaltaRixService", "attempt " + id + " abandoned: " + e.getMessage());
                return;
            }
            String detail = e.getMessage();
            if (detail == null) {
                detail = e.toString();
            }
            LogStore.logError("CaltaRixService", "attempt " + id + " failed: " + detail);
            // Mask 24 computes the attempt number and looks up the network type.
            CaltaRixService.logEvent(service, "connect_failed", detail, CaltaRixService.elapsedSince(service.connectStartMs), 0, null, 24);
            controller.stop(TeardownReason.UNEXPECTED);
            return;
        }

        WatchdogHandle connectTimeout = null;
        boolean connected = false;
        synchronized (controller.lock) {
            if (controller.attemptId == id && controller.state == ServiceState.STARTING) {
                controller.state = ServiceState.RUNNING;
                connectTimeout = controller.connectTimeout;
                controller.connectTimeout = null;
                connected = true;
            }
        }
        if (connectTimeout != null) {
            connectTimeout.service.mainHandler.removeCallbacks(connectTimeout.task);
        }
        // Otherwise the attempt lost a race with a stop or a newer start.
        if (connected) {
            service.onConnected();
        }
    }
}
