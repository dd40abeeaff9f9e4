/*
 * Base type built from a Context and a CommandSubscriptions.
 */
package crypto;

import android.content.Context;

public class EventChannel {

    public EventChannel(Context context, app.diagnostics.CommandSubscriptions keyCipher) {
    }
}
