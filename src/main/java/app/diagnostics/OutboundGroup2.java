package app.diagnostics;

import kotlin.jvm.internal.Intrinsics;

/**
 * Value type for one outbound group in the snapshot; equality and hash cover all four fields.
 */
public final class OutboundGroup2 {
    public final String selected;
    public final boolean selectable;
    public final String tag;
    public final String type;

    public OutboundGroup2(String tag, String type, String selected, boolean selectable) {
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
        if (!(other instanceof OutboundGroup2)) {
            return false;
        }
        OutboundGroup2 outboundGroup2 = (OutboundGroup2) other;
        return Intrinsics.areEqual(this.tag, outboundGroup2.tag) && Intrinsics.areEqual(this.type, outboundGroup2.type) && Intrinsics.areEqual(this.selected, outboundGroup2.selected) && this.selectable == outboundGroup2.selectable;
    }

    @Override
    public final int hashCode() {
        // Built in the field order tag, type, selected, selectable, so the hash agrees with
        // equals.
        return Boolean.hashCode(this.selectable) + (((this.tag.hashCode() * 31 + this.type.hashCode()) * 31 + this.selected.hashCode()) * 31);
    }

    @Override
    public final String toString() {
        return "CoreOutboundGroup(tag=" + this.tag + ", type=" + this.type + ", selected=" + this.selected + ", selectable=" + this.selectable + ")";
    }
}
