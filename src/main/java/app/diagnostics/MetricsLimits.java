/*
 * Stateless value whose instances are all equal. Its hash and text fix a 20000 ms user-traffic
 * window and a 10000 ms throughput window, the same figures TrafficMetrics uses as literals.
 */
package app.diagnostics;

public final class MetricsLimits {
    public MetricsLimits() {
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof MetricsLimits)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(10000L) + (Long.hashCode(20000L) * 31);
    }

    @Override
    public final String toString() {
        return "CoreMetricsLimits(userTrafficWindowMs=20000, throughputWindowMs=10000)";
    }
}
