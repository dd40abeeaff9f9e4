/*
 * Immutable description of one outbound group: its tag, its type, the selected member and whether
 * that selection can change. Instances are compared field by field, and TrafficMetrics turns a
 * list of them into plain maps for its snapshot.
 */
package app.diagnostics;

import kotlin.jvm.internal.Intrinsics;

public final class CoreOutboundGroup {
    public final String selected;
    public final boolean selectable;
    public final String tag;
    public final String type;

    public CoreOutboundGroup(String tag, String type, String selected, boolean selectable) {
        this.tag = tag;
        this.type = type;
        this.selected = selected;
        this.selectable = selectable;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CoreOutboundGroup)) {
            return false;
        }
        CoreOutboundGroup that = (CoreOutboundGroup) other;
        return Intrinsics.areEqual(this.tag, that.tag) && Intrinsics.areEqual(this.type, that.type) && Intrinsics.areEqual(this.selected, that.selected) && this.selectable == that.selectable;
    }

    @Override
    public final int hashCode() {
        // Folds tag, type, selected and selectable in that order with multiplier 31, covering the
        // same fields equals compares. The three strings must be non-null here.
        return Boolean.hashCode(this.selectable) + (((this.tag.hashCode() * 31 + this.type.hashCode()) * 31 + this.selected.hashCode()) * 31);
    }

    @Override
    public final String toString() {
        return "CoreOutboundGroup(tag=" + this.tag + ", type=" + this.type + ", selected=" + this.selected + ", selectable=" + this.selectable + ")";
    }
}
