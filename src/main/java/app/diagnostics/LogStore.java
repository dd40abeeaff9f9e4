package app.diagnostics;

import android.content.Context;
import android.util.Log;

import io.sentry.Sentry;
import io.sentry.SentryLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Файловый журнал приложения с ротацией (`caltarix.log` → `caltarix.log.1`).
 * WARN/ERROR-записи дополнительно уходят в Sentry.
 */
public abstract class LogStore
{

    private static final String TAG = "CaltaRixLogStore";

    /** Лимит на живой файл: 512 КБ. */
    private static final long MAX_BYTES = 1L << 19;

    /**
     * Guards logDir, logWriter and the rotation so that a write from one thread never hits a
     * writer another thread just closed.
     */
    public static final Object LOCK = new Object();
    public static final text.TextPattern ANSI_ESCAPE = new text.TextPattern("\u001b\\[[0-9;]*m");
    public static OutputStreamWriter logWriter;
    public static File logDir;

    public static void logWarning(String tag, String message) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(message, "message");
        Log.w(tag, message);
        writeLog(Log.WARN, tag, message, true);
    }

    /**
     * Создаёт каталог журналов при первом вызове. Идемпотентно.
     */
    public static void init(Context context)
    {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");

        synchronized (LOCK) {
            if(LogStore.logDir == null) {
                File dir = getLogDir(context);
                dir.mkdirs();
                LogStore.logDir = dir;
            }
        }
    }

    public static void logDebug(String tag, String message) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(message, "message");
        Log.i(tag, message);
        writeLog(Log.INFO, tag, message, true);
    }

    public static void logError(String tag, String message) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(message, "message");
        Log.e(tag, message);
        writeLog(Log.ERROR, tag, message, true);
    }

    /**
     * The message is appended only when it is non-empty. These entries never go to Sentry.
     */
    public static void logServiceMessage(String appendix, int priority, String message) {
        if(message != null && message.length() != 0)
            appendix = appendix + ": " + message;
        Log.println(priority, "CaltaRixService", appendix);
        writeLog(priority, "CaltaRixService", appendix, false);
    }

    /**
     * Пишет строку без ANSI-последовательностей в файл журнала и, если нужно,
     * отправляет WARN/ERROR в Sentry (кроме записей ядра sing-box).
     */
    public static void writeLog(int level, String tag, String message, boolean deliverSentry) {
        // ANSI colour codes are stripped and the text is sanitized before it is written to the
        // file or sent to Sentry, so both receive the same string.
        String sanitized = Sanitizer.redact(ANSI_ESCAPE.replace(message, ""));
        synchronized (LOCK) {
            File dir = logDir;
            // Until init() has run, entries go only to logcat and Sentry, not to the file.
            if(dir != null) {
                try {
                    // Rotation is checked before every write, so the file can overshoot the limit
                    // by at most one entry.
                    rotateLog(dir);
                    OutputStreamWriter writer = LogStore.logWriter;
                    if(writer == null) {
                        writer = new OutputStreamWriter(
                            new FileOutputStream(new File(dir, "caltarix.log"), true),
                            kotlin.text.Charsets.UTF_8);
                        LogStore.logWriter = writer;
                    }
                    String timestamp = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
                    // Android priority maps to a letter: INFO is I, WARN is W, ERROR is E, anything else
                    // is D.
                    String levelChar = level != Log.INFO ? level != Log.WARN ? level != Log.ERROR ? "D" : "E" : "W" : "I";
                    writer.write(timestamp + " " + levelChar + "/" + tag + ": " + sanitized + "\n");
                    writer.flush();
                } catch(Throwable e) {
                    Throwable cause = outcome.Outcomes.errorOf(kotlin.ResultKt.createFailure(e));
                    if(cause != null) {
                        Log.w(TAG, "не удалось записать в журнал: " + cause.getMessage());
                    }
                }

            }
        }

        // Only priority WARN becomes a Sentry warning and only ERROR becomes an error. Entries tagged
        // "sing-box" are kept out to avoid a flood of core log events.
        if(!deliverSentry || tag.equals("sing-box"))
            return;

        SentryLevel sentryLevel = null;
        if (level != Log.WARN) {
            if (level == Log.ERROR) {
                sentryLevel = SentryLevel.ERROR;  // error
            }
        } else {
            sentryLevel = SentryLevel.WARNING; // warn
        }

        if (sentryLevel != null) {
            try {
                final SentryLevel captureLevel = sentryLevel;
                Sentry.withScope(scope -> {
                    scope.setTag("tag", tag);
                    Sentry.captureMessage(sanitized, captureLevel);
                });
            } catch (Throwable e) {
                Throwable cause = outcome.Outcomes.errorOf(kotlin.ResultKt.createFailure(e));
                if (cause != null) {
                    android.util.Log.w(TAG, "не удалось отправить событие в Sentry: " + cause.getMessage());
                }
            }
        }
    }

    /**
     * Каталог журналов в device-protected хранилище.
     */
    public static File getLogDir(Context context)
    {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
        // Device-protected storage is readable before the user unlocks the device, so the logs can
        // be written right after boot.
        Context dpContext = context.isDeviceProtectedStorage()
            ? context
            : context.createDeviceProtectedStorageContext();
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(dpContext, "createDeviceProtectedStorageContext(...)");
        return new File(dpContext.getFilesDir(), "logs");
    }

    /**
     * Держит ограниченный размер одного файла: достигнув [MAX_BYTES], файл уезжает в
     * `caltarix.log.1` (старая копия при этом удаляется), а запись начинается заново.
     */
    public static void rotateLog(File dir) {
        File file = new File(dir, "caltarix.log");
        // Below the limit this returns at once and the current writer stays open.
        if(file.length() < MAX_BYTES)
            return;
        try {
            OutputStreamWriter writer = LogStore.logWriter;
            if(writer != null)
                writer.close();
        } catch(Throwable e) {
            kotlin.ResultKt.createFailure(e);
        }
        // The writer is dropped even if close fails, so writeLog reopens a fresh caltarix.log after
        // the rename.
        LogStore.logWriter = null;

        File rotated = new File(dir, "caltarix.log.1");
        try {
            // Only one old copy is kept; it is deleted before the rename so that renameTo does not
            // fail on an existing target.
            rotated.delete();
        } catch(Throwable e) {
            kotlin.ResultKt.createFailure(e);
        }

        try {
            file.renameTo(rotated);
        } catch(Throwable e) {
            kotlin.ResultKt.createFailure(e);
        }
    }

}
