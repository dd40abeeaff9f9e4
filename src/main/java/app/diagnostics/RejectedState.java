package app.diagnostics;

import java.util.List;

public final class RejectedState
    implements DraftResult
{
    public final List violations;

    /**
     * The constructor requires a non-null list. Equality and hash depend only on that list's
     * contents.
     */
    public RejectedState(Y1.c_2 violations)
    {
        j2.h_2.e(violations, "violations");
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

        if(!j2.h_2.a(this.violations, ((RejectedState)o).violations)) {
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
