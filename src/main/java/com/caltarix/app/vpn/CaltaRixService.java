/*
 * Runs an Android VPN service whose tunnel core is the libbox library, while a TunnelController
 * tracks state and attempt ids and runs stop work on a single-thread executor. onStartCommand
 * takes user start, stop, debug drop, boot and always-on requests; it fills the session fields and
 * calls controller.start. startAttempt builds a CommandServer from the config for one attempt id,
 * and openTun turns libbox TunOptions into an Android tun descriptor. tunLock guards the
 * descriptor, the command server and the subscriptions, and the controller's lock guards its state
 * and attempt id. onConnected and onDisconnected end each cycle: they reset the retry bookkeeping,
 * update the notification and the VPN_STATUS broadcast, and record telemetry.
 */
package com.caltarix.app.vpn;

import starter.ServiceHolder;

import counter.AttemptCounter;

import kotlin.Result.Failure;
import kotlin.Pair;
import outcome.Outcomes;
import kotlin.Unit;

import config.ConfigStore;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.os.UserManager;
import android.util.Log;

import android.net.IpPrefix;

import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;

import io.nekohasekai.libbox.CommandClient;
import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.CommandServerHandler;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.OverrideOptions;
import io.nekohasekai.libbox.RoutePrefix;
import io.nekohasekai.libbox.RoutePrefixIterator;
import io.nekohasekai.libbox.SetupOptions;
import io.nekohasekai.libbox.SystemProxyStatus;
import io.nekohasekai.libbox.TunOptions;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;


import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import app.diagnostics.Classification;
import app.diagnostics.CommandSubscriptions;
import app.diagnostics.StreamHandlerOrIterator;
import app.diagnostics.SessionPhase;
import app.diagnostics.VpnCommandHandler;
import app.diagnostics.DefaultNetworkMonitor;
import app.diagnostics.ErrorCatalog;
import app.diagnostics.LogStore;
import app.diagnostics.StatusSample;
import app.diagnostics.ServiceState;
import app.diagnostics.SingBoxCommandHandler;
import app.diagnostics.StopThreadFactory;
import app.diagnostics.TeardownReason;
import app.diagnostics.TelemetryStore;
import app.diagnostics.TimestampHolder;
import app.diagnostics.TrafficMetrics;
import app.diagnostics.TunnelController;
import app.diagnostics.VpnPlatformInterface;
import app.diagnostics.VpnServiceTask;

public final class CaltaRixService extends VpnService implements VpnPlatformInterface, CommandServerHandler {
   /**
    * Set in onConnected to the number of the attempt that succeeded, which is the retry count plus
    * one.
    */
   public static volatile int attemptNumber;
   public static final String TAG = "CaltaRixService";
   /**
    * An empty value means no session yet; recordEvent then makes a random UUID and keeps it.
    */
   public static volatile String sessionId = "";
   public static volatile String serverId;
   public static volatile String nodeTag;
   public static volatile String host;
   public static volatile String pendingError;
   /**
    * The last state passed to broadcastState; onStartCommand re-broadcasts it when a start arrives
    * while the tunnel is already up.
    */
   public static volatile String state = "disconnected";
   /**
    * Metrics of the latest published session; startAttempt replaces it, and onConnected sets its
    * baselines.
    */
   public static volatile TrafficMetrics metrics;
   /**
    * Makes Libbox.setup run once per process across service instances; it is cleared again if
    * setup throws.
    */
   public static final AtomicBoolean initialized = new AtomicBoolean(false);
   public CommandServer commandServer;
   public ParcelFileDescriptor tunFd;
   public CommandSubscriptions session;
   /**
    * Marks a tun that is held open through a reconnect; openTun leaves it false, and
    * onDisconnected acts only when it or active is set.
    */
   public boolean tunOpen;
   public volatile String configPath;
   public volatile boolean active;
   /**
    * Both times come from SystemClock.elapsedRealtime, and 0 means unset, so elapsedSince returns
    * null for them.
    */
   public volatile long connectStartMs;
   public volatile long connectedAtMs;
   public final Handler mainHandler;
   public final ExecutorService stopExecutor;
   public final AtomicLong attemptIds;
   public final TunnelController controller;
   public final Object tunLock;
   /**
    * Records the attempt id that last published a command server in startAttempt.
    */
   public final TimestampHolder stopEpoch;
   /**
    * Defaults to on, and each start path reads it again from the intent or from preferences.
    */
   public volatile boolean killSwitch;
   public final AttemptCounter attemptCounter;
   /**
    * Either "user", "debug" or "system", depending on which start path began the session; it goes
    * into every telemetry event.
    */
   public volatile String origin;
   /**
    * Posted on the main handler; resetAttempt removes it so a pending retry cannot fire after a
    * connect, disconnect or new start.
    */
   public final VpnServiceTask serviceRetry;

