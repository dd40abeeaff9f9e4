/*
 * Failed DraftResult that carries a list of violations. Two instances are equal when their lists
 * are equal element by element and in order, and the hash is the list's own hash.
 */
package app.diagnostics;

import java.util.List;

public final class RejectedState
    implements DraftResult
{
    public final List violations;

    public RejectedState(List violations)
    {
        // A null list is refused here with an exception, so equals, hashCode and toString can all
        // rely on the field being non-null.
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(violations, "violations");
        this.violations = violations;
    }

    @Override
    public final boolean equals(Object o)
    {
        if(this == o) {
            return true;
        }
        if(!(o instanceof RejectedState)) {
            return false;
        }

        if(!kotlin.jvm.internal.Intrinsics.areEqual(this.violations, ((RejectedState)o).violations)) {
            return false;
        }

        return true;
    }

    @Override
    public final int hashCode()
    {
        return this.violations.hashCode();
    }

    @Override
    public final String toString()
    {
        return "Rejected(violations=" + this.violations + ")";
    }
}
