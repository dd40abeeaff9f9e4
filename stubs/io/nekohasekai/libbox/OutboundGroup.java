// Stand-in for sing-box's libbox (Go core, not served): an outbound group of the config (selector/urltest).
package io.nekohasekai.libbox;

public final class OutboundGroup {
    private final String tag;
    private final String type;
    private final String selected;
    private final boolean selectable;

    OutboundGroup(String tag, String type, String selected, boolean selectable) {
        this.tag = tag;
        this.type = type;
        this.selected = selected;
        this.selectable = selectable;
    }

    public String getTag() {
        return tag;
    }

    public String getType() {
        return type;
    }

    public String getSelected() {
        return selected;
    }

    public boolean getSelectable() {
        return selectable;
    }
}