   public CaltaRixService() {
      this.mainHandler = new Handler(Looper.getMainLooper());
      // A single thread runs stop work in submission order; onDestroy shuts it down after the
      // final teardown.
      this.stopExecutor = Executors.newSingleThreadExecutor(new StopThreadFactory());
      this.attemptIds = new AtomicLong();
      ServiceHolder startCallback = new ServiceHolder(19, this);
      StreamHandlerOrIterator stopCallback = new StreamHandlerOrIterator(18, this);
      this.controller = new TunnelController(startCallback, this.stopExecutor, stopCallback, this);
      this.tunLock = new Object();
      this.stopEpoch = new TimestampHolder();
      this.killSwitch = true;
      this.attemptCounter = new AttemptCounter(5, false);
      this.origin = "user";
      this.serviceRetry = new VpnServiceTask(this, 0);
   }

   // Bits of mask mark the arguments that take their default values.
   public static void logEvent(CaltaRixService service, String event, String detail, Long duration, int attempt, String networkType, int mask) {
      // Each set bit replaces the caller's argument: 2 clears detail, 4 clears duration, 8 takes
      // the next attempt from the counter, and 0x10 reads the current network type. For example,
      // 26 (16+8+2) keeps only the duration the caller passed.
      if ((mask & 2) != 0) {
         detail = null;
      }

      if ((mask & 4) != 0) {
         duration = null;
      }

      // The default attempt is the next one: a count of 2 logs the event as attempt 3. The count
      // is read under the counter's lock.
      if ((mask & 8) != 0) {
         AttemptCounter counter = service.attemptCounter;
         synchronized (counter.lock) {
            attempt = counter.count + 1;
         }
      }

      if ((mask & 0x10) != 0) {
         networkType = DefaultNetworkMonitor.currentNetworkType(service);
      }

      service.recordEvent(event, detail, duration, attempt, networkType);
   }

   /**
    * A start time of 0 means the phase never began and yields null. Otherwise, with a start of
    * 1000 and a current time of 4500, it returns 3500 ms.
    */
   public static Long elapsedSince(long startMs) {
      if (startMs == 0L) {
         return null;
      }
      return SystemClock.elapsedRealtime() - startMs;
   }

   /**
    * Reports the controller's current attempt id, read under the controller's lock so it matches
    * the controller's view.
    */
   @Override
   public final long getAppUid() {
      TunnelController controller = this.controller;
      long attemptId;
      synchronized (controller.lock) {
         attemptId = controller.attemptId;
      }
      return attemptId;
   }

   @Override
   public final void autoDetectInterfaceControl(int fd) {
      this.protect(fd);
   }

   @Override
   public final CaltaRixService getService() {
      return this;
   }

   /**
    * The static state is updated before sending. setPackage limits delivery to this app's
    * receivers, and the error extra is added only when one is given.
    */
   public final void broadcastState(String newState, String error) {
      CaltaRixService.state = newState;
      Intent intent = (new Intent("com.caltarix.app.VPN_STATUS")).setPackage(this.getPackageName()).putExtra("state", newState);
      if (error != null) {
         intent.putExtra("error", error);
      }

      this.sendBroadcast(intent);
   }

   public final Notification buildNotification(String text) {
      Notification.Builder builder;
      // From Android O a notification must name a channel; this id must match the channel created
      // in onCreate.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         builder = new Notification.Builder(this, "caltarix_vpn");
      } else {
         builder = new Notification.Builder(this);
      }

