/*
 * Orders Map.Entry objects by the string form of their keys, with a null key compared as the empty
 * string, so an entry keyed null sorts before one keyed "a". Arguments that are not entries fail
 * the casts with ClassCastException.
 */
package app.diagnostics;

import java.util.Comparator;
import java.util.Map;

public final class EntryKeyComparator
    implements Comparator
{
    @Override
    public final int compare(Object o1, Object o2)
    {
        Object key = ((Map.Entry)o1).getKey();
        String key1 = key != null ? key.toString() : null;
        String str = key1 == null ? "" : key1;
        Object key2 = ((Map.Entry)o2).getKey();
        String key3 = key2 != null ? key2.toString() : null;
        return kotlin.comparisons.ComparisonsKt.compareValues(str, key3 == null ? "" : key3);
    }
}
