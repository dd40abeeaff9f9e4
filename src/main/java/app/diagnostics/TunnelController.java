/*
 * Drives the tunnel through STOPPED, STARTING and STOPPING and back to STOPPED, with state,
 * attemptId, connectTimeout, userStopped and stopReason guarded by lock. start() claims a new
 * attempt id, shows the foreground notification, arms a 30-second connect watchdog and launches
 * the start thread. stop() records why the tunnel is stopping, cancels the watchdog and hands the
 * teardown to the executor. teardownTunnel() releases the command server, subscriptions and tun
 * descriptor only when this cycle still owns the transport according to the service's stopEpoch.
 * It then logs a metrics summary and either schedules a backoff reconnect (up to five attempts) or
 * posts the final shutdown. Tasks that carry an attempt id call isStartingAttempt to check that
 * their attempt is still current.
 */
package app.diagnostics;

import android.app.Notification;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import com.caltarix.app.vpn.CaltaRixService;

import android.content.pm.ServiceInfo;
import io.nekohasekai.libbox.CommandServer;
import launch.StartTask;
import kotlin.Unit;
import outcome.Outcomes;
import counter.AttemptCounter;
import starter.ServiceHolder;
import work.StopTask;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

public final class TunnelController {
    public final ServiceHolder serviceHolder;
    public final ExecutorService executor;
    public final StreamHandlerOrIterator serviceRef;
    public final CaltaRixService service;
    /**
     * Every block that holds this lock here releases it before calling into the service, handlers
     * or threads.
     */
    public final Object lock;
    public ServiceState state;
    public TeardownReason stopReason;
    public boolean userStopped;
    public WatchdogHandle connectTimeout;
    /**
     * Incremented once per accepted start(); teardown uses it as the cycle number compared against
     * stopEpoch.
     */
    public long attemptId;

    public TunnelController(ServiceHolder serviceHolder, ExecutorService executor, StreamHandlerOrIterator serviceRef, CaltaRixService service) {
        this.serviceHolder = serviceHolder;
        this.executor = executor;
        this.serviceRef = serviceRef;
        this.service = service;
        this.lock = new Object();
        this.state = ServiceState.STOPPED;
        this.stopReason = TeardownReason.USER;
    }

    /**
     * True only when the id is current and the state is STARTING. For example, after start, stop
     * and start again, ids 1 and 2 exist, and a watchdog from attempt 1 gets false.
     */
    public final boolean isStartingAttempt(long attempt) {
        synchronized (this.lock) {
            if (attempt != this.attemptId || this.state != ServiceState.STARTING) {
                return false;
            }
            return true;
        }
    }

