package app.diagnostics;

/** Marker for the outcome of drafting a report: ReadyState or RejectedState. */
public interface DraftResult {
}
