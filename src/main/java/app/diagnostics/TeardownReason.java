/*
 * Two teardown reasons, USER and UNEXPECTED, carried by TeardownQuietly.
 */
package app.diagnostics;

public enum TeardownReason {
    USER,
    UNEXPECTED
}
