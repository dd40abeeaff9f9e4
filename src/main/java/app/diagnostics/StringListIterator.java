package app.diagnostics;

import io.nekohasekai.libbox.StringIterator;

import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Two roles, chosen by kind:
 * 0 - the libbox StringIterator over a list of strings;
 * 2 - an APK's ZipFile (zipFile) and the library's ZipEntry in it (entry), filled by the caller.
 */
public final class StringListIterator implements StringIterator {
    public final int kind;
    public ZipFile zipFile;
    public ZipEntry entry;
    private final List values;
    private final Iterator iterator;

    public StringListIterator(List values) {
        this.kind = 0;
        this.values = values;
        this.iterator = values.iterator();
    }

    public StringListIterator(int kind, boolean unused) {
        this.kind = kind;
        this.values = null;
        this.iterator = null;
    }

    @Override
    public int len() {
        return this.values.size();
    }

    @Override
    public boolean hasNext() {
        return this.iterator.hasNext();
    }

    @Override
    public String next() {
        return (String) this.iterator.next();
    }
}
