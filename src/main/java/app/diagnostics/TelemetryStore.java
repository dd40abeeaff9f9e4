/*
 * Buffers telemetry events in events.jsonl, one line per event shaped "<kind> <id> <json>", inside
 * a telemetry directory of device-protected storage. initialize must run first: it fixes
 * telemetryDir, removes a leftover temporary file, counts existing lines into eventCount and
 * caches DeviceInfo in installInfo. recordEvent builds a TelemetryEvent and passes its line to
 * appendLine, which appends and calls trimEvents once eventCount exceeds MAX_EVENTS; discardEvent
 * drops lines through an acknowledged id. Whole-file rewrites go through writeEvents and
 * AtomicFile, and the shown callers hold lock while touching the file or eventCount.
 */
package app.diagnostics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;

import kotlin.io.FilesKt;
import kotlin.text.StringsKt;

/** Накопитель событий телеметрии в файле events.jsonl. */
public final class TelemetryStore {

    private static final String TAG = "NovaLinkTelemetry";

    private static final String EVENTS_FILE = "events.jsonl";

    /** Предел числа событий в файле. */
    public static final int MAX_EVENTS = 500;

    /**
     * Guards telemetryDir, eventCount and the events file in every shown method that touches them.
     */
    public static final Object lock = new Object();
    /**
     * Null until initialize runs; appendLine and discardEvent return without doing anything while
     * it is null.
     */
    public static File telemetryDir;
    /**
     * Volatile because recordEvent and initialize read it without holding lock.
     */
    public static volatile DeviceInfo installInfo;
    /**
     * Number of non-blank lines in the events file; appendLine increments it and writeEvents
     * resets it after each rewrite.
     */
    public static int eventCount;

    /** Порядок вытеснения при переполнении: сначала нераспознанные строки, затем I, N и C. */
    public static final List<Character> validKinds = Arrays.asList(new Character[]{null, 'I', 'N', 'C'});

    /**
     * Fallback for recordEvent while installInfo is still null, for example when initialize has
     * set telemetryDir but not yet built DeviceInfo; its installId is null.
     */
    public static final DeviceInfo unknownInfo = new DeviceInfo("unknown", "unknown", "unknown", "unknown", null);

