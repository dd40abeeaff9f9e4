package app.diagnostics;

import android.content.Context;


import io.nekohasekai.libbox.CommandClient;
import io.nekohasekai.libbox.Libbox;

import java.util.ArrayList;
import java.util.List;

/**
 * The command-client subscriptions of one tunnel cycle: metrics is the TrafficMetrics they
 * feed, handlers one SingBoxCommandHandler per ReportKind. The (Context) form is the base of
 * cryptoimpl.KeyStoreAccess and leaves both null.
 */
public class CommandSubscriptions {
    /** Status samples are taken once a second (nanoseconds, as libbox expects). */
    private static final long STATUS_INTERVAL_NS = 1_000_000_000L;

    public final TrafficMetrics metrics;
    public final List<SingBoxCommandHandler> handlers;

    public CommandSubscriptions(Context context) {
        this.metrics = null;
        this.handlers = null;
    }

    public CommandSubscriptions(TrafficMetrics metrics) {
        // metrics must be set first: a handler reports a failed client creation into it.
        this.metrics = metrics;
        List<SingBoxCommandHandler> handlers = new ArrayList<>(4);
        handlers.add(new SingBoxCommandHandler(this, ReportKind.LOG, Libbox.CommandLog, STATUS_INTERVAL_NS));
        handlers.add(new SingBoxCommandHandler(this, ReportKind.STATUS, Libbox.CommandStatus, STATUS_INTERVAL_NS));
        handlers.add(new SingBoxCommandHandler(this, ReportKind.CONNECTIONS, Libbox.CommandConnections, STATUS_INTERVAL_NS));
        handlers.add(new SingBoxCommandHandler(this, ReportKind.GROUPS, Libbox.CommandGroup, STATUS_INTERVAL_NS));
        this.handlers = handlers;
    }

    /**
     * Stops every subscription. Each is marked stopped first, so its disconnected() callback is not
     * counted as a failure; one failing disconnect does not skip the others.
     */
    public void stopAll() {
        List<SingBoxCommandHandler> handlers = this.handlers;
        if (handlers == null) {
            return;
        }
        for (SingBoxCommandHandler handler : handlers) {
            try {
                handler.stopped = true;
                CommandClient client = handler.commandClient;
                if (client != null) {
                    client.disconnect();
                }
            } catch (Throwable e) {
                LogStore.logWarning("CaltaRixService", handler.commandName + ": disconnect failed: " + e.getMessage());
            }
        }
    }
}
