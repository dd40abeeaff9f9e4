/*
 * Recursively copies a value tree and replaces sensitive text in every string. Maps are rebuilt
 * with string keys, lists are rebuilt element by element, and strings pass through
 * Sanitizer.redact and then four pattern replacements; all other values are returned unchanged.
 */
package app.diagnostics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class RedactionUtil {

    public static final List allowedDomains = kotlin.collections.CollectionsKt.listOf("vendor.example");

    public static final text.TextPattern domainPattern = new text.TextPattern("\\b(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z]{2,}\\b", 0);

    public static final text.TextPattern ipPattern = new text.TextPattern("\\b\\d{1,3}(?:\\.\\d{1,3}){3}\\b");

    public static final text.TextPattern urlPattern = new text.TextPattern("\\b[a-z][a-z0-9+.-]*://\\S+", 0);

    public static final text.TextPattern emailPattern = new text.TextPattern("\\b[\\w.+-]+@[\\w-]+\\.[a-z]{2,}\\b", 0);

    /**
     * Each key becomes its toString text, and a null key is stored as an empty key. Two keys with
     * the same text collapse to one, and the later value wins; insertion order follows the source
     * map's iteration order.
     */
    public static LinkedHashMap redactMap(Map map) {
        Iterable iterable = map.entrySet();
        int capacity = kotlin.collections.MapsKt.mapCapacity(kotlin.collections.CollectionsKt.collectionSizeOrDefault(iterable, 10));
        LinkedHashMap linkedHashMap = new LinkedHashMap(capacity < 16 ? 16 : capacity);
        for (Map.Entry entry : (Iterable<Map.Entry>) iterable) {
            Object key = entry.getKey();
            Object value = entry.getValue();
            Object keyText = key != null ? key.toString() : null;
            if (keyText == null) {
                keyText = "";
            }
            linkedHashMap.put(keyText, redact(value));
        }
        return linkedHashMap;
    }

    public static Object redact(Object obj) {
        if (obj instanceof Map) {
            return redactMap((Map) obj);
        }
        if (obj instanceof List) {
            Iterable iterable = (Iterable) obj;
            ArrayList arrayList = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(iterable, 10));
            Iterator it = iterable.iterator();
            while (it.hasNext()) {
                arrayList.add(redact(it.next()));
            }
            return arrayList;
        }
        if (!(obj instanceof String)) {
            return obj;
        }
        String sanitized = Sanitizer.redact((String) obj);
        // URLs first, then e-mails and IP addresses, then remaining domain names
        return domainPattern.replace(ipPattern.replace(emailPattern.replace(urlPattern.replace(sanitized, "<url>"), "<почта>"), "<хост>"), new TextLambda(2));
    }
}
