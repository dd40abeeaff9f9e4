/*
 * Turns sing-box command client callbacks into log lines and updates on the TrafficMetrics object
 * reached through statsHolder.metrics. The constructor builds a CommandClient for a single command
 * with the given status interval and registers this handler for its callbacks. If construction
 * fails, the client field stays null and the CREATE phase is recorded against this command type.
 * After that, writeStatus adds samples, writeConnectionEvents feeds per-event deltas, writeGroups
 * replaces the group list, and writeLogs routes entries by level and counts them. The metrics
 * fields written directly here are changed only while holding stats.lock.
 */
package app.diagnostics;

import android.util.Log;

import kotlin.NoWhenBranchMatchedException;
import io.nekohasekai.libbox.CommandClient;
import io.nekohasekai.libbox.CommandClientHandler;
import io.nekohasekai.libbox.CommandClientOptions;
import io.nekohasekai.libbox.ConnectionEvent;
import io.nekohasekai.libbox.ConnectionEventIterator;
import io.nekohasekai.libbox.ConnectionEvents;
import io.nekohasekai.libbox.LogEntry;
import io.nekohasekai.libbox.LogIterator;
import io.nekohasekai.libbox.OutboundGroup;
import io.nekohasekai.libbox.OutboundGroupIterator;
import io.nekohasekai.libbox.StatusMessage;
import io.nekohasekai.libbox.StringIterator;
import kotlin.Unit;
import kotlin.Result;
import outcome.Outcomes;
import kotlin.ResultKt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Receives sing-box command client callbacks for one subscription channel and feeds
 * TrafficMetrics held in statsHolder. Every callback catches its own failures and logs them, so
 * no exception gets back into the library.
 */
public final class SingBoxCommandHandler implements CommandClientHandler {
    /**
     * Shared holder; its metrics object is the only state this handler writes.
     */
    public final CommandSubscriptions statsHolder;
    public final ReportKind commandType;
    public final String commandName;
    public final CommandClient commandClient;
    /**
     * Read by disconnected() on the callback thread; once true, a disconnect that carries a reason
     * is no longer recorded as DISCONNECTED.
     */
    public volatile boolean stopped;

    public SingBoxCommandHandler(CommandSubscriptions statsHolder, ReportKind commandType, int command, long statusInterval) {
        this.statsHolder = statsHolder;
        this.commandType = commandType;
        // Locale.ROOT keeps the log prefix the same on every device locale, so a constant named
        // STATUS always becomes "status".
        this.commandName = commandType.name().toLowerCase(Locale.ROOT);
        Object client;
        try {
            CommandClientOptions options = new CommandClientOptions();
            options.addCommand(command);
            options.setStatusInterval(statusInterval);
            // Passing this registers the handler, so every callback below comes from this client.
            client = new CommandClient(this, options);
        } catch (Throwable failure) {
            // Wraps the throwable as a failure value so Outcomes.errorOf below can pull it out the
            // same way as in the callbacks.
            client = ResultKt.createFailure(failure);
        }
        Throwable error = Outcomes.errorOf(client);
        if (error != null) {
            reportFailure(SessionPhase.CREATE, error);
        }
        // The field is null whenever construction threw, so any use of commandClient must allow
        // for null.
        this.commandClient = (CommandClient) (client instanceof Result.Failure ? null : client);
    }

    /**
     * Logs the phase and message, then records that phase as this command type's channel key; a
     * null message shows as "null" in the text.
     */
    public final void reportFailure(SessionPhase step, Throwable error) {
        String stepName = step.name().toLowerCase(Locale.ROOT);
        String message = error.getMessage();
        LogStore.logWarning("sing-box", this.commandName + ": " + stepName + " не удался: " + message);
        this.statsHolder.metrics.setChannelKey(this.commandType, step);
    }

    /**
     * Nothing to clear: log lines are forwarded to LogStore as they arrive and are not buffered
     * here.
     */
    @Override
    public final void clearLogs() {
    }

    @Override
    public final void connected() {
        LogStore.logDebug("sing-box", this.commandName + ": подписка поднята");
    }

    @Override
    public final void disconnected(String reason) {
        if (reason == null) {
            reason = "";
        }
        LogStore.logDebug("sing-box", this.commandName + ": подписка закрыта: " + reason);
        // A null reason becomes "" above, so both null and empty count as a normal close; only a
        // non-empty reason on a handler that is not stopped marks the channel DISCONNECTED.
        if (reason.length() <= 0 || this.stopped) {
            return;
        }
        this.statsHolder.metrics.setChannelKey(this.commandType, SessionPhase.DISCONNECTED);
    }

    /**
     * Clash mode and log level callbacks are accepted and ignored; no state depends on them.
     */
    @Override
    public final void initializeClashMode(StringIterator modeList, String currentMode) {
    }

    @Override
    public final void setDefaultLogLevel(int level) {
    }

    @Override
    public final void updateClashMode(String newMode) {
    }

