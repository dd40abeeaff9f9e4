package work;

import app.diagnostics.TeardownReason;
import app.diagnostics.TunnelController;

import com.caltarix.app.vpn.CaltaRixService;

/**
 * Runs on the stop executor: tears the tunnel down for the reason stop() recorded. When that
 * leaves the tunnel fully down with no reconnect pending, it publishes "disconnected".
 */
public final class StopTask implements Runnable {
    public final TunnelController controller;

    public StopTask(int kind, TunnelController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        TunnelController controller = this.controller;
        TeardownReason reason;
        synchronized (controller.lock) {
            reason = controller.stopReason;
        }
        // false: already stopped, a newer cycle owns the transport, or teardown published its own
        // state (reconnecting, blocked or error).
        if (!controller.teardownTunnel(reason)) {
            return;
        }
        CaltaRixService service = controller.service;
        service.broadcastState("disconnected", null);
        // Mask 26 clears detail, computes the attempt number and looks up the network type.
        CaltaRixService.logEvent(service, "disconnect", null, CaltaRixService.elapsedSince(service.connectedAtMs), 0, null, 26);
    }
}
