// Stand-in for sing-box's libbox (Go core, not served): an iterator over log entries.
package io.nekohasekai.libbox;

public interface LogIterator {
    int len();

    boolean hasNext();

    LogEntry next();
}
