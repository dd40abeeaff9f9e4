package io.sentry;

/**
 * Handle of a posted connect watchdog: g is the CaltaRixService whose mainHandler holds the
 * posting, h the io.sentry.android.core.x_2 task. Callers cancel it with
 * ((CaltaRixService) g).mainHandler.removeCallbacks((x_2) h).
 */
public final class b0_2 {
    public final int f;
    public final Object g;
    public final Object h;

    public b0_2(int kind, Object g, Object h) {
        this.f = kind;
        this.g = g;
        this.h = h;
    }
}
