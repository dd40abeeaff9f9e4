package app.diagnostics;

/** Marker for a node of a report schema: ObjectSchema, ArraySchema or ScalarSchema. */
public interface SchemaNode {
}
