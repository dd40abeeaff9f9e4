package app.diagnostics;

import java.util.Map;

public interface MetricStatus
{
    public default Map asMap()
    {
        // Only MeasuredState and UnavailableState are handled; any other implementation throws.
        // The "state" key tells the two map shapes apart.
        if(this instanceof MeasuredState) {
            return X1.v_2.g0(new W1.c_2[] {
                new W1.c_2("state", "measured"),
                new W1.c_2("value", ((MeasuredState)this).value)
            });
        }
        if(!(this instanceof UnavailableState)) {
            throw new C0.a_2();
        }

        return X1.v_2.g0(new W1.c_2[] {
            new W1.c_2("state", "unavailable"),
            new W1.c_2("reason", ((UnavailableState)this).reason)
        });
    }
}