    @Override
    public final void writeConnectionEvents(ConnectionEvents events) {
        Object result;
        // A null batch changes nothing.
        if (events == null) {
            return;
        }
        CommandSubscriptions holder = this.statsHolder;
        try {
            // The reset zeroes the counters before this batch is applied, so events in the same
            // batch are counted from zero.
            if (events.getReset()) {
                TrafficMetrics stats = holder.metrics;
                synchronized (stats.lock) {
                    stats.openedCount = 0L;
                    stats.closedCount = 0L;
                    stats.updatedCount = 0L;
                    stats.openedBaseline = 0L;
                }
            }
            ConnectionEventIterator iterator = events.iterator();
            if (iterator != null) {
                while (iterator.hasNext()) {
                    ConnectionEvent event = iterator.next();
                    // Null events are skipped; each other event passes its type and both byte
                    // deltas to the metrics.
                    if (event == null) {
                        continue;
                    }
                    TrafficMetrics stats = holder.metrics;
                    int type = event.getType();
                    long upDelta = event.getUplinkDelta();
                    long downDelta = event.getDownlinkDelta();
                    stats.recordConnectionEvent(type, upDelta, downDelta);
                }
            }
            result = Unit.INSTANCE;
        } catch (Throwable failure) {
            result = ResultKt.createFailure(failure);
        }
        // A failure ends the batch part way, but events already recorded stay recorded; only one
        // warning is logged.
        Throwable error = Outcomes.errorOf(result);
        if (error != null) {
            LogStore.logWarning("sing-box", "writeConnectionEvents: " + error.getMessage());
        }
    }

    @Override
    public final void writeGroups(OutboundGroupIterator groups) {
        Object result;
        if (groups == null) {
            return;
        }
        CommandSubscriptions holder = this.statsHolder;
        try {
            // The new list is filled completely before the reference is swapped under the lock, so
            // readers never see a partial list, and a failure midway keeps the previous list.
            ArrayList collected = new ArrayList();
            while (groups.hasNext()) {
                OutboundGroup group = groups.next();
                if (group == null) {
                    continue;
                }
                String tag = group.getTag();
                if (tag == null) {
                    // Null tag, type and selected values become "", so CoreOutboundGroup never
                    // holds null strings.
                    tag = "";
                }
                String type = group.getType();
                if (type == null) {
                    type = "";
                }
                String selected = group.getSelected();
                if (selected == null) {
                    selected = "";
                }
                collected.add(new CoreOutboundGroup(tag, type, selected, group.getSelectable()));
            }
            TrafficMetrics stats = holder.metrics;
            synchronized (stats.lock) {
                stats.outboundGroups = collected;
            }
            result = Unit.INSTANCE;
        } catch (Throwable failure) {
            result = ResultKt.createFailure(failure);
        }
        Throwable error = Outcomes.errorOf(result);
        if (error != null) {
            LogStore.logWarning("sing-box", "writeGroups: " + error.getMessage());
        }
    }

    @Override
    public final void writeLogs(LogIterator messageList) {
        Object result;
        if (messageList == null) {
            return;
        }
        CommandSubscriptions holder = this.statsHolder;
        try {
            while (messageList.hasNext()) {
                LogEntry entry = messageList.next();
                if (entry == null) {
                    continue;
                }
                String message = entry.getMessage();
                if (message == null) {
                    continue;
                }
                int level = entry.getLevel();
                // Ordinals 0 and 1 go out as errors, 2 as a warning, 3 as debug, and 4 both to the
                // Android log and to LogStore.writeLog. Any other ordinal throws, which ends the
                // rest of the batch through the catch below.
                int ordinal = NetworkDiagnostics.levelFromCode(level).ordinal();
                if (ordinal == 0 || ordinal == 1) {
                    LogStore.logError("sing-box", message);
                } else if (ordinal == 2) {
                    LogStore.logWarning("sing-box", message);
                } else if (ordinal != 3) {
                    if (ordinal != 4) {
                        throw new NoWhenBranchMatchedException();
                    }
                    Log.println(Log.DEBUG, "sing-box", message);
                    LogStore.writeLog(Log.DEBUG, "sing-box", message, true);
                } else {
                    LogStore.logDebug("sing-box", message);
                }
                // Only entries that reached this point are counted; entries skipped for null and
                // an entry whose routing threw are not counted.
                TrafficMetrics stats = holder.metrics;
                synchronized (stats.lock) {
                    // A missing level starts from 0, so the first entry at a level stores 1 and
                    // the second stores 2.
                    LogLevel logLevel = NetworkDiagnostics.levelFromCode(level);
                    HashMap counts = stats.logCounts;
                    Long count = (Long) counts.get(logLevel);
                    counts.put(logLevel, Long.valueOf((count != null ? count.longValue() : 0L) + 1));
                }
            }
            result = Unit.INSTANCE;
        } catch (Throwable failure) {
            result = ResultKt.createFailure(failure);
        }
        Throwable error = Outcomes.errorOf(result);
        if (error != null) {
            LogStore.logWarning("sing-box", "writeLogs: " + error.getMessage());
        }
    }

    @Override
    public final void writeStatus(StatusMessage status) {
        Object result;
        if (status == null) {
            return;
        }
        CommandSubscriptions holder = this.statsHolder;
        try {
            // All six status fields go into one addSample call, so a sample is recorded with all
            // of them or not at all.
            holder.metrics.addSample(status.getUplinkTotal(), status.getDownlinkTotal(), status.getConnectionsIn(), status.getConnectionsOut(), status.getMemory(), status.getGoroutines());
            result = Unit.INSTANCE;
        } catch (Throwable failure) {
            result = ResultKt.createFailure(failure);
        }
        Throwable error = Outcomes.errorOf(result);
        if (error != null) {
            LogStore.logWarning("sing-box", "writeStatus: " + error.getMessage());
        }
    }
}
