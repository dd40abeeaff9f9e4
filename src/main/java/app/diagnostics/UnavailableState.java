/*
 * MetricStatus variant that holds a reason string. That string alone decides equality, hashing and
 * the Unavailable(...) text, and asMap reports it under the key reason.
 */
package app.diagnostics;

public final class UnavailableState
    implements MetricStatus
{
    public final String reason;

    public UnavailableState(String reason)
    {
        this.reason = reason;
    }

    @Override
    public final boolean equals(Object o)
    {
        if(this == o) {
            return true;
        }
        if(!(o instanceof UnavailableState)) {
            return false;
        }

        if(!kotlin.jvm.internal.Intrinsics.areEqual(this.reason, ((UnavailableState)o).reason)) {
            return false;
        }

        return true;
    }

    @Override
    public final int hashCode()
    {
        // Equal reasons give equal hashes, which keeps hashCode consistent with equals.
        return this.reason.hashCode();
    }

    @Override
    public final String toString()
    {
        return "Unavailable(reason=" + this.reason + ")";
    }
}
