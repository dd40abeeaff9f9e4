/*
 * Converts plain Java values into Gson JSON trees by recursing through maps and lists. It also
 * exposes one shared Gson instance configured to write nulls.
 */
package app.diagnostics;

import java.util.List;
import java.util.Map;

/** JSON tree conversion of arbitrary structured values. */
public abstract class ValueSerializer {
    /**
     * Built once in the static block below; a Gson instance can be shared across threads.
     */
    public static final com.google.gson.Gson serializer;

    static {
        com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();
        // Nulls are written out instead of being skipped.
        builder.serializeNulls();
        serializer = builder.create();
    }

    public static com.google.gson.JsonElement toJsonValue(Object v) {
        if (v == null) return com.google.gson.JsonNull.INSTANCE;
        // Keys become strings via toString, and a null key becomes "". If two keys give the same
        // text, e.g. Integer 1 and "1", the later entry in iteration order replaces the earlier
        // one.
        if (v instanceof Map) {
            com.google.gson.JsonObject obj = new com.google.gson.JsonObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                Object k = e.getKey();
                String name = k != null ? k.toString() : null;
                obj.add(name != null ? name : "", toJsonValue(e.getValue()));
            }
            return obj;
        }
        if (v instanceof List) {
            com.google.gson.JsonArray arr = new com.google.gson.JsonArray();
            for (Object o : (List<?>) v) arr.add(toJsonValue(o));
            return arr;
        }
        // Boolean is checked before Number; a Character falls through to the string case.
        if (v instanceof Boolean) return new com.google.gson.JsonPrimitive((Boolean) v);
        if (v instanceof Number) return new com.google.gson.JsonPrimitive((Number) v);
        // Any other type, including a Set, becomes its toString text, so a Set of 1 and 2 turns
        // into a string such as [1, 2] rather than a JSON array.
        return new com.google.gson.JsonPrimitive(v.toString());
    }

}
