package app.diagnostics;

/**
 * Handle of a posted connect watchdog: g is the CaltaRixService whose mainHandler holds the
 * posting, h the ConnectWatchdog task. Callers cancel it with
 * ((CaltaRixService) g).mainHandler.removeCallbacks((ConnectWatchdog) h).
 */
public final class WatchdogHandle {
    public final int f;
    public final Object g;
    public final Object h;

    public WatchdogHandle(int kind, Object g, Object h) {
        this.f = kind;
        this.g = g;
        this.h = h;
    }
}
