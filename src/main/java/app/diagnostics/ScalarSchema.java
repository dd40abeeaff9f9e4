package app.diagnostics;

/** Matches any value that is neither a Map nor a List, null included. */
public final class ScalarSchema implements SchemaNode {

    public static final ScalarSchema INSTANCE = new ScalarSchema();

    private ScalarSchema() {
    }

    @Override
    public final String toString() {
        return "Scalar";
    }
}