    public final void start() {
        TimestampHolder attempt = new TimestampHolder();
        boolean superseded;
        synchronized (this.lock) {
            superseded = false;
            // Cleared even when the state check below rejects the start, so a start request always
            // withdraws an earlier user stop.
            this.userStopped = false;
            // Only a STOPPED controller starts; a call in any other state returns without
            // notification, watchdog or threads.
            if (this.state != ServiceState.STOPPED) {
                return;
            }
            this.state = ServiceState.STARTING;
            long nextAttempt = this.attemptId + 1;
            this.attemptId = nextAttempt;
            // The holder carries this attempt id to the watchdog and the start task.
            attempt.value = nextAttempt;
        }
        CaltaRixService caltaRixService = this.service;
        Notification notification = caltaRixService.buildNotification("Подключение…");
        // API 34 and later pass the systemExempted foreground type. Older releases use the plain
        // two-argument startForeground with notification id 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            caltaRixService.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
        } else {
            caltaRixService.startForeground(1, notification);
        }
        caltaRixService.broadcastState("connecting", null);
        Thread thread = new Thread(new VpnServiceTask(caltaRixService, 4));
        thread.setName("exampleapp-env");
        thread.setDaemon(true);
        thread.start();
        // Resetting the timestamps here lets later elapsedSince calls measure from this attempt,
        // with connectedAtMs 0 until a connection is made.
        caltaRixService.connectStartMs = SystemClock.elapsedRealtime();
        caltaRixService.connectedAtMs = 0L;
        CaltaRixService.logEvent(caltaRixService, "connect_attempt", null, null, 0, null, 30);
        long currentAttempt = attempt.value;
        ConnectWatchdog timeoutTask = new ConnectWatchdog(1, currentAttempt, this);
        CaltaRixService timeoutService = (CaltaRixService) this.serviceRef.target;
        // The watchdog fires 30000 ms later on the main handler and carries the attempt id, so it
        // can tell whether it still applies.
        timeoutService.mainHandler.postDelayed(timeoutTask, 30000L);
        WatchdogHandle timeoutHandle = new WatchdogHandle(12, timeoutService, timeoutTask);
        // Rechecked because stop or teardown may have run since the first lock was released; the
        // handle is stored only for the still-current attempt.
        synchronized (this.lock) {
            if (this.attemptId == currentAttempt && this.state == ServiceState.STARTING) {
                this.connectTimeout = timeoutHandle;
            } else {
                superseded = true;
            }
        }
        // The attempt was stopped or replaced meanwhile, so its timeout is not needed
        if (superseded) {
            timeoutService.mainHandler.removeCallbacks(timeoutTask);
        }
        StartTask startTask = new StartTask(17, this, attempt);
        CaltaRixService startService = (CaltaRixService) this.serviceHolder.target;
        // The thread name gets a number from the service's attemptIds counter, so each start
        // thread has a distinct name.
        Thread thread2 = new Thread(startTask, "exampleapp-start-" + startService.attemptIds.incrementAndGet());
        thread2.setDaemon(true);
        thread2.start();
    }

    public final void stop(TeardownReason cancellationReason) {
        WatchdogHandle connectTimeout;
        boolean cancelledWhileStarting;
        synchronized (this.lock) {
            // Set before the STOPPED check, so a user stop is remembered even when nothing is
            // running; teardownTunnel reads it to cancel reconnects.
            if (cancellationReason == TeardownReason.USER) {
                this.userStopped = true;
            }
            // Computed before the early return but only acted on when the state was STARTING.
            cancelledWhileStarting = cancellationReason == TeardownReason.USER && this.state == ServiceState.STARTING;
            if (this.state == ServiceState.STOPPED) {
                return;
            }
            this.state = ServiceState.STOPPING;
            this.stopReason = cancellationReason;
            // The handle is taken and cleared under the lock, so only one caller removes the
            // watchdog callback.
            connectTimeout = this.connectTimeout;
            this.connectTimeout = null;
        }
        if (connectTimeout != null) {
            connectTimeout.service.mainHandler.removeCallbacks(connectTimeout.task);
        }
        if (cancelledWhileStarting) {
            CaltaRixService caltaRixService = this.service;
            String id = CaltaRixService.sessionId;
            // An empty session id is replaced once with a random UUID, so the event is never
            // recorded without an id.
            if (id.length() == 0) {
                id = UUID.randomUUID().toString();
                CaltaRixService.sessionId = id;
            }
            AttemptCounter policy = caltaRixService.attemptCounter;
            int attempts;
            synchronized (policy.lock) {
                attempts = policy.count;
            }
            Long elapsed = CaltaRixService.elapsedSince(caltaRixService.connectStartMs);
            // The attempt number reported is the current counter plus one.
            TelemetryStore.recordEvent("connect_failed", id, attempts + 1, caltaRixService.origin, CaltaRixService.serverId, CaltaRixService.nodeTag, CaltaRixService.host, "cancelled by user while STARTING", elapsed, DefaultNetworkMonitor.currentNetworkType(caltaRixService), "client", "cancelled", "cancelled_by_user");
            LogStore.logDebug("CaltaRixService", "попытка отменена пользователем — записан connect_failed/cancelled");
        }
        // The actual teardown runs on the executor, not on the calling thread.
        this.executor.execute(new StopTask(20, this));
    }

    /**
     * Returns true only when the tunnel is torn down with no reconnect. It returns false when
     * already stopped, when another cycle owns the transport, and on both the retry path and the
     * exhausted path.
     */
    public final boolean teardownTunnel(TeardownReason reason) {
        WatchdogHandle connectTimeout;
        ParcelFileDescriptor descriptor;
        synchronized (this.lock) {
            connectTimeout = this.connectTimeout;
            descriptor = null;
            this.connectTimeout = null;
        }
        if (connectTimeout != null) {
            connectTimeout.service.mainHandler.removeCallbacks(connectTimeout.task);
        }
        boolean alreadyStopped;
        long cycle;
        synchronized (this.lock) {
            // The state becomes STOPPED unconditionally; alreadyStopped makes a second teardown of
            // the same stop return false without touching resources.
            alreadyStopped = this.state == ServiceState.STOPPED;
            this.state = ServiceState.STOPPED;
            cycle = this.attemptId;
            this.stopReason = TeardownReason.USER;
        }
        if (alreadyStopped) {
            return false;
        }
        CaltaRixService caltaRixService = this.service;
        TunnelController controller = caltaRixService.controller;
        boolean stopRequested;
        synchronized (controller.lock) {
            stopRequested = controller.userStopped;
        }
        // Reconnect only without a user stop and when the drop was UNEXPECTED or the service is
        // still active. UNEXPECTED with userStopped false gives true; any reason with userStopped
        // true gives false.
        boolean reconnect = !stopRequested && (reason == TeardownReason.UNEXPECTED || caltaRixService.active);
        String network = DefaultNetworkMonitor.currentNetworkType(caltaRixService);
        long transportCycle;
        boolean ownsTransport;
        CommandSubscriptions subscriptions;
        boolean holdTun;
        CommandServer server;
        synchronized (caltaRixService.tunLock) {
            TimestampHolder counter = caltaRixService.stopEpoch;
            synchronized (counter) {
                // transportCycle is used only in the warning below.
                transportCycle = counter.value;
            }
            // Only the cycle that still owns the transport may tear it down
            TimestampHolder ownerCounter = caltaRixService.stopEpoch;
            synchronized (ownerCounter) {
                // Ownership holds while stopEpoch is not past this cycle: an epoch of 3 with cycle
                // 2 aborts the teardown.
                ownsTransport = ownerCounter.value <= cycle;
            }
            if (!ownsTransport) {
                server = null;
                subscriptions = null;
                holdTun = false;
            } else {
                // The references are taken and nulled under tunLock, so the command server
                // and subscriptions are closed at most once.
                server = caltaRixService.commandServer;
                caltaRixService.commandServer = null;
                subscriptions = caltaRixService.session;
                caltaRixService.session = null;
                // With the kill switch on, the tun interface is kept open while reconnecting
                holdTun = reconnect && caltaRixService.killSwitch && caltaRixService.tunFd != null;
                if (!holdTun) {
                    descriptor = caltaRixService.tunFd;
                }
                if (!holdTun) {
                    caltaRixService.tunFd = null;
                }
                // tunOpen stays true only when the interface is held.
                caltaRixService.tunOpen = holdTun;
            }
        }
        if (!ownsTransport) {
            LogStore.logWarning("CaltaRixService", "разбор цикла " + cycle + " отменён: транспорт уже у цикла " + transportCycle);
            return false;
        }
        // Logged when a user stop arrived while the drop would otherwise have reconnected.
        if (stopRequested && (reason == TeardownReason.UNEXPECTED || caltaRixService.active)) {
            LogStore.logWarning("CaltaRixService", "«Отключить» пришло в середине разбора — восстановление отменено");
        }
        if (subscriptions != null) {
            try {
                // A failure in stopAll is swallowed so the summary and the closes below still run.
                subscriptions.stopAll();
            } catch (Throwable error) {
                kotlin.ResultKt.createFailure(error);
            }
        }
        TrafficMetrics stats = CaltaRixService.metrics;
        if (stats != null) {
            String summary;
            // The summary reads all counters under one lock hold, so they come from a single
            // consistent snapshot. Bytes are the latest total minus the baseline, and missing
            // rates print as "?".
            synchronized (stats.lock) {
                StatusSample latest = (StatusSample) stats.samples.lastOrNull();
                Long errors = (Long) stats.logCounts.get(LogLevel.ERROR);
                long errorCount = errors != null ? errors.longValue() : 0L;
                Long fatals = (Long) stats.logCounts.get(LogLevel.FATAL);
                long failures = errorCount + (fatals != null ? fatals.longValue() : 0L);
                StringBuilder builder = new StringBuilder();
                builder.append("user_traffic=".concat(stats.state().name().toLowerCase(Locale.ROOT)));
                builder.append(" bytes=" + ((latest != null ? latest.totalTraffic() : 0L) - stats.bytesBaseline));
                Object recent = stats.recentBps();
                builder.append(" recent_bps=" + String.valueOf(recent == null ? "?" : recent));
                Object peak = stats.peakBps();
                builder.append(" peak_bps=" + String.valueOf(peak == null ? "?" : peak));
                builder.append(" samples=" + stats.samples.size());
                builder.append(" conn=" + stats.openedCount + "/" + stats.closedCount);
                Number opensPerSecond = stats.opensPerSec();
                builder.append(" opens_per_sec="
                        .concat(opensPerSecond != null
                        ? String.format("%.2f", Arrays.copyOf(new Object[]{Double.valueOf(opensPerSecond.doubleValue())}, 1))
                        : "?"));
                Long warnings = (Long) stats.logCounts.get(LogLevel.WARN);
                builder.append(" warn=" + (warnings != null ? warnings.longValue() : 0L) + " err=" + failures);
                builder.append(" groups=" + ((List) stats.outboundGroups).size());
                for (Iterator iterator = ((Iterable) stats.outboundGroups).iterator(); iterator.hasNext();) {
                    CoreOutboundGroup group = (CoreOutboundGroup) iterator.next();
                    builder.append(" [" + group.type + ":" + group.tag + "→" + group.selected + "]");
                }
                String subscriptionError = stats.subscriptionError;
                if (subscriptionError != null) {
                    builder.append(" sub_error=" + subscriptionError);
                }
                summary = builder.toString();
            }
            LogStore.logDebug("CaltaRixService", "итог подписок: " + summary);
        }
        // closeService and close are attempted separately, so close still runs if closeService
        // throws; each failure is only logged.
        if (server != null) {
            Object closeServiceResult;
            try {
                server.closeService();
                closeServiceResult = Unit.INSTANCE;
            } catch (Throwable error) {
                closeServiceResult = kotlin.ResultKt.createFailure(error);
            }
            Throwable closeServiceError = Outcomes.errorOf(closeServiceResult);
            if (closeServiceError != null) {
                LogStore.logServiceMessage("closeService", Log.WARN, closeServiceError.getMessage());
            }
            Object closeResult;
            try {
                server.close();
                closeResult = Unit.INSTANCE;
            } catch (Throwable error) {
                closeResult = kotlin.ResultKt.createFailure(error);
            }
            Throwable closeError = Outcomes.errorOf(closeResult);
            if (closeError != null) {
                LogStore.logServiceMessage("close", Log.WARN, closeError.getMessage());
            }
        }
        // The descriptor is non-null only when the tun was not held; a held tun stays open for the
        // next attempt.
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (Throwable error) {
                kotlin.ResultKt.createFailure(error);
            }
        }
        // Stops network monitoring for this cycle number.
        DefaultNetworkMonitor.INSTANCE.stop(cycle);
        if (holdTun) {
            CaltaRixService.logEvent(caltaRixService, "kill_switch", reason.name(), CaltaRixService.elapsedSince(caltaRixService.connectedAtMs), 0, network, 8);
        }
        boolean tornDown;
        if (reconnect) {
            AttemptCounter policy = caltaRixService.attemptCounter;
            RetryAttempt next;
            synchronized (policy.lock) {
                int attempts = policy.count;
                // After five increments the counter stays at 5 and every later drop takes the
                // exhausted path.
                if (attempts >= 5) {
                    next = null;
                } else {
                    policy.count = attempts + 1;
                    // Exponential backoff from 2 s, capped at 60 s
                    long backoff = attempts < 31 ? Math.min(2000L << attempts, 60000L) : 60000L;
                    next = new RetryAttempt(backoff, policy.count);
                }
            }
            if (next != null) {
                // Kept true so the next teardown can reconnect even for a non-UNEXPECTED reason.
                caltaRixService.active = true;
                String status;
                if (holdTun) {
                    status = "Переподключение… ("
                            + next.number
                            + "/5), трафик заблокирован";
                } else {
                    status = "Переподключение… ("
                            + next.number + "/5)";
                }
                caltaRixService.showNotification(status);
                caltaRixService.broadcastState(holdTun ? "blocked" : "connecting", null);
                LogStore.logWarning("CaltaRixService",
                        "reconnect: обрыв (" + reason
                        + ") → попытка " + next.number
                        + " через " + next.delayMs
                        + " мс, tun удержан=" + holdTun);
                // The reported attempt is next.number + 1, while the notification shows
                // next.number.
                caltaRixService.recordEvent("reconnect_attempt", reason.name(), CaltaRixService.elapsedSince(caltaRixService.connectedAtMs), next.number + 1, network);
                // serviceRetry runs after the backoff delay; teardown returns false because the
                // service stays up.
                caltaRixService.mainHandler.postDelayed(caltaRixService.serviceRetry, next.delayMs);
                tornDown = false;
            } else {
                caltaRixService.active = false;
                // With the tun held, the state is broadcast as "blocked" and the interface stays
                // open. Without it, an error is broadcast, a disconnect event is logged and a
                // shutdown task is posted.
                CaltaRixService.pendingError = "Не удалось переподключиться";
                if (holdTun) {
                    caltaRixService.showNotification("Не удалось переподключиться — трафик заблокирован");
                    caltaRixService.broadcastState("blocked", null);
                    LogStore.logWarning("CaltaRixService",
                            "reconnect: попытки исчерпаны, tun остаётся удержан");
                } else {
                    caltaRixService.showNotification("Не удалось переподключиться");
                    caltaRixService.broadcastState("error", CaltaRixService.pendingError);
                    LogStore.logWarning("CaltaRixService",
                            "reconnect: попытки исчерпаны, kill switch выключен — трафик идёт напрямую");
                    CaltaRixService.logEvent(caltaRixService, "disconnect", null, CaltaRixService.elapsedSince(caltaRixService.connectedAtMs), 0, network, 10);
                    caltaRixService.mainHandler.post(new VpnServiceTask(caltaRixService, 1));
                }
                tornDown = false;
            }
        } else {
            // No reconnect: the shutdown task is posted and the method reports a full teardown.
            caltaRixService.mainHandler.post(new VpnServiceTask(caltaRixService, 2));
            LogStore.logDebug("CaltaRixService", "tunnel torn down");
            tornDown = true;
        }
        return tornDown;
    }
}
