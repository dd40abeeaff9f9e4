package app.diagnostics;

import com.caltarix.app.vpn.CaltaRixService;

/**
 * Handle of a posted connect watchdog: service is the CaltaRixService whose mainHandler holds
 * the posting, task the ConnectWatchdog. Callers cancel it with
 * service.mainHandler.removeCallbacks(task).
 */
public final class WatchdogHandle {
    public final int kind;
    public final CaltaRixService service;
    public final ConnectWatchdog task;

    public WatchdogHandle(int kind, CaltaRixService service, ConnectWatchdog task) {
        this.kind = kind;
        this.service = service;
        this.task = task;
    }
}
