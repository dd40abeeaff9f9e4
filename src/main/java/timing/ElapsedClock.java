package timing;

import android.os.SystemClock;

import kotlin.jvm.functions.Function0;

/** Monotonic clock of TrafficMetrics: SystemClock.elapsedRealtime() in ms. */
public final class ElapsedClock implements Function0<Long> {

    public ElapsedClock(int kind) {
    }

    @Override
    public Long invoke() {
        return SystemClock.elapsedRealtime();
    }
}
