package crypto;

import android.content.Context;

public class EventChannel {

    public EventChannel(Context context, io.sentry.internal.debugmeta.c_2 keyCipher) {
    }
}
