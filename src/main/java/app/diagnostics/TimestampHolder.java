/*
 * Mutable holder for one long value that callers update in place.
 */
package app.diagnostics;

public final class TimestampHolder {

    public long value;
}