      return builder.setContentTitle("Skylark").setContentText(text).setSmallIcon(android.R.drawable.ic_lock_lock).setOngoing(true).build();
   }

   /**
    * Clears the active flag, cancels any queued serviceRetry and zeroes the attempt count, so the
    * next defaulted attempt number is 1.
    */
   public final void resetAttempt() {
      this.active = false;
      this.mainHandler.removeCallbacks(this.serviceRetry);
      AttemptCounter counter = this.attemptCounter;
      synchronized (counter.lock) {
         counter.count = 0;
      }
   }

   public final void recordEvent(String event, String detail, Long duration, int attempt, String networkType) {
      Classification classification = null;
      // Only connect_failed events get a classification. It starts as UNKNOWN and stays so when
      // the detail is null or blank after trimming.
      if (event.equals("connect_failed")) {
         classification = ErrorCatalog.UNKNOWN;
         String normalized;
         if (detail == null) {
            normalized = null;
         } else {
            normalized = StringsKt.trim(detail.toLowerCase(Locale.ROOT)).toString();
         }

         if (normalized == null) {
            normalized = "";
         }

         if (normalized.length() != 0) {
            // Scans ERRORS in order and keeps the first key found inside the lowercased, trimmed
            // detail. The search is case-sensitive, so a key matches only if it appears as-is in
            // that lowercased text.
            for (Object entry : ErrorCatalog.ERRORS) {
               Pair pair = (Pair) entry;
               String key = (String) pair.getFirst();
               Classification match = (Classification) pair.getSecond();
               if (StringsKt.contains(normalized, key, false)) {
                  classification = match;
                  break;
               }
            }
         }
      }

      // Success maps to "ok", failure to "fail", and all other events carry no status.
      String status = event.equals("connect_success") ? "ok" : event.equals("connect_failed") ? "fail" : null;

      // Events sent before any start still get a session id, created here and shared with later
      // events.
      String id = CaltaRixService.sessionId;
      if (id.length() == 0) {
         id = UUID.randomUUID().toString();
         CaltaRixService.sessionId = id;
      }

      TelemetryStore.recordEvent(event, id, attempt, this.origin, serverId, nodeTag, host, detail, duration, networkType, classification != null ? classification.component : null, status, classification != null ? classification.errorCode : null);
   }

   @Override
   public final SystemProxyStatus getSystemProxyStatus() {
      return new SystemProxyStatus();
   }

   public final void onConnected() {
      // The count is read before resetAttempt zeroes it, so the success event can still report how
      // many attempts it took.
      AttemptCounter counter = this.attemptCounter;
      int num;
      synchronized (counter.lock) {
         num = counter.count;
      }

      pendingError = null;
      this.resetAttempt();
      // The always-on and lockdown queries exist from Android Q. A failure there is dropped and
      // does not block the connected state.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
         try {
            boolean alwaysOn = this.isAlwaysOn();
            boolean lockdownEnabled = this.isLockdownEnabled();
            ConfigStore.setAlwaysOn(this, alwaysOn, lockdownEnabled);
            LogStore.logDebug("CaltaRixService", "always-on=" + alwaysOn + " lockdown=" + lockdownEnabled);
         } catch (Throwable e) {
            kotlin.ResultKt.createFailure(e);
         }
      }

      this.showNotification("Подключено");
      this.broadcastState("connected", null);
      // Marks the start of the connected phase; onDisconnected measures the session length from
      // it.
      this.connectedAtMs = SystemClock.elapsedRealtime();
      TrafficMetrics current = metrics;
      if (current != null) {
         // Under the metrics lock, traffic counted from here on excludes what the connect phase
         // used. The byte baseline is the last sample's total, or 0 when there are no samples yet.
         synchronized (current.lock) {
            current.readyAtMs = (Long) current.clock.invoke();
            StatusSample sample = (StatusSample) current.samples.lastOrNull();
            current.bytesBaseline = sample != null ? sample.totalTraffic() : 0L;
            current.openedBaseline = current.openedCount;
         }
      }

      // For example, with two failed retries the count was 2, so this success is logged as attempt
      // 3. Mask 18 (16+2) logs a null detail and the current network type.
      int attempt = attemptNumber = num + 1;
      logEvent(this, "connect_success", null, elapsedSince(this.connectStartMs), attempt, null, 18);
   }

   /**
    * Does nothing unless a tun is marked open or a reconnect is waiting, so repeated calls send
    * only one broadcast. The descriptor is detached under tunLock and closed outside it, and the
    * waiting reconnect is cancelled.
    */
   public final void onDisconnected() {
      ParcelFileDescriptor descriptor;
      // The check and the detach share one lock, so two racing calls cannot both close the same
      // descriptor.
      synchronized (this.tunLock) {
         if (!this.tunOpen && !this.active) {
            return;
         }

         descriptor = this.tunFd;
         this.tunFd = null;
         this.tunOpen = false;
      }

      this.resetAttempt();

      if (descriptor != null) {
         try {
            descriptor.close();
         } catch (Throwable e) {
            kotlin.ResultKt.createFailure(e);
         }
      }

      this.broadcastState("disconnected", null);
      this.mainHandler.post(new VpnServiceTask(this, 3));
      LogStore.logDebug("CaltaRixService", "kill switch снят пользователем — tun закрыт, трафик разблокирован");
      // Mask 26 takes the attempt from the counter. That counter was just reset to 0, so the event
      // is logged as attempt 1. The duration is null if the session never connected.
      logEvent(this, "disconnect", null, elapsedSince(this.connectedAtMs), 0, null, 26);
   }

   public final void startFromSystem(Intent intent) {
      String trigger;
      // The trigger label prefers the boot_trigger extra, then the intent action, then a fixed
      // text for a null intent; it is used only in logs and telemetry.
      if (intent == null || (trigger = intent.getStringExtra("boot_trigger")) == null) {
         trigger = intent != null ? intent.getAction() : null;
         if (trigger == null) {
            trigger = "intent == null";
         }
      }

      TunnelController controller = this.controller;
      ServiceState current;
      synchronized (controller.lock) {
         current = controller.state;
      }

      // Starts come only from the STOPPED state; a start already in progress or running is left
      // alone.
      if (current != ServiceState.STOPPED) {
         LogStore.logDebug("CaltaRixService", "системный старт (" + trigger + "): туннель уже поднимается/работает — игнорируем");
         return;
      }

      File configFile = ConfigStore.configFile(this);
      // Without a saved config the service stops itself and does not fall back to the bundled test
      // config.
      if (ConfigStore.readConfig(this) == null) {
         LogStore.logWarning("CaltaRixService", "системный старт (" + trigger + "): сохранённого конфига нет — не стартуем");
         this.stopSelf();
         return;
      }

      // Setting configPath makes startAttempt read the saved file and not the asset.
      this.configPath = configFile.getAbsolutePath();
      Object killSwitchValue;
      try {
         killSwitchValue = ConfigStore.prefs(this).getBoolean("kill_switch", true);
      } catch (Throwable e) {
         killSwitchValue = kotlin.ResultKt.createFailure(e);
      }

      // A failed read falls back to the kill switch being on.
      this.killSwitch = (Boolean) (killSwitchValue instanceof Failure ? Boolean.TRUE : killSwitchValue);
      this.resetAttempt();
      synchronized (this.tunLock) {
         this.tunOpen = false;
      }

      LogStore.logDebug("CaltaRixService", "системный старт (" + trigger + "): поднимаем туннель из сохранённого конфига");
      // A system start always opens a new session and takes the server fields from values saved by
      // an earlier user start.
      CaltaRixService.sessionId = UUID.randomUUID().toString();
      this.origin = "system";
      serverId = ConfigStore.getString(this, "origin_server_id");
      nodeTag = ConfigStore.getString(this, "origin_node_tag");
      host = ConfigStore.getString(this, "origin_host");
      // Mask 28 logs a null duration, an attempt of 1 read from the counter that was just reset,
      // and the current network type.
      logEvent(this, "always_on_start", trigger, null, 0, null, 28);
      this.controller.start();
   }

   /**
    * Throws when the config is invalid or libbox fails, and throws IllegalStateException when the
    * controller has moved on from this attempt id.
    */
   public final void startAttempt(long attemptId) throws Exception {
      String path = this.configPath;
      String config;
      if (path != null && path.length() != 0) {
         // A non-empty configPath reads that file as UTF-8. Otherwise the bundled test_config.json
         // asset is read and the reader is closed on both paths.
         config = FilesKt.readText(new File(path), Charsets.UTF_8);
      } else {
         InputStream stream = this.getAssets().open("test_config.json");
         InputStreamReader reader = new InputStreamReader(stream, Charsets.UTF_8);
         BufferedReader bufferedReader = new BufferedReader(reader, 8192);
         try {
            config = kotlin.io.TextStreamsKt.readText(bufferedReader);
         } catch (Throwable e) {
            CloseableKt.closeFinally(bufferedReader, e);
            throw e;
         }
         bufferedReader.close();
      }

      // The config is checked before any server exists, so a bad config fails the attempt with
      // nothing to close.
      Libbox.checkConfig(config);
      VpnCommandHandler handler = new VpnCommandHandler(this, attemptId);
      CommandServer server = new CommandServer(handler, handler);
      boolean subscriptionsPublished = false;
      boolean transportPublished;
      CommandServer previousServer = null;
      CommandSubscriptions previousSession;
      // Under tunLock the new server is published only while this attempt is still starting. The
      // old server and session are swapped out to be closed outside the lock.
      synchronized (this.tunLock) {
         if (!this.controller.isStartingAttempt(attemptId)) {
            transportPublished = false;
            previousSession = null;
         } else {
            previousServer = this.commandServer;
            previousSession = this.session;
            this.commandServer = server;
            this.session = null;
            TimestampHolder epoch = this.stopEpoch;
            synchronized (epoch) {
               epoch.value = attemptId;
            }
            transportPublished = true;
         }
      }

      if (transportPublished) {
         // A server or session left over from an earlier cycle is closed here. Each step is
         // guarded on its own, so one failure does not stop the rest.
         if (previousServer != null || previousSession != null) {
            LogStore.logWarning("CaltaRixService", "транспорт прошлого цикла не был разобран к старту " + attemptId + " — закрываем сами");
            if (previousSession != null) {
               try {
                  previousSession.stopAll();
               } catch (Throwable e) {
                  kotlin.ResultKt.createFailure(e);
               }
            }

            if (previousServer != null) {
               try {
                  previousServer.closeService();
               } catch (Throwable e) {
                  kotlin.ResultKt.createFailure(e);
               }

               try {
                  previousServer.close();
               } catch (Throwable e) {
                  kotlin.ResultKt.createFailure(e);
               }
            }
         }

         server.start();
         // Starting the service runs the tunnel core with the config; openTun is expected to be
         // called back during this step.
         server.startOrReloadService(config, new OverrideOptions());
         TrafficMetrics newMetrics = new TrafficMetrics();
         CommandSubscriptions newSession = new CommandSubscriptions(newMetrics);
         // Checked again, because the controller may have moved to another attempt while the
         // service was starting.
         synchronized (this.tunLock) {
            if (this.controller.isStartingAttempt(attemptId)) {
               this.session = newSession;
               metrics = newMetrics;
               subscriptionsPublished = true;
            }
         }

         if (subscriptionsPublished) {
            // A client that fails to connect is reported to its own subscription, and the attempt
            // still counts as started.
            for (SingBoxCommandHandler subscription : newSession.handlers) {
               CommandClient client = subscription.commandClient;
               if (client == null) {
                  continue;
               }

               Object result;
               try {
                  client.connect();
                  result = Unit.INSTANCE;
               } catch (Throwable e) {
                  result = kotlin.ResultKt.createFailure(e);
               }

               Throwable error = Outcomes.errorOf(result);
               if (error != null) {
                  subscription.reportFailure(SessionPhase.CONNECT, error);
               }
            }

            Object version;
            try {
               version = Libbox.version();
            } catch (Throwable e) {
               version = kotlin.ResultKt.createFailure(e);
            }

            // If the version lookup fails, the log shows "?" in its place.
            LogStore.logDebug("CaltaRixService", "tunnel started (libbox " + String.valueOf(version instanceof Failure ? "?" : version) + ")");
            return;
         }

         long currentAttempt;
         synchronized (this.controller.lock) {
            currentAttempt = this.controller.attemptId;
         }

         ServiceState current;
         synchronized (this.controller.lock) {
            current = this.controller.state;
         }

         LogStore.logWarning("CaltaRixService", "подписки попытки " + attemptId + " отброшены: актуальна " + currentAttempt + ", автомат в " + current);
         // The attempt id and controller state are logged first, so the thrown error can be
         // matched to the attempt that replaced it.
         throw new IllegalStateException("attempt " + attemptId + " abandoned before subscriptions were published");
      }

      long currentAttempt;
      synchronized (this.controller.lock) {
         currentAttempt = this.controller.attemptId;
      }

      ServiceState current;
      synchronized (this.controller.lock) {
         current = this.controller.state;
      }

      LogStore.logWarning("CaltaRixService", "старт попытки " + attemptId + " отброшен: актуальна " + currentAttempt + ", автомат в " + current);
      // The server was never published, so nothing else will close it.
      try {
         server.close();
      } catch (Throwable e) {
         kotlin.ResultKt.createFailure(e);
      }

      throw new IllegalStateException("attempt " + attemptId + " abandoned before transport was published");
   }

   public final void showNotification(String text) {
      // The fixed id 1 makes each call replace the one ongoing notification.
      this.getSystemService(NotificationManager.class).notify(1, this.buildNotification(text));
   }

   @Override
   public final void onCreate() {
      super.onCreate();
      LogStore.init(this);
      TelemetryStore.initialize(this);
      UserManager userManager = this.getSystemService(UserManager.class);
      Context context;
      // While the user is still locked, credential storage cannot be read, so setup paths come
      // from device-protected storage. A missing UserManager counts as unlocked.
      if ((userManager != null ? userManager.isUserUnlocked() : true) || this.isDeviceProtectedStorage()) {
         context = this;
      } else {
         context = this.createDeviceProtectedStorageContext();
      }

      AtomicBoolean setupDone = initialized;
      // compareAndSet lets only the first instance in the process run setup.
      if (setupDone.compareAndSet(false, true)) {
         File filesDir = context.getFilesDir();
         File workingDir;
         // The working path uses external files unless the context is device-protected or external
         // storage is missing; then it falls back to the internal files dir.
         if (context.isDeviceProtectedStorage() || (workingDir = context.getExternalFilesDir(null)) == null) {
            workingDir = filesDir;
         }

         File cacheDir = context.getCacheDir();
         SetupOptions options = new SetupOptions();
         options.setBasePath(filesDir.getPath());
         options.setWorkingPath(workingDir.getPath());
         options.setTempPath(cacheDir.getPath());
         options.setFixAndroidStack(false);
         options.setLogMaxLines(3000L);
         options.setDebug(false);
         try {
            Libbox.setup(options);
            LogStore.logDebug("CaltaRixService", "Libbox.setup ok, version=" + Libbox.version());
         } catch (Exception e) {
            // Clearing the flag lets a later onCreate retry setup. The full stack trace goes to
            // the app log store before the exception is rethrown.
            setupDone.set(false);
            Log.e("CaltaRixService", "Libbox.setup failed", e);
            StringWriter writer = new StringWriter();
            PrintWriter pw = new PrintWriter(writer);
            e.printStackTrace(pw);
            pw.flush();
            LogStore.writeLog(Log.ERROR, "CaltaRixService", "Libbox.setup failed: ".concat(writer.toString()), false);
            throw CaltaRixService.<RuntimeException>sneakyThrow(e);
         }
      }

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         NotificationChannel channel = new NotificationChannel("caltarix_vpn", "VPN", NotificationManager.IMPORTANCE_LOW);
         channel.setShowBadge(false);
         this.getSystemService(NotificationManager.class).createNotificationChannel(channel);
      }
   }

   // Rethrows the exception as it is, without wrapping it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
      throw (T) error;
   }

   @Override
   public final void onDestroy() {
      this.resetAttempt();
      // The teardown is requested before the executor is shut down. shutdownNow interrupts stop
      // work that is already running.
      this.controller.teardownTunnel(TeardownReason.USER);
      this.stopExecutor.shutdownNow();
      super.onDestroy();
   }

   @Override
   public final void onRevoke() {
      LogStore.logWarning("CaltaRixService", "onRevoke: VPN-разрешение отозвано пользователем");
      this.stopByUser();
   }

   /**
    * A user stop (the "stop" action or a revoke). A controller already STOPPED has no teardown to
    * come (a reconnect waits or a tun is held), so onDisconnected ends the session at once.
    */
   public final void stopByUser() {
      ServiceState current;
      synchronized (this.controller.lock) {
         current = this.controller.state;
      }

      // Run first, because the controller stop below brings no teardown callback from STOPPED.
      if (current == ServiceState.STOPPED) {
         this.onDisconnected();
      }

      this.resetAttempt();
      this.controller.stop(TeardownReason.USER);
   }

   @Override
   public final int onStartCommand(Intent intent, int flags, int startId) {
      String action = null;
      if (intent != null) {
         action = intent.getStringExtra("action");
      }

      if ("start".equals(action)) {
         this.configPath = intent.getStringExtra("config_path");
         // The kill switch is on unless the intent says otherwise.
         this.killSwitch = intent.getBooleanExtra("kill_switch", true);
         this.resetAttempt();
         synchronized (this.tunLock) {
            this.tunOpen = false;
         }

         ServiceState current;
         synchronized (this.controller.lock) {
            current = this.controller.state;
         }

         // A start while not STOPPED changes no session data; it re-broadcasts the current state
         // so the caller can sync.
         if (current != ServiceState.STOPPED) {
            LogStore.logDebug("CaltaRixService", "ACTION_START при уже поднятом туннеле — повторяем статус ".concat(state));
            this.broadcastState(state, null);
            return 2;
         }

         String requestedId = intent.getStringExtra("session_id");
         // A non-empty session_id extra is used as the session id; otherwise a new UUID is made.
         String newSessionId = requestedId != null && requestedId.length() > 0 ? requestedId : null;
         if (newSessionId == null) {
            newSessionId = UUID.randomUUID().toString();
         }

         CaltaRixService.sessionId = newSessionId;
         String path = this.configPath;
         // An empty config path means startAttempt will load the bundled asset, so the session is
         // tagged "debug".
         this.origin = path != null && path.length() != 0 ? "user" : "debug";
         serverId = intent.getStringExtra("server_id");
         nodeTag = intent.getStringExtra("node_tag");
         host = intent.getStringExtra("host");
         this.controller.start();
         return 2;
      } else if ("stop".equals(action)) {
         this.stopByUser();
         return 2;
      } else if ("simulate_drop".equals(action)) {
         // Only honoured in debuggable builds.
         if ((this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            LogStore.logWarning("CaltaRixService", "SIMULATE_DROP: имитируем обрыв транспорта (debug-only)");
            this.controller.stop(TeardownReason.UNEXPECTED);
         }

         return 2;
      } else if ("boot_autostart".equals(action)) {
         this.startFromSystem(intent);
         return 2;
      } else {
         // A non-null intent with an unknown action is ignored. A null intent or the VpnService
         // action goes to startFromSystem.
         if (intent != null && !"android.net.VpnService".equals(intent.getAction())) {
            LogStore.logWarning("CaltaRixService", "onStartCommand: unknown action");
            return 2;
         }

         this.startFromSystem(intent);
         return 2;
      }
   }

   @Override
   public final int openTun(TunOptions options) {
      // prepare returns a non-null Intent when this app does not hold VPN permission; the tun
      // cannot be built then.
      if (VpnService.prepare(this) != null) {
         throw new IllegalStateException("android: VPN не подготовлен (нет разрешения)");
      }

      // Builder settings come from libbox's TunOptions. Unmetered marking needs Android Q.
      VpnService.Builder builder = new VpnService.Builder().setSession("Skylark").setMtu(options.getMTU());
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
         builder.setMetered(false);
      }

      RoutePrefixIterator iterator = options.getInet4Address();

      while (iterator.hasNext()) {
         RoutePrefix prefix = iterator.next();
         builder.addAddress(prefix.address(), prefix.prefix());
      }

      iterator = options.getInet6Address();

      while (iterator.hasNext()) {
         RoutePrefix prefix = iterator.next();
         builder.addAddress(prefix.address(), prefix.prefix());
      }

      // Only with auto-route does the tun take DNS and routes. An empty DNS address is skipped.
      if (options.getAutoRoute()) {
         String dnsServerAddress = options.getDNSServerAddress().getValue();
         if (dnsServerAddress.length() > 0) {
            builder.addDnsServer(dnsServerAddress);
         }

         iterator = options.getInet4RouteAddress();
         if (iterator.hasNext()) {
            while (iterator.hasNext()) {
               RoutePrefix prefix = iterator.next();
               builder.addRoute(prefix.address(), prefix.prefix());
            }
         } else if (options.getInet4Address().hasNext()) {
            builder.addRoute("0.0.0.0", 0);
         }

         iterator = options.getInet6RouteAddress();
         // Same rule for IPv6: with no listed routes but an IPv6 address, the default route ::/0
         // is added.
         if (iterator.hasNext()) {
            while (iterator.hasNext()) {
               RoutePrefix prefix = iterator.next();
               builder.addRoute(prefix.address(), prefix.prefix());
            }
         } else if (options.getInet6Address().hasNext()) {
            builder.addRoute("::", 0);
         }

         // excludeRoute exists only from Android 13. Each bad prefix is skipped alone, so the
         // others still apply.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            iterator = options.getInet4RouteExcludeAddress();

            while (iterator.hasNext()) {
               RoutePrefix prefix = iterator.next();
               try {
                  builder.excludeRoute(new IpPrefix(InetAddress.getByName(prefix.address()), prefix.prefix()));
               } catch (Throwable e) {
                  kotlin.ResultKt.createFailure(e);
               }
            }

            iterator = options.getInet6RouteExcludeAddress();

            while (iterator.hasNext()) {
               RoutePrefix prefix = iterator.next();
               try {
                  builder.excludeRoute(new IpPrefix(InetAddress.getByName(prefix.address()), prefix.prefix()));
               } catch (Throwable e) {
                  kotlin.ResultKt.createFailure(e);
               }
            }
         }
      }

      // establish returns null when permission is missing or was revoked meanwhile, so the attempt
      // fails.
      ParcelFileDescriptor tun = builder.establish();
      if (tun == null) {
         throw new IllegalStateException("android: establish() вернул null (не подготовлен или отозван)");
      }

      // A previous descriptor is closed when replaced. tunOpen stays false here: only a tun held
      // through a reconnect is marked open.
      synchronized (this.tunLock) {
         ParcelFileDescriptor previous = this.tunFd;
         if (previous != null) {
            try {
               previous.close();
            } catch (Throwable e) {
               kotlin.ResultKt.createFailure(e);
            }
         }

         this.tunFd = tun;
         this.tunOpen = false;
      }

      // The service keeps the ParcelFileDescriptor, and the raw fd number goes to libbox.
      // onDisconnected or the next openTun closes it.
      return tun.getFd();
   }

   @Override
   public final void serviceReload() {
      Log.println(Log.DEBUG, "CaltaRixService", "serviceReload (no-op в Stage 1a)");
      LogStore.writeLog(Log.DEBUG, "CaltaRixService", "serviceReload (no-op в Stage 1a)", true);
   }

   @Override
   public final void serviceStop() {
      this.controller.stop(TeardownReason.UNEXPECTED);
   }

   @Override
   public final void writeDebugMessage(String message) {
      // Null messages are logged as an empty line under the sing-box tag.
      if (message == null) {
         message = "";
      }

      Log.println(Log.DEBUG, "sing-box", message);
      LogStore.writeLog(Log.DEBUG, "sing-box", message, true);
   }

   public final void setSystemProxyEnabled(boolean isEnabled) {
   }
}
