/*
 * Immutable value pairing a component with an error code. Equality compares both strings with
 * null-tolerant checks. hashCode multiplies the component hash by 31 and adds the error code hash,
 * so equal instances hash alike.
 */
package app.diagnostics;

import kotlin.jvm.internal.Intrinsics;

public final class Classification {
    public final String component;
    public final String errorCode;

    public Classification(String component, String errorCode) {
        this.component = component;
        this.errorCode = errorCode;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Classification)) {
            return false;
        }
        Classification classification = (Classification) other;
        return Intrinsics.areEqual(this.component, classification.component) && Intrinsics.areEqual(this.errorCode, classification.errorCode);
    }

    @Override
    public final int hashCode() {
        // Example: a component hash of 2 and an error code hash of 5 give 2*31+5 = 67. Unlike
        // equals, this dereferences both fields, so both must be non-null before hashing.
        return this.errorCode.hashCode() + (this.component.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "Classification(component=" + this.component + ", errorCode=" + this.errorCode + ")";
    }
}
