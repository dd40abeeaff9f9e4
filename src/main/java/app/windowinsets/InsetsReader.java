package app.windowinsets;

import K.m0_2;

import android.content.Context;
import android.view.WindowInsets;
import android.view.WindowManager;

import j2.h_2;

public final class InsetsReader {
    public static final InsetsReader getWindowInsetsCompat = new InsetsReader();

    public final m0_2 readWindowInsets(Context context) {
        h_2.e(context, "context");
        // getCurrentWindowMetrics exists only from API level 30, so this call needs Android 11 or
        // later.
        WindowInsets windowInsets = context.getSystemService(WindowManager.class)
                .getCurrentWindowMetrics().getWindowInsets();
        h_2.d(windowInsets, "context.getSystemService\u2026indowMetrics.windowInsets");
        return m0_2.d(null, windowInsets);
    }
}
