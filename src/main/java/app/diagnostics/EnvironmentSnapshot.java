/*
 * Pairs two maps of named metric statuses, one for always-collected values and one for runtime
 * values, and reports which entries are unavailable. missingEntries prefixes each unavailable key
 * with its group name. summary turns that into a collected/total line. asMap converts every status
 * through its own asMap and adds a completeness ratio and the missing list.
 */
package app.diagnostics;

import kotlin.Pair;
import java.util.List;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class EnvironmentSnapshot {

    /**
     * Both maps must hold String keys and MetricStatus values, or the casts in the methods below
     * throw. Each map's iteration order decides the order of the missing entries.
     */
    public final Map always;
    public final Map runtime;

    public EnvironmentSnapshot(Map always, Map runtime) {
        this.always = always;
        this.runtime = runtime;
    }

    /**
     * Walks always before runtime. For always {a: unavailable} and runtime {b: unavailable}, the
     * result is [always.a, runtime.b]. The returned list is read-only.
     */
    public final List missingEntries() {
        List missingList = CollectionsKt.createListBuilder(10);
        Iterator alwaysIt = this.always.entrySet().iterator();
        while (alwaysIt.hasNext()) {
            Map.Entry alwaysEntry = (Map.Entry) alwaysIt.next();
            String alwaysKey = (String) alwaysEntry.getKey();
            MetricStatus alwaysStatus = (MetricStatus) alwaysEntry.getValue();
            if (alwaysStatus instanceof UnavailableState) {
                missingList.add("always." + alwaysKey);
            }
        }
        Iterator runtimeIt = this.runtime.entrySet().iterator();
        while (runtimeIt.hasNext()) {
            Map.Entry runtimeEntry = (Map.Entry) runtimeIt.next();
            String runtimeKey = (String) runtimeEntry.getKey();
            MetricStatus runtimeStatus = (MetricStatus) runtimeEntry.getValue();
            if (runtimeStatus instanceof UnavailableState) {
                missingList.add("runtime." + runtimeKey);
            }
        }
        return CollectionsKt.build(missingList);
    }

    public final String summary() {
        List missing = missingEntries();
        // Example: 3 always entries and 2 runtime entries with one missing give collected 4 of
        // total 5.
        int collected = (this.runtime.size() + this.always.size()) - missing.size();
        int total = this.runtime.size() + this.always.size();
        String progress = "окружение: собрано " + collected + "/" + total;
        if (missing.isEmpty()) {
            return progress;
        }
        // Missing names are joined with ", ". The limit of -1 means no limit, so the "..."
        // truncation marker is never used.
        return progress + ", нет: " + CollectionsKt.joinToString(missing, ", ", "", "", -1, "...", null);
    }

    public final Map asMap() {
        Map alwaysMap = this.always;
        Map alwaysOut = new LinkedHashMap(MapsKt.mapCapacity(alwaysMap.size()));
        for (Object alwaysItem : alwaysMap.entrySet()) {
            Map.Entry alwaysEntry = (Map.Entry) alwaysItem;
            alwaysOut.put(alwaysEntry.getKey(), ((MetricStatus) alwaysEntry.getValue()).asMap());
        }
        Pair alwaysPair = new Pair("always", alwaysOut);
        Map runtimeMap = this.runtime;
        Map runtimeOut = new LinkedHashMap(MapsKt.mapCapacity(runtimeMap.size()));
        for (Object runtimeItem : runtimeMap.entrySet()) {
            Map.Entry runtimeEntry = (Map.Entry) runtimeItem;
            runtimeOut.put(runtimeEntry.getKey(), ((MetricStatus) runtimeEntry.getValue()).asMap());
        }
        Pair runtimePair = new Pair("runtime", runtimeOut);
        int total = this.always.size() + this.runtime.size();
        // Completeness is the share of available entries, and 0.0 for an empty snapshot instead of
        // dividing by zero. For example, 4 of 5 gives 0.8.
        Double completeness = Double.valueOf(total == 0 ? 0.0d : ((double) (total - missingEntries().size())) / ((double) total));
        Pair completenessPair = new Pair("completeness", completeness);
        List missing = missingEntries();
        // The result keeps insertion order: always, runtime, completeness, missing.
        return MapsKt.mapOf(alwaysPair, runtimePair, completenessPair, new Pair("missing", missing));
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof EnvironmentSnapshot)) {
            return false;
        }
        EnvironmentSnapshot other = (EnvironmentSnapshot) obj;
        return this.always.equals(other.always) && this.runtime.equals(other.runtime);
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
