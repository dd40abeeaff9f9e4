/*
 * CommandSubscriptions subclass whose constructor forwards its Context to the superclass.
 */
package cryptoimpl;

import android.content.Context;

public class KeyStoreAccess extends app.diagnostics.CommandSubscriptions {

    public KeyStoreAccess(Context context) {
        super(context);
    }
}
