/*
 * Schema node for a list whose items must all match one element schema; two ArraySchema values are
 * equal exactly when their element schemas are equal, and the hash is the element's hash.
 */
package app.diagnostics;

public final class ArraySchema implements SchemaNode {

    public final SchemaNode element;

    public ArraySchema(SchemaNode element) {
        this.element = element;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ArraySchema)) {
            return false;
        }
        return kotlin.jvm.internal.Intrinsics.areEqual(this.element, ((ArraySchema) obj).element);
    }

    @Override
    public final int hashCode() {
        return this.element.hashCode();
    }

    @Override
    public final String toString() {
        return "Arr(element=" + this.element + ")";
    }
}
