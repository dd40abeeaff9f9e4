// Stand-in for sing-box's libbox (Go core, not served): overrides for startOrReloadService (none used).
package io.nekohasekai.libbox;

public final class OverrideOptions {
    public OverrideOptions() {
    }
}