    /**
     * Initialize the store with application context.
     */
    public static void initialize(Context context) {
        // Device-protected storage: доступно до первой разблокировки после перезагрузки.
        Context protectedCtx = context.isDeviceProtectedStorage()
                ? context
                : context.createDeviceProtectedStorageContext();
        File dir = new File(protectedCtx.getFilesDir(), "telemetry");

        boolean uninitialized;
        synchronized (lock) {
            // Once telemetryDir is set, later calls skip directory setup and counting, and only
            // DeviceInfo construction can still run.
            uninitialized = telemetryDir == null;
        }
        if (uninitialized) {
            synchronized (lock) {
                try {
                    //noinspection ResultOfMethodCallIgnored
                    dir.mkdirs();
                } catch (Throwable t) {
                    // A missing directory is only logged; later appends then fail inside
                    // appendLine and are logged there.
                    Log.w(TAG, "не удалось создать каталог: " + t.getMessage());
                }
                telemetryDir = dir;
                // остаток прерванной атомарной записи
                File eventsFile = new File(dir, EVENTS_FILE);
                // Same name AtomicFile uses for its temporary file, so a crash between writing and
                // replacing leaves exactly this file behind.
                try {
                    //noinspection ResultOfMethodCallIgnored
                    new File(eventsFile.getParentFile(), eventsFile.getName() + ".tmp").delete();
                } catch (Throwable ignored) {
                }
                // один заход при запуске, дальше только инкрементом
                eventCount = countEvents(new File(dir, EVENTS_FILE));
            }
        }

        // Not done under the lock, so two concurrent calls can both build DeviceInfo; the last
        // write wins.
        if (installInfo == null) {
            String appVersion = "unknown";
            try {
                PackageInfo pi = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0);
                if (pi.versionName != null) appVersion = pi.versionName;
            } catch (Throwable ignored) {}

            String osVersion = Build.VERSION.RELEASE != null
                    ? Build.VERSION.RELEASE : "unknown";
            String deviceMaker = Build.MANUFACTURER != null
                    ? Build.MANUFACTURER : "unknown";
            String deviceModel = Build.MODEL != null
                    ? Build.MODEL : "unknown";

            String installId;
            try {
                File idFile = new File(dir, "telemetry_install_id");
                if (idFile.isFile()) {
                    String storedId = StringsKt.trim((CharSequence) FilesKt.readText(idFile, StandardCharsets.UTF_8)).toString();
                    // Whitespace is trimmed, so an empty or blank id file counts as no id and a
                    // new one is generated.
                    installId = storedId.length() > 0 ? storedId : null;
                } else {
                    installId = null;
                }
                if (installId == null) {
                    String newId = UUID.randomUUID().toString();
                    try {
                        FilesKt.writeText(idFile, newId, StandardCharsets.UTF_8);
                        installId = newId;
                    } catch (Throwable wt) {
                        // без идентификатора событие всё равно уйдёт;
                        // запись повторится при следующем запуске
                        installId = null;
                    }
                }
            } catch (Throwable ignored) {
                // A failed read leaves installId null; DeviceInfo is still built and events are
                // still written.
                installId = null;
            }

            // Built fully before the single volatile write, so readers never see a partly filled
            // DeviceInfo.
            installInfo = new DeviceInfo(
                    appVersion, osVersion, deviceMaker, deviceModel, installId);
        }
    }

    /**
     * Record a telemetry event. Sanitizes message via {@link Sanitizer},
     * generates UUID, sets timestamp (UTC with milliseconds).
     */
    public static void recordEvent(
            String code,
            String sessionId,
            int level,
            String source,
            String serverId,
            String profileId,
            String routeMode,
            String message,
            Long durationMs,
            String networkType,
            String failureKind,
            String remediationId,
            String connMode) {
        // Read once into a local so that every field comes from the same DeviceInfo instance.
        DeviceInfo info = installInfo;
        if (info == null) {
            // installInfo can still be null here; if telemetryDir is also null, appendLine drops
            // the event anyway.
            info = unknownInfo;
        }
        // The id goes both into the JSON and into the line's second field, which discardEvent
        // matches.
        String id = UUID.randomUUID().toString();

        TelemetryEvent record = new TelemetryEvent(
                id,
                sessionId,
                level,
                code,
                source,
                serverId,
                profileId,
                routeMode,
                message != null ? Sanitizer.redact(message) : null,
                failureKind,
                remediationId,
                connMode,
                durationMs,
                networkType,
                iso8601Now(),
                info.appVersion,
                info.androidVersion,
                info.manufacturer,
                info.model,
                info.installId
        );

        Throwable cause;
        try {
            // parseEvent recognizes the line only when phaseCode() yields a single C, N or I; any
            // other prefix makes trimEvents evict it first as unparsed.
            appendLine(record.phaseCode() + " " + id + " " + record.toJson());
            cause = null;
        } catch (Throwable t) {
            cause = t;
        }
        if (cause != null) {
            // Build or serialization errors are logged and never reach the caller.
            Log.w(TAG, "не удалось собрать событие: " + cause.getMessage());
        }
    }

    /** Подтверждение отправки: удаляет события до указанного id включительно. */
    public static void discardEvent(String id) {
        // id must be non-null; an empty id is ignored.
        if (id.length() == 0) return;
        synchronized (lock) {
            File dir = telemetryDir;
            if (dir == null) return;
            File file = new File(dir, EVENTS_FILE);
            if (!file.isFile()) return;

            Throwable cause;
            try {
                List<String> lines = new ArrayList<>();
                // Blank lines are dropped before matching, so positions count only non-blank
                // lines.
                for (String raw : FilesKt.readLines(file, StandardCharsets.UTF_8)) {
                    if (!StringsKt.isBlank(raw)) lines.add(raw);
                }

                int offset = 0;
                int foundIndex = -1;
                // The first line with a matching id wins: with lines a, b, c and id b, foundIndex
                // is 1 and only c remains; unparsed lines before the match are removed too.
                for (String line : lines) {
                    LogLine parsed = parseEvent(line);
                    if (Objects.equals(parsed != null ? parsed.eventId : null, id)) {
                        foundIndex = offset;
                        break;
                    }
                    offset++;
                }
                // An unknown id leaves the file untouched.
                if (foundIndex >= 0) {
                    List<String> remaining = lines.subList(foundIndex + 1, lines.size());
                    writeEvents(file, remaining);
                }
                cause = null;
            } catch (Throwable t) {
                cause = t;
            }
            if (cause != null) {
                Log.w(TAG, "не удалось подтвердить отправку: " + cause.getMessage());
            }
        }
    }

    public static void appendLine(final String line) {
        synchronized (lock) {
            File dir = telemetryDir;
            // Before initialize the line is silently dropped.
            if (dir == null) return;

            File file = new File(dir, EVENTS_FILE);

            Throwable cause;
            try {
                try (FileOutputStream fos = new FileOutputStream(file, true)) {
                    fos.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                }

                // Incremented only after the write succeeds, so a failed append leaves the count
                // unchanged.
                eventCount++;
                // At 500 lines the 501st append makes eventCount 501, so trimEvents rewrites the
                // file back to 500.
                if (eventCount > MAX_EVENTS) {
                    trimEvents(file);
                }
                cause = null;
            } catch (Throwable t) {
                cause = t;
            }
            if (cause != null) {
                Log.w(TAG, "не удалось записать событие: " + cause.getMessage());
            }
        }
    }

    /**
     * Держит файл в пределах MAX_EVENTS: вытесняет сначала нераспознанные строки,
     * затем события видов I, N и C.
     */
    public static void trimEvents(File file) {
        // Recounts from the file rather than trusting eventCount.
        List<String> lines = new ArrayList<>();
        for (String raw : FilesKt.readLines(file, StandardCharsets.UTF_8)) {
            if (!StringsKt.isBlank(raw)) lines.add(raw);
        }

        int excess = lines.size() - MAX_EVENTS;
        // If eventCount drifted above the limit but the file is within it, only the counter is
        // resynced.
        if (excess <= 0) {
            eventCount = lines.size();
            return;
        }

        boolean[] drop = null;
        if (excess > 0) {
            drop = new boolean[lines.size()];
            int remaining = excess;
            List<Character> kinds = new ArrayList<>(lines.size());
            for (String line : lines) {
                LogLine parsed = parseEvent(line);
                kinds.add(parsed != null ? parsed.priority : null);
            }

            for (Character kind : validKinds) {
                if (remaining == 0) break;
                int total = lines.size();
                for (int i = 0; i < total && remaining != 0; i++) {
                    if (!drop[i] && Objects.equals(kinds.get(i), kind)) {
                        drop[i] = true;
                        remaining--;
                    }
                }
            }
        }

        List<String> kept = new ArrayList<>();
        int idx = 0;
        for (String line : lines) {
            int currentIdx = idx++;
            if (drop != null && drop[currentIdx]) continue;
            kept.add(line);
        }

        // writeEvents resets eventCount; if the rewrite fails it recounts the file, so the next
        // append can trim again.
        writeEvents(file, kept);
        Log.w(TAG, "буфер переполнен: вытеснено " + excess
                + " событий, осталось " + eventCount);
    }

    /** Построчная запись с сохранением инварианта eventCount == число строк. */
    public static void writeEvents(File file, List<String> events) {
        boolean ok;
        if (events.isEmpty()) {
            ok = AtomicFile.writeAtomically(file, "");
        } else {
            // Each line ends with a newline, so a later append starts on its own line.
            String content = String.join("\n", events) + "\n";
            ok = AtomicFile.writeAtomically(file, content);
        }
        // при успехе файл содержит ровно events.size() строк (инвариант eventCount == число строк)
        // при сбое размер неизвестен — считаем по файлу
        eventCount = ok ? events.size() : countEvents(file);
    }

    /** Считает события в файле: каждая непустая строка — одно событие. */
    public static int countEvents(File file) {
        int count = 0;
        Throwable cause;
        try {
            if (file.isFile()) {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8), 8192)) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Stops with an exception if the int count wraps negative.
                        if (!StringsKt.isBlank(line) && ++count < 0) {
                            throw new ArithmeticException("Count overflow has happened.");
                        }
                    }
                }
            }
            cause = null;
        } catch (Throwable t) {
            cause = t;
        }
        // Any read error yields 0, not a partial count.
        return cause != null ? 0 : count;
    }

    /** Разбор строки журнала вида «<вид> <id> <json>». */
    public static LogLine parseEvent(String line) {
        if (line.length() < 5) return null;
        char kind = line.charAt(0);
        if (kind != 'C' && kind != 'N' && kind != 'I') return null;
        if (line.charAt(1) != ' ') return null;

        int idEnd = line.indexOf(' ', 2);
        if (idEnd <= 2) return null;

        String json = line.substring(idEnd + 1);
        if (!json.startsWith("{")) return null;

        String id = line.substring(2, idEnd);
        return new LogLine(kind, id, json);
    }

    private static String iso8601Now() {
        SimpleDateFormat fmt = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(new Date());
    }
}
