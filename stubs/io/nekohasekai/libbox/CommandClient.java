// Stand-in for sing-box's libbox (Go core, not served): a command client. It joins the running
// CommandServer and reports that server's log entries and outbound groups, and status samples of this JVM
// with zero traffic; it carries no connections.
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class CommandClient {
    private final CommandClientHandler handler;
    private final CommandClientOptions options;
    private CommandServer server;
    private Thread statusThread;

    public CommandClient(CommandClientHandler handler, CommandClientOptions options) {
        this.handler = handler;
        this.options = options;
    }

    public void connect() throws Exception {
        CommandServer joined = CommandServer.RUNNING.get();
        if (joined == null) {
            throw new Exception("command server not running");
        }
        synchronized (this) {
            if (server != null) {
                return; // already connected
            }
            server = joined;
        }
        joined.attach(this);
        handler.connected();
        for (int command : options.commands) {
            switch (command) {
                case Libbox.CommandLog -> handler.writeLogs(logIterator(joined.logs()));
                case Libbox.CommandGroup -> handler.writeGroups(groupIterator(joined.groups()));
                case Libbox.CommandStatus -> startStatus();
                default -> {
                    // CommandConnections: no traffic, so no connection events.
                }
            }
        }
    }

    public void disconnect() throws Exception {
        if (detach()) {
            handler.disconnected("");
        }
    }

    /** Called when the server closes under a connected client. */
    void serverClosed() {
        if (detach()) {
            handler.disconnected("command server closed");
        }
    }

    /** Stops the status thread and leaves the server; false when not connected. */
    private boolean detach() {
        CommandServer left;
        Thread thread;
        synchronized (this) {
            left = server;
            thread = statusThread;
            server = null;
            statusThread = null;
        }
        if (left == null) {
            return false;
        }
        if (thread != null) {
            thread.interrupt();
        }
        left.detach(this);
        return true;
    }

    /** Every status interval (first sample at once): JVM used memory, live threads, zero traffic. */
    private void startStatus() {
        long interval = options.statusInterval > 0 ? options.statusInterval : TimeUnit.SECONDS.toNanos(1);
        Thread thread = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    Runtime runtime = Runtime.getRuntime();
                    long used = runtime.totalMemory() - runtime.freeMemory();
                    handler.writeStatus(new StatusMessage(0, 0, 0, 0, used, Thread.activeCount()));
                    TimeUnit.NANOSECONDS.sleep(interval);
                }
            } catch (InterruptedException e) {
                // disconnected
            }
        }, "libbox-status");
        thread.setDaemon(true);
        synchronized (this) {
            statusThread = thread;
        }
        thread.start();
    }

    private static LogIterator logIterator(List<LogEntry> entries) {
        Iterator<LogEntry> it = entries.iterator();
        return new LogIterator() {
            @Override
            public int len() {
                return entries.size();
            }

            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public LogEntry next() {
                return it.next();
            }
        };
    }

    private static OutboundGroupIterator groupIterator(List<OutboundGroup> groups) {
        Iterator<OutboundGroup> it = groups.iterator();
        return new OutboundGroupIterator() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public OutboundGroup next() {
                return it.next();
            }
        };
    }
}
