// Stand-in for sing-box's libbox (Go core, not served): an iterator over strings, implemented by the platform.
package io.nekohasekai.libbox;

public interface StringIterator {
    int len();

    boolean hasNext();

    String next();
}
