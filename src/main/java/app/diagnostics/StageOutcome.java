package app.diagnostics;

/** Исход стадии. */
public enum StageOutcome {
    /**
     * Declaration order sets ordinal(), so reordering changes ordinal-based comparisons.
     */
    OK, FAILED, NOT_REACHED
}
