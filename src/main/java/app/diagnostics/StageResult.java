/*
 * Pairs a stage outcome with an optional duration in milliseconds as an immutable value.
 * durationMs is a boxed Long, so it can be null, and equality, hashing and text all use both
 * fields.
 */
package app.diagnostics;

import java.util.Objects;

/** Итог одной стадии: исход и длительность. */
public final class StageResult {
    public final StageOutcome outcome;
    public final Long durationMs;

    public StageResult(StageOutcome outcome, Long durationMs) {
        this.outcome = outcome;
        this.durationMs = durationMs;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof StageResult)) return false;
        StageResult other = (StageResult) o;
        if (outcome != other.outcome) return false;
        return Objects.equals(durationMs, other.durationMs);
    }

    @Override
    public final int hashCode() {
        // Enum hashCode is identity-based, so this hash is stable only within one run; a null
        // duration contributes 0.
        return outcome.hashCode() * 31 + (durationMs == null ? 0 : durationMs.hashCode());
    }

    @Override
    public final String toString() {
        return "StageResult(outcome=" + outcome + ", durationMs=" + durationMs + ")";
    }
}
