/*
 * Value object carrying a TeardownReason, with equality and hash code defined only by that reason.
 */
package app.diagnostics;

/** Тихое выключение с указанием причины. */
public final class TeardownQuietly {

    public final TeardownReason reason;

    public TeardownQuietly(TeardownReason reason) {
        this.reason = reason;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TeardownQuietly)) return false;
        TeardownQuietly that = (TeardownQuietly) o;
        // Enum constants are singletons, so identity comparison is enough.
        return this.reason == that.reason;
    }

    @Override
    public final int hashCode() {
        // Reason must be non-null here, since its hashCode is called directly.
        return this.reason.hashCode();
    }

    @Override
    public final String toString() {
        return "TeardownQuietly(reason=" + reason + ")";
    }
}
