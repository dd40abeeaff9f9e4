// Stand-in for sing-box's libbox (Go core, not served): what a command client subscribes to.
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;

public final class CommandClientOptions {
    final List<Integer> commands = new ArrayList<>();
    /** Nanoseconds, as Go's Duration. */
    long statusInterval;

    public CommandClientOptions() {
    }

    public void addCommand(int command) {
        commands.add(command);
    }

    public void setStatusInterval(long statusInterval) {
        this.statusInterval = statusInterval;
    }
}
