/*
 * The three kinds of mismatch a FieldError can record.
 */
package app.diagnostics;

public enum FieldErrorKind {
    UNKNOWN_FIELD,
    MISSING_FIELD,
    WRONG_SHAPE
}
