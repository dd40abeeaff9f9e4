/*
 * Value type describing one schema mismatch as a path, a kind and an optional detail, with
 * equality over all three fields and a readable one-line form.
 */
package app.diagnostics;

import java.util.Locale;

public final class FieldError {

    public final String path;

    public final FieldErrorKind kind;

    public final String detail;

    public FieldError(String path, FieldErrorKind kind) {
        this(path, kind, "");
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof FieldError)) {
                return false;
            }
            FieldError fieldError = (FieldError) obj;
            if (!kotlin.jvm.internal.Intrinsics.areEqual(this.path, fieldError.path) || this.kind != fieldError.kind || !kotlin.jvm.internal.Intrinsics.areEqual(this.detail, fieldError.detail)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines path, kind and detail with the multiplier 31, over the same three fields that
        // equals compares; kind and detail must be non-null here, or this throws.
        return this.detail.hashCode() + ((this.kind.hashCode() + (this.path.hashCode() * 31)) * 31);
    }

    @Override
    public final String toString() {
        String kindName = this.kind.name().toLowerCase(Locale.ROOT);
        String detail = this.detail;
        // Example: path environment.missing, kind WRONG_SHAPE and an empty detail give
        // "environment.missing: wrong_shape"; a detail x appends " (x)".
        return this.path + ": " + kindName + (detail.length() == 0 ? "" : " (" + detail + ")");
    }

    public FieldError(String path, FieldErrorKind kind, String detail) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(path, "path");
        this.path = path;
        this.kind = kind;
        this.detail = detail;
    }
}
