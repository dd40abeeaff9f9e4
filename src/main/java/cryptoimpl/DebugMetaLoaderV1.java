package cryptoimpl;

import android.content.Context;

public class DebugMetaLoaderV1 extends crypto.EventChannel {

    public DebugMetaLoaderV1(Context context, io.sentry.internal.debugmeta.c_2 keyCipher) {
        super(context, keyCipher);
    }
}
