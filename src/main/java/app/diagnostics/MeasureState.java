/*
 * Five measurement states, declared from NOT_READY through NONE.
 */
package app.diagnostics;

public enum MeasureState {
    NOT_READY,
    MEASURING,
    NO_DEMAND,
    OBSERVED,
    NONE
}
