/*
 * Reads the current window insets from the WindowManager's current window metrics, which need API
 * level 30 or later, and wraps them as WindowInsetsCompat with no associated view.
 */
package app.windowinsets;

import androidx.core.view.WindowInsetsCompat;

import android.content.Context;
import android.view.WindowInsets;
import android.view.WindowManager;

import kotlin.jvm.internal.Intrinsics;

public final class InsetsReader {
    public static final InsetsReader INSTANCE = new InsetsReader();

    public final WindowInsetsCompat readWindowInsets(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        WindowInsets windowInsets = context.getSystemService(WindowManager.class)
                .getCurrentWindowMetrics().getWindowInsets();
        Intrinsics.checkNotNullExpressionValue(windowInsets, "context.getSystemService\u2026indowMetrics.windowInsets");
        return WindowInsetsCompat.toWindowInsetsCompat(windowInsets, null);
    }
}
