/*
 * Writes each exported log line, followed by "\n", to the captured Writer, for use as the per-line
 * action of Kotlin's forEachLine.
 */
package app.diagnostics;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.io.IOException;
import java.io.Writer;

/**
 * Kind 3: log export line writer for FilesKt.forEachLine. Writes each line plus "\n" to the
 * captured Writer; an IOException is rethrown unchanged (unchecked).
 */
@SuppressWarnings("rawtypes")
public final class ExportLineWriter implements Function1 {

    public final int kind;
    public final Object captured;

    public ExportLineWriter(int kind, Object captured) {
        this.kind = kind;
        this.captured = captured;
    }

    @Override
    public Object invoke(Object line) {
        switch (kind) {
            case 3: {
                Writer writer = (Writer) captured;
                try {
                    writer.write((String) line);
                    // forEachLine hands over lines without their terminators, so the newline is
                    // written back here.
                    writer.write("\n");
                } catch (IOException e) {
                    // Function1.invoke cannot declare IOException, so it is thrown through
                    // unchecked; the caller still sees the IOException itself.
                    throw ExportLineWriter.<RuntimeException>sneakyThrow(e);
                }
                return Unit.INSTANCE;
            }
            default:
                throw new IllegalStateException("ExportLineWriter: kind " + kind);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
        // The cast to T is erased at runtime, so the original exception is thrown as is; the
        // RuntimeException return type exists only so callers can write throw.
        throw (T) error;
    }
}
