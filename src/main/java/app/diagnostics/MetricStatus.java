/*
 * Turns each metric status into a map whose state key names the variant. A measured state adds its
 * value, and an unavailable state adds its reason.
 */
package app.diagnostics;

import java.util.Map;

public interface MetricStatus
{
    public default Map asMap()
    {
        if(this instanceof MeasuredState) {
            return kotlin.collections.MapsKt.mapOf(new kotlin.Pair[] {
                new kotlin.Pair("state", "measured"),
                new kotlin.Pair("value", ((MeasuredState)this).value)
            });
        }
        // Any implementation other than these two variants ends in NoWhenBranchMatchedException.
        if(!(this instanceof UnavailableState)) {
            throw new kotlin.NoWhenBranchMatchedException();
        }

        return kotlin.collections.MapsKt.mapOf(new kotlin.Pair[] {
            new kotlin.Pair("state", "unavailable"),
            new kotlin.Pair("reason", ((UnavailableState)this).reason)
        });
    }
}
