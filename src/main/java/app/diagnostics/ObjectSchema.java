/*
 * Schema node for a map with named children. Each key in required or optional maps to the schema
 * its value must match, and equality and hashing cover both maps.
 */
package app.diagnostics;

import java.util.Map;

public final class ObjectSchema implements SchemaNode {

    /**
     * Keys that must be present, each mapped to the schema of its value.
     */
    public final Map required;

    public final Map optional;

    /**
     * In the single-map form the given keys are required and optional is MapsKt.emptyMap.
     */
    public ObjectSchema(Map required) {
        this.required = required;
        this.optional = kotlin.collections.MapsKt.emptyMap();
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ObjectSchema)) {
            return false;
        }
        ObjectSchema objectSchema = (ObjectSchema) obj;
        return kotlin.jvm.internal.Intrinsics.areEqual(this.required, objectSchema.required) && kotlin.jvm.internal.Intrinsics.areEqual(this.optional, objectSchema.optional);
    }

    @Override
    public final int hashCode() {
        return this.optional.hashCode() + (this.required.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "Obj(required=" + this.required + ", optional=" + this.optional + ")";
    }

    /**
     * Used where some keys may be left out, as metrics is in reportSchema.
     */
    public ObjectSchema(Map required, Map optional) {
        this.required = required;
        this.optional = optional;
    }
}
