/*
 * Rewrites a file's whole content through a sibling temporary file. writeAtomically encodes the
 * text as UTF-8, writes it to the target's name plus ".tmp", syncs it to storage, then hands the
 * temporary file and the target, in that order, to replaceFunction. Any failure while writing or
 * replacing is logged, the temporary file is deleted, and false is returned instead of an
 * exception.
 */
package app.diagnostics;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Атомарная перезапись файла: запись во временный файл рядом с целевым,
 * затем подмена целевого файла.
 */
public final class AtomicFile {

    /** Подмена целевого файла временным: renameTo, при отказе — Files.move. */
    public static final ReplaceAtomicallyFunction replaceFunction;

    static {
        replaceFunction = new ReplaceAtomicallyFunction(2, new AtomicFile(), AtomicFile.class, "replaceAtomically",
                "replaceAtomically(Ljava/io/File;Ljava/io/File;)Z", 0);
    }

    public static boolean writeAtomically(File file, String text) {
        try {
            File parentFile = file.getParentFile();
            if (parentFile != null) {
                //noinspection ResultOfMethodCallIgnored
                parentFile.mkdirs();
            }
        } catch (Throwable ignored) {
        }
        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        // This exception is raised before the try block, so unlike write or replace failures it
        // reaches the caller.
        if (!Objects.equals(tmp.getParentFile(), file.getParentFile())) {
            throw new IllegalStateException("временный файл должен лежать рядом с целевым, иначе подмена не атомарна");
        }
        Throwable cause;
        try {
            try (FileOutputStream stream = new FileOutputStream(tmp)) {
                stream.write(text.getBytes(StandardCharsets.UTF_8));
                stream.flush();
                // Syncing before the replace keeps the renamed file from pointing at data that is
                // not yet on storage.
                stream.getFD().sync();
            }
            if (!(Boolean) replaceFunction.invoke(tmp, file)) {
                throw new IllegalStateException("не удалось подменить файл");
            }
            cause = null;
        } catch (Throwable t) {
            cause = t;
        }
        if (cause != null) {
            Log.w("NovaLinkAtomicFile",
                    "не удалось переписать " + file.getName() + " атомарно: " + cause.getMessage());
            try {
                //noinspection ResultOfMethodCallIgnored
                tmp.delete();
            } catch (Throwable ignored) {
            }
        }
        return cause == null;
    }
}
