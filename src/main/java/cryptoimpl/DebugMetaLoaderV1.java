/*
 * EventChannel subclass whose constructor passes its Context and CommandSubscriptions to the base.
 */
package cryptoimpl;

import android.content.Context;

public class DebugMetaLoaderV1 extends crypto.EventChannel {

    public DebugMetaLoaderV1(Context context, app.diagnostics.CommandSubscriptions keyCipher) {
        super(context, keyCipher);
    }
}
