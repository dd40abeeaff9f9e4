/*
 * Holds a reading that succeeded, as the MetricStatus alternative to UnavailableState. Equality
 * and hash code follow the wrapped value alone.
 */
package app.diagnostics;

import java.util.Objects;

public final class MeasuredState implements MetricStatus {

    public final Object value;

    public MeasuredState(Object value) {
        this.value = value;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MeasuredState)) {
            return false;
        }
        return Objects.equals(this.value, ((MeasuredState) o).value);
    }

    @Override
    public final int hashCode() {
        // A null value hashes to 0, which agrees with Objects.equals treating two nulls as equal.
        return this.value == null ? 0 : this.value.hashCode();
    }

    @Override
    public final String toString() {
        return "Measured(value=" + this.value + ")";
    }
}
