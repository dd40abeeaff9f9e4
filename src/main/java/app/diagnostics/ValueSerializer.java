package app.diagnostics;

import java.util.List;
import java.util.Map;

/** JSON tree conversion of arbitrary structured values. */
public abstract class ValueSerializer {
    public static final o1.l_2 serializer;

    static {
        o1.m_2 builder = new o1.m_2();
        // Nulls are written out instead of being skipped.
        builder.g = true;
        serializer = builder.a();
    }

    public static o1.o_2 toJsonValue(Object v) {
        // This also applies to null map values and null list items at any depth.
        if (v == null) return o1.q_2.f;
        if (v instanceof Map) {
            o1.r_2 obj = new o1.r_2();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                Object k = e.getKey();
                // A null key is written under the empty name, the same name as a real "" key.
                String name = k != null ? k.toString() : null;
                obj.h(name != null ? name : "", toJsonValue(e.getValue()));
            }
            return obj;
        }
        if (v instanceof List) {
            o1.n arr = new o1.n();
            for (Object o : (List<?>) v) arr.f.add(toJsonValue(o));
            return arr;
        }
        // Boolean is checked before the generic fallback. Any type other than map, list, Boolean
        // or Number is written as its toString().
        if (v instanceof Boolean) return new o1.s_2((Boolean) v);
        if (v instanceof Number) return new o1.s_2((Number) v);
        return new o1.s_2(v.toString());
    }

}
