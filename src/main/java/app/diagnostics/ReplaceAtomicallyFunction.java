/*
 * Kotlin two-argument function object that moves a temporary file over its target. It first tries
 * File.renameTo and, if that returns false, falls back to Files.move with replace and atomic-move
 * options. It answers Boolean.TRUE or Boolean.FALSE, logging a failed fallback rather than
 * throwing.
 */
package app.diagnostics;

import android.util.Log;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class ReplaceAtomicallyFunction extends FunctionReferenceImpl implements Function2 {
    public ReplaceAtomicallyFunction(int arity, Object receiver, Class owner, String name, String signature, int flags) {
        super(arity, receiver, owner, name, signature, flags);
    }

    @Override
    public final Object invoke(Object tmpArg, Object targetArg) {
        File tmp = (File) tmpArg;
        File target = (File) targetArg;
        if (tmp.renameTo(target)) {
            return Boolean.TRUE;
        }
        // renameTo не сработал — пробуем атомарный перенос через NIO
        Log.w("NovaLinkAtomicFile",
                "renameTo отказал НЕОЖИДАННО (вне Android это норма) — откат на nio");
        try {
            // ATOMIC_MOVE fails when the file system cannot move atomically; that exception lands
            // in the catch and yields FALSE.
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return Boolean.TRUE;
        } catch (Throwable e) {
            Log.w("NovaLinkAtomicFile", "подмена " + target.getName() + " не удалась: " + e.getMessage());
            return Boolean.FALSE;
        }
    }
}
