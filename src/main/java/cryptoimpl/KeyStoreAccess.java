package cryptoimpl;

import android.content.Context;

public class KeyStoreAccess extends io.sentry.internal.debugmeta.c_2 {

    public KeyStoreAccess(Context context) {
        super(context);
    }
}
