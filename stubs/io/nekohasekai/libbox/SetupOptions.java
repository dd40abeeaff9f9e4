// Stand-in for sing-box's libbox (Go core, not served): the options of Libbox.setup (kept, not used).
package io.nekohasekai.libbox;

/**
 * Setters only store values; Libbox.setup in this stub keeps the object but reads none of them.
 */
public final class SetupOptions {
    String basePath;
    String workingPath;
    String tempPath;
    boolean fixAndroidStack;
    long logMaxLines;
    boolean debug;

    public SetupOptions() {
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public void setWorkingPath(String workingPath) {
        this.workingPath = workingPath;
    }

    public void setTempPath(String tempPath) {
        this.tempPath = tempPath;
    }

    public void setFixAndroidStack(boolean fixAndroidStack) {
        this.fixAndroidStack = fixAndroidStack;
    }

    public void setLogMaxLines(long logMaxLines) {
        this.logMaxLines = logMaxLines;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }
}
