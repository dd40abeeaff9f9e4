package app.diagnostics;

import kotlin.Pair;
import java.util.List;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Two groups of metric statuses; an entry whose status is unavailable counts as missing.
 */
public final class EnvironmentSnapshot {

    public final Map always;
    public final Map runtime;

    public EnvironmentSnapshot(Map statusMap, Map statusMap2) {
        this.always = statusMap;
        this.runtime = statusMap2;
    }

    /**
     * Missing keys are prefixed "always." or "runtime.", always ones first, in map iteration
     * order.
     */
    public final List missingEntries() {
        List missingList = CollectionsKt.createListBuilder(10);
        Iterator it = this.always.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String str = (String) entry.getKey();
            MetricStatus metricStatus = (MetricStatus) entry.getValue();
            if (metricStatus instanceof UnavailableState) {
                missingList.add("always." + str);
            }
        }
        Iterator it2 = this.runtime.entrySet().iterator();
        while (it2.hasNext()) {
            Map.Entry entry2 = (Map.Entry) it2.next();
            String str2 = (String) entry2.getKey();
            MetricStatus metricStatus2 = (MetricStatus) entry2.getValue();
            if (metricStatus2 instanceof UnavailableState) {
                missingList.add("runtime." + str2);
            }
        }
        return CollectionsKt.build(missingList);
    }

    public final String summary() {
        List listMissingEntries = missingEntries();
        // Collected equals total minus missing, for example 9 of 10 when one entry is unavailable.
        int size = (this.runtime.size() + this.always.size()) - listMissingEntries.size();
        int i = this.runtime.size() + this.always.size();
        String progress = "окружение: собрано " + size + "/" + i;
        if (listMissingEntries.isEmpty()) {
            return progress;
        }
        return progress + ", нет: " + CollectionsKt.joinToString(listMissingEntries, ", ", "", "", -1, "...", null);
    }

    public final Map asMap() {
        Map statusMap = this.always;
        Map linkedHashMap = new LinkedHashMap(MapsKt.mapCapacity(statusMap.size()));
        for (Object obj : statusMap.entrySet()) {
            Map.Entry entry = (Map.Entry) obj;
            linkedHashMap.put(entry.getKey(), ((MetricStatus) entry.getValue()).asMap());
        }
        Pair pair = new Pair("always", linkedHashMap);
        Map statusMap2 = this.runtime;
        Map linkedHashMap2 = new LinkedHashMap(MapsKt.mapCapacity(statusMap2.size()));
        for (Object obj2 : statusMap2.entrySet()) {
            Map.Entry entry2 = (Map.Entry) obj2;
            linkedHashMap2.put(entry2.getKey(), ((MetricStatus) entry2.getValue()).asMap());
        }
        Pair pair2 = new Pair("runtime", linkedHashMap2);
        int i = this.always.size() + this.runtime.size();
        // Completeness is collected over total, 0.0 when there are no entries at all, so it never
        // divides by zero.
        Double completeness = Double.valueOf(i == 0 ? 0.0d : ((double) (i - missingEntries().size())) / ((double) i));
        Pair pair3 = new Pair("completeness", completeness);
        List listMissingEntries = missingEntries();
        Pair[] pairArr = {pair, pair2, pair3, new Pair("missing", listMissingEntries)};
        return MapsKt.mapOf(pairArr);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EnvironmentSnapshot)) {
            return false;
        }
        EnvironmentSnapshot environmentSnapshot = (EnvironmentSnapshot) obj;
        return this.always.equals(environmentSnapshot.always) && this.runtime.equals(environmentSnapshot.runtime);
    }

    @Override
    public final int hashCode() {
        return this.runtime.hashCode() + (this.always.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "EnvironmentSnapshot(always=" + this.always + ", runtime=" + this.runtime + ")";
    }
}
