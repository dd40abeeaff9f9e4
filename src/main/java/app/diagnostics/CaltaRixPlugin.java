/*
 * Bridges a Flutter app to an Android VPN service: method calls arrive on one channel, connection
 * status is streamed to Dart from a broadcast receiver, and Wi-Fi state has its own event channel.
 * A connect call writes the config to files and preferences, asks the system for VPN consent if
 * needed, and then starts the service with an intent built from session fields held on this
 * object. Permission dialogs are answered later: the pending MethodChannel.Result is parked in a
 * field and completed by the activity-result or permission callback whose request code matches.
 * Probes, environment checks and reports run on named threads given a main-looper Handler.
 * Telemetry reads and log export work on files while holding the owning store's lock.
 */
package app.diagnostics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.caltarix.app.vpn.CaltaRixService;

import io.nekohasekai.libbox.Libbox;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import config.ConfigStore;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;
import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import outcome.Outcomes;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Платформенный мост VPN-канала {@code caltarix/vpn}.
 */
public final class CaltaRixPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler, EventChannel.StreamHandler, PluginRegistry.ActivityResultListener, PluginRegistry.RequestPermissionsResultListener {

	/**
	 * Captured in onAttachedToEngine and used for receivers, files, preferences and service
	 * intents, so every handler assumes the engine is attached.
	 */
	public Context appContext;
	public MethodChannel methodChannel;
	public EventChannel connectionEvents;
	/**
	 * Set in onListen and cleared together with the receiver; while no Dart listener exists it is
	 * null, and a denied VPN consent in onActivityResult then emits no event.
	 */
	public EventChannel.EventSink statusSink;
	public EventChannel wifiEvents;
	public EventChannel.EventSink wifiSink;
	/**
	 * Null between activity detach and reattach; connect and both permission requests check it and
	 * answer with an error map or false when no activity is available.
	 */
	public ActivityPluginBinding activityBinding;
	/**
	 * Holds the reply of requestLocationPermission until onRequestPermissionsResult sees request
	 * code 162, which completes it once and resets it to null.
	 */
	public MethodChannel.Result vpnPermissionResult;
	/**
	 * Holds the reply of requestNotificationPermission until request code 163 comes back through
	 * onRequestPermissionsResult.
	 */
	public MethodChannel.Result notificationPermissionResult;
	public StatusReceiver statusReceiver;
	/**
	 * Connection details from the last connect call; startVpnService copies them into the start
	 * intent, including when it runs later from onActivityResult after consent.
	 */
	public String serverId;
	public String nodeTag;
	public String host;

	/**
	 * Starts as true and is overwritten by each connect; a missing killSwitch argument also gives
	 * true.
	 */
	public boolean killSwitch = true;

	/**
	 * Kept as an empty string rather than null, so the start intent carries "" when connect
	 * received no session id.
	 */
	public String sessionId = "";

	/**
	 * Initialises the log and telemetry stores before any channel handler is registered.
	 */
	@Override
	public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
		BinaryMessenger messenger = binding.getBinaryMessenger();
		appContext = binding.getApplicationContext();
		LogStore.init(appContext);
		TelemetryStore.initialize(appContext);

		methodChannel = new MethodChannel(messenger, "caltarix/vpn");
		methodChannel.setMethodCallHandler(this);

		connectionEvents = new EventChannel(messenger, "caltarix/vpn/events");
		connectionEvents.setStreamHandler(this);
		wifiEvents = new EventChannel(messenger, "caltarix/wifi_protection/events");
		// The Wi-Fi stream is served by a separate StreamHandlerOrIterator instance given this
		// plugin, not by this class's onListen and onCancel.
		wifiEvents.setStreamHandler(new StreamHandlerOrIterator(20, this));
	}

	/**
	 * Unhooks all three channels, stops the Wi-Fi monitor that setWifiProtectionEnabled may have
	 * started, and unregisters the status receiver so it does not outlive the engine.
	 */
	@Override
	public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
		if (methodChannel != null) {
			methodChannel.setMethodCallHandler(null);
		}
		methodChannel = null;
		if (connectionEvents != null) {
			connectionEvents.setStreamHandler(null);
		}
		connectionEvents = null;
		if (wifiEvents != null) {
			wifiEvents.setStreamHandler(null);
		}
		wifiEvents = null;
		NetworkDiagnostics.INSTANCE.stopWifiMonitor();
		unregisterStatusReceiver();
	}

	/**
	 * Registering for both callback kinds lets VPN consent (161) and the permission requests (162,
	 * 163) reach this object.
	 */
	@Override
	public void onAttachedToActivity(ActivityPluginBinding binding) {
		activityBinding = binding;
		binding.addActivityResultListener(this);
		binding.addRequestPermissionsResultListener(this);
	}

	/**
	 * Removes the listeners during a configuration change; onReattachedToActivityForConfigChanges
	 * adds them back through onAttachedToActivity. Parked results in the permission fields are
	 * left as they are.
	 */
	@Override
	public void onDetachedFromActivityForConfigChanges() {
		if (activityBinding != null) {
			activityBinding.removeActivityResultListener(this);
			activityBinding.removeRequestPermissionsResultListener(this);
		}
		activityBinding = null;
	}

	@Override
	public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
		onAttachedToActivity(binding);
	}

	/**
	 * Same teardown as for a configuration change, but no reattach follows, so activity-dependent
	 * calls answer with errors or false until a new binding arrives.
	 */
	@Override
	public void onDetachedFromActivity() {
		if (activityBinding != null) {
			activityBinding.removeActivityResultListener(this);
			activityBinding.removeRequestPermissionsResultListener(this);
		}
		activityBinding = null;
	}

	// Подписка на статусы VPN-сервиса, приходящие широковещательным интентом.
	@Override
	public void onListen(Object arguments, EventChannel.EventSink events) {
		statusSink = events;
		statusReceiver = new StatusReceiver(1, this);
		IntentFilter filter = new IntentFilter("com.caltarix.app.VPN_STATUS");
		// From Android 13 (TIRAMISU) the receiver is registered as not exported, so only
		// broadcasts sent from inside the app reach it; older versions have no such flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			appContext.registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			appContext.registerReceiver(statusReceiver, filter);
		}
	}

	@Override
	public void onCancel(Object arguments) {
		unregisterStatusReceiver();
	}

	/**
	 * Any exception from unregisterReceiver, for example when the receiver is already gone, is
	 * caught and dropped; receiver and sink are nulled either way, so a second call does nothing.
	 */
	public void unregisterStatusReceiver() {
		if (statusReceiver != null) {
			try {
				appContext.unregisterReceiver(statusReceiver);
			} catch (Throwable e) {
				ResultKt.createFailure(e);
			}
		}
		statusReceiver = null;
		statusSink = null;
	}

	/**
	 * Claims only request code 161, the consent dialog launched by connect. RESULT_OK starts the
	 * service with the fields that connect stored; any other result becomes an error event on the
	 * status stream, because the connect call was already answered with permissionRequired.
	 */
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 161) {
			if (resultCode == Activity.RESULT_OK) {
				startVpnService();
			} else {
				EventChannel.EventSink sink = statusSink;
				if (sink != null) {
					HashMap<String, Object> event = new HashMap<>();
					event.put("state", "error");
					event.put("error", "VPN-разрешение не выдано");
					sink.success(event);
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public void onMethodCall(MethodCall call, MethodChannel.Result rawResult) {
		MethodChannel.Result result = rawResult;
		// A switch on a null String throws NullPointerException, so a null method name is answered
		// as not implemented first.
		if (call.method == null) {
			result.notImplemented();
			return;
		}
		switch (call.method) {
			case "probeStages": {
				String url = (String) call.argument("url");
				if (url == null) url = "";
				Integer ms = (Integer) call.argument("timeoutMs");
				// timeoutMs defaults to 5000 when absent; the url check runs afterwards, so a
				// missing or empty url gives a bad_args channel error.
				long timeoutMs = (ms != null) ? ms : 5000;
				if (url.length() == 0) {
					result.error("bad_args", "url обязателен", null);
					break;
				}
				// The probe runs on its own thread so the main thread is not blocked; the
				// main-looper Handler goes to the task with the result, since channel replies
				// belong on the main thread.
				Handler callbackHandler = new Handler(Looper.getMainLooper());
				new Thread(new ProbeTask(this, callbackHandler, url, timeoutMs, result), "caltarix-probe").start();
				break;
			}
			case "coreMetrics": {
				// Static field on the service; when it is null Dart receives null instead of a
				// snapshot.
				TrafficMetrics metrics = CaltaRixService.metrics;
				result.success(metrics != null ? metrics.snapshot() : null);
				break;
			}
			case "openVpnSettings": {
				// Answers true only if startActivity returned without throwing;
				// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
				// application context rather than from an activity.
				Boolean opened = false;
				Object openTry;
				try {
					Intent intent = new Intent(Settings.ACTION_VPN_SETTINGS)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					appContext.startActivity(intent);
					openTry = Unit.INSTANCE;
				} catch (Throwable e) {
					openTry = ResultKt.createFailure(e);
				}
				if (!(openTry instanceof kotlin.Result.Failure)) {
					opened = true;
				}
				result.success(opened);
				break;
			}
			case "alwaysOnStatus": {
				// known tells whether always_on is stored at all, while alwaysOn and lockdown
				// default to false, so Dart can tell unknown from off. Example: no always_on and
				// lockdown true gives {known:false, alwaysOn:false, lockdown:true}.
				Boolean alwaysOnSetting = ConfigStore.getBoolean(appContext, "always_on");
				Boolean known = alwaysOnSetting != null;
				Boolean alwaysOn = (alwaysOnSetting != null) ? alwaysOnSetting : Boolean.valueOf(false);
				Boolean lockdown = ConfigStore.getBoolean(appContext, "lockdown");
				Boolean lockdownValue = (lockdown != null) ? lockdown : Boolean.valueOf(false);
				Map<String, Object> response = MapsKt.mapOf(new Pair[]{
						new Pair("known", known),
						new Pair("alwaysOn", alwaysOn),
						new Pair("lockdown", lockdownValue)
				});
				result.success(response);
				break;
			}
			// A missing enabled argument means false. apply() writes asynchronously, any exception
			// is only logged, and the call always succeeds with null.
			case "setLaunchWithSystem": {
				Boolean enabled = (Boolean) call.argument("enabled");
				boolean enabledValue = (enabled != null) ? enabled : false;
				Object persistTry;
				try {
					ConfigStore.prefs(appContext).edit().putBoolean("launch_with_system", enabledValue).apply();
					persistTry = Unit.INSTANCE;
				} catch (Throwable e) {
					persistTry = ResultKt.createFailure(e);
				}
				Throwable persistErr = Outcomes.errorOf(persistTry);
				if (persistErr != null) {
					Log.w("CaltaRixBootState", "не удалось сохранить launch_with_system: " + persistErr.getMessage());
				}
				result.success(null);
				break;
			}
			case "sessionId": {
				result.success(CaltaRixService.sessionId);
				break;
			}
			// If Libbox.version() throws, the libbox entry is "?"; plugin 9 and protocol 1 are
			// fixed values.
			case "version": {
				Object libboxTry;
				try {
					libboxTry = Libbox.version();
				} catch (Throwable e) {
					libboxTry = ResultKt.createFailure(e);
				}
				Object libboxVersion = (libboxTry instanceof kotlin.Result.Failure) ? "?" : libboxTry;
				Map<String, Object> versionInfo = MapsKt.mapOf(new Pair[]{
						new Pair("libbox", libboxVersion),
						new Pair("plugin", 9),
						new Pair("protocol", 1)
				});
				result.success(versionInfo);
				break;
			}
			case "isCurrentWifiOpen": {
				result.success(NetworkDiagnostics.isCurrentWifiOpen(appContext));
				break;
			}
			case "environment": {
				Handler callbackHandler = new Handler(Looper.getMainLooper());
				new Thread(new EnvironmentTask(this, callbackHandler, result, 5), "caltarix-env").start();
				break;
			}
			case "report": {
				String sessionId = (String) call.argument("sessionId");
				// A missing sessionId becomes "" before the report task starts on its own thread.
				String sid = (sessionId != null) ? sessionId : "";
				Handler callbackHandler = new Handler(Looper.getMainLooper());
				new Thread(new ReportTask(this, callbackHandler, sid, result, 2),
						"caltarix-report").start();
				break;
			}
			// An empty or missing config is answered as a successful call carrying an error map,
			// not as a channel error, so Dart reads the error key. The fields are set before any
			// write so a later consent-triggered start uses them.
			case "connect": {
				String config = (String) call.argument("config");
				if (config == null || config.length() == 0) {
					result.success(MapsKt.mapOf(new Pair("error", "config пуст")));
					break;
				}
				Boolean killSwitch = (Boolean) call.argument("killSwitch");
				this.killSwitch = (killSwitch != null) ? killSwitch : true;
				String cid = (String) call.argument("sessionId");
				String sessionId = (cid != null) ? cid : "";
				this.sessionId = sessionId;
				this.serverId = (String) call.argument("serverId");
				this.nodeTag = (String) call.argument("nodeTag");
				this.host = (String) call.argument("host");

				// If the write fails, the previous current.json stays in place, and the call is
				// answered with an error map instead of starting the service on that old config.
				boolean configSaved = AtomicFile.writeAtomically(
						new File(new File(appContext.getFilesDir(), "vpn"), "current.json"), config);
				if (!configSaved) {
					LogStore.logWarning("CaltaRixPlugin",
							"конфиг не записан — прежний остался нетронутым");
					result.success(MapsKt.mapOf(new Pair("error", "конфиг не записан")));
					break;
				}

				// Сохраняем boot-состояние: отдельную копию конфига и параметры подключения.
				Object bootSaveTry;
				// The origin_* keys are removed synchronously with commit() first and written
				// back, together with kill_switch, only if the boot copy is saved; after a failed
				// boot write the old boot config stays without origin details.
				try {
					ConfigStore.prefs(appContext)
						.edit()
						.remove("origin_server_id")
						.remove("origin_node_tag")
						.remove("origin_host")
						.commit();
					boolean bootConfigSaved = AtomicFile.writeAtomically(
							ConfigStore.configFile(appContext), config);
					if (bootConfigSaved) {
						ConfigStore.prefs(appContext).edit()
							.putBoolean("kill_switch", this.killSwitch)
							.putString("origin_server_id", serverId)
							.putString("origin_node_tag", nodeTag)
							.putString("origin_host", host)
							.apply();
					} else {
						Log.w("CaltaRixBootState", "boot-конфиг не записан — прежний остался нетронутым");
					}
					// Failures while saving boot state are logged and do not stop connect; the
					// service still starts from current.json.
					bootSaveTry = Unit.INSTANCE;
				} catch (Throwable e) {
					bootSaveTry = ResultKt.createFailure(e);
				}
				Throwable bootSaveErr = Outcomes.errorOf(bootSaveTry);
				if (bootSaveErr != null) {
					Log.w("CaltaRixBootState", "не удалось сохранить boot-состояние: " + bootSaveErr.getMessage());
				}

				// VpnService.prepare returns an intent when the user must still consent and null
				// when consent already exists. With no activity the call fails with an error map;
				// otherwise the dialog is launched with code 161 and the service starts from
				// onActivityResult.
				Intent vpnIntent = VpnService.prepare(appContext);
				if (vpnIntent != null) {
					Activity activity = (activityBinding != null) ? activityBinding.getActivity() : null;
					if (activity == null) {
						result.success(MapsKt.mapOf(new Pair("error", "нет Activity для VPN-диалога")));
						break;
					}
					activity.startActivityForResult(vpnIntent, 161);
					result.success(MapsKt.mapOf(new Pair("permissionRequired", true)));
					break;
				}

				// success true means the start intent was sent, not that the tunnel is up;
				// progress arrives on the status stream.
				startVpnService();
				result.success(MapsKt.mapOf(new Pair("success", true)));
				break;
			}
			case "disconnect": {
				// Sends the stop action and returns at once without waiting for the service to
				// stop.
				Intent intent = new Intent(appContext, CaltaRixService.class)
					.putExtra("action", "stop");
				appContext.startService(intent);
				result.success(null);
				break;
			}
			case "status": {
				// Reads the service's static state and pendingError at the moment of the call; no
				// stream subscription is needed.
				String state = CaltaRixService.state;
				String error = CaltaRixService.pendingError;
				Map<String, Object> statusResult = MapsKt.mapOf(new Pair[]{
						new Pair("state", state),
						new Pair("error", error)
				});
				result.success(statusResult);
				break;
			}
			case "hasNotificationPermission": {
				boolean granted;
				// POST_NOTIFICATIONS is a runtime permission only from Android 13, so earlier
				// versions count as granted; 0 is PackageManager.PERMISSION_GRANTED.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					granted = ContextCompat.checkSelfPermission(appContext,
							"android.permission.POST_NOTIFICATIONS") == 0;
				} else {
					granted = true;
				}
				result.success(granted);
				break;
			}
			// Order of checks: below Android 13 true, already granted true, no activity false;
			// only then is the result parked and the dialog shown with code 163.
			case "requestNotificationPermission": {
				Activity currentActivity = null;
				if (activityBinding != null) {
					currentActivity = activityBinding.getActivity();
				}
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
					result.success(true);
					break;
				}
				boolean alreadyGranted = ContextCompat.checkSelfPermission(appContext,
						"android.permission.POST_NOTIFICATIONS") == 0;
				if (alreadyGranted) {
					result.success(true);
					break;
				}
				if (currentActivity == null) {
					result.success(false);
					break;
				}
				notificationPermissionResult = result;
				ActivityCompat.requestPermissions(currentActivity,
						new String[]{"android.permission.POST_NOTIFICATIONS"}, 163);
				break;
			}
			// Only fine location is checked; coarse location alone yields false.
			case "hasLocationPermission": {
				boolean has = ContextCompat.checkSelfPermission(appContext,
						"android.permission.ACCESS_FINE_LOCATION") == 0;
				result.success(has);
				break;
			}
			// The activity check comes first, so without an activity the answer is false even when
			// the permission is already granted.
			case "requestLocationPermission": {
				Activity locActivity = null;
				if (activityBinding != null) {
					locActivity = activityBinding.getActivity();
				}
				if (locActivity == null) {
					result.success(false);
					break;
				}
				boolean hasAlready = ContextCompat.checkSelfPermission(appContext,
						"android.permission.ACCESS_FINE_LOCATION") == 0;
				if (hasAlready) {
					result.success(true);
					break;
				}
				// The location request is answered through vpnPermissionResult, which the 162
				// branch of onRequestPermissionsResult completes.
				vpnPermissionResult = result;
				ActivityCompat.requestPermissions(locActivity,
						new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 162);
				break;
			}
			case "isLaunchWithSystemEnabled": {
				result.success(ConfigStore.isLaunchWithSystemEnabled(appContext));
				break;
			}
			// A missing enabled argument means false and stops the monitor; true starts it with a
			// WifiStateForwarder bound to this plugin.
			case "setWifiProtectionEnabled": {
				Boolean enabled = (Boolean) call.argument("enabled");
				boolean enabledValue = (enabled != null) ? enabled : false;
				if (enabledValue) {
					NetworkDiagnostics.INSTANCE.startWifiMonitor(appContext, new WifiStateForwarder(2, this));
				} else {
					NetworkDiagnostics.INSTANCE.stopWifiMonitor();
				}
				result.success(null);
				break;
			}
			// A non-empty sessionId argument wins over the service's current sessionId. An empty
			// eventType gives bad_args and a missing session gives no_session, both checked before
			// the other arguments are read.
			case "telemetryRecord": {
				String eventType = (String) call.argument("eventType");
				if (eventType == null) eventType = "";

				String rawSessionId = (String) call.argument("sessionId");
				String effectiveSessionId;
				if (rawSessionId != null && rawSessionId.length() > 0) {
					effectiveSessionId = rawSessionId;
				} else {
					effectiveSessionId = CaltaRixService.sessionId;
				}

				if (eventType.length() == 0) {
					result.error("bad_args", "eventType обязателен", null);
					break;
				}
				if (effectiveSessionId.length() == 0) {
					LogStore.logWarning("CaltaRixPlugin",
							"telemetryRecord(" + eventType + "): сессии нет — событие не записано "
									+ "(привязать его не к чему, а выдумывать ключ нельзя)");
					result.error("no_session",
							"нет сессии, к которой отнести событие", null);
					break;
				}

				String message = (String) call.argument("message");
				Integer durationMsInt = (Integer) call.argument("durationMs");
				// durationMs is widened from Integer to Long; when absent it stays null.
				Long durationMs = (durationMsInt != null) ? Long.valueOf(durationMsInt.intValue()) : null;

				String networkType = DefaultNetworkMonitor.currentNetworkType(
						appContext);

				String component = (String) call.argument("component");
				String errorCode = (String) call.argument("errorCode");
				// Attempt number and server, node and host come from the service's statics rather
				// than this plugin's fields, so they describe the service's current attempt; the
				// source is always "user".
				TelemetryStore.recordEvent(
						eventType,
						effectiveSessionId,
						CaltaRixService.attemptNumber,
						"user",
						CaltaRixService.serverId,
						CaltaRixService.nodeTag,
						CaltaRixService.host,
						message,
						durationMs,
						networkType,
						component,
						null,
						errorCode
				);
				result.success(null);
				break;
			}
			case "telemetryPeek": {
				Integer limit = (Integer) call.argument("limit");
				// limit defaults to 100; zero or less returns an empty list without opening the
				// file.
				int effectiveLimit = (limit != null) ? limit : 100;

				List events;
				if (effectiveLimit <= 0) {
					events = CollectionsKt.emptyList();
				} else {
					// The read holds TelemetryStore.lock so writers cannot change events.jsonl
					// mid-read. Lines pass through the filter and map steps, and take keeps the
					// first matching ones from the start of the file: limit 3 with ten matching
					// lines returns the first three. A read error is logged and yields an empty
					// list.
					synchronized (TelemetryStore.lock) {
						File directory = TelemetryStore.telemetryDir;
						File file = (directory != null) ? new File(directory, "events.jsonl") : null;
						if (file == null || !file.isFile()) {
							events = CollectionsKt.emptyList();
						} else {
							Object peekTry;
							try (BufferedReader reader = new BufferedReader(
									new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8), 8192)) {
								Sequence<String> lines = TextStreamsKt.lineSequence(reader);
								Sequence filtered = SequencesKt.filter(lines, new TextLambda(7));
								Sequence transformed = SequencesKt.map(filtered, new TextLambda(0));
								if (effectiveLimit < 0) {
									throw new IllegalArgumentException("Requested element count "
											+ effectiveLimit + " is less than zero.");
								}
								// не больше effectiveLimit записей из начала буфера
								peekTry = SequencesKt.toList(SequencesKt.take(transformed, effectiveLimit));
							} catch (Throwable e) {
								peekTry = ResultKt.createFailure(e);
							}
							Throwable peekErr = Outcomes.errorOf(peekTry);
							if (peekErr != null) {
								Log.w("CaltaRixTelemetry", "не удалось прочитать буфер: " + peekErr.getMessage());
							}
							events = (List) (peekTry instanceof kotlin.Result.Failure ? CollectionsKt.emptyList() : peekTry);
						}
					}
				}
				result.success(events);
				break;
			}
			// A missing id becomes ""; after discardEvent the remaining eventCount is read under
			// the lock and returned.
			case "telemetryAck": {
				String lastEventId = (String) call.argument("lastEventId");
				String eventId = (lastEventId != null) ? lastEventId : "";

				TelemetryStore.discardEvent(eventId);
				int remainingCount;
				synchronized (TelemetryStore.lock) {
					remainingCount = TelemetryStore.eventCount;
				}
				result.success(remainingCount);
				break;
			}
			// Returns the count held before clearing, or 0 when the directory is unset or the file
			// is absent; if the rewrite fails, the earlier count is still returned.
			case "telemetryClear": {
				int cleared = 0;
				synchronized (TelemetryStore.lock) {
					File directory = TelemetryStore.telemetryDir;
					if (directory != null) {
						File file = new File(directory, "events.jsonl");
						if (file.isFile()) {
							cleared = TelemetryStore.eventCount;
							Object clearTry;
							try {
								TelemetryStore.writeEvents(file, CollectionsKt.emptyList());
								clearTry = Unit.INSTANCE;
							} catch (Throwable e) {
								clearTry = ResultKt.createFailure(e);
							}
							Throwable clearErr = Outcomes.errorOf(clearTry);
							if (clearErr != null) {
								Log.w("CaltaRixTelemetry", "не удалось очистить буфер: " + clearErr.getMessage());
							}
						}
					}
				}
				result.success(cleared);
				break;
			}
			case "exportLogs": {
				String header = (String) call.argument("header");
				if (header == null) {
					header = "";
				}
				File exported;
				// The whole export runs under LogStore.LOCK so no log lines are written to the
				// files while they are being copied.
				synchronized (LogStore.LOCK) {
					Object exportTry;
					try {
						// Flushes buffered log lines to disk so the copy includes them.
						Writer logWriter = LogStore.logWriter;
						if (logWriter != null) {
							logWriter.flush();
						}
						File logDir = LogStore.logDir;
						// Falls back to getLogDir when the store has not set its directory yet.
						if (logDir == null) {
							logDir = LogStore.getLogDir(appContext);
						}
						File outDir = new File(appContext.getCacheDir(), "diagnostics");
						outDir.mkdirs();
						// The name is stamped to the second, so two exports within the same second
						// target the same file.
						String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
						File outFile = new File(outDir, "caltarix-diagnostics-" + stamp + ".txt");
						try (BufferedWriter writer = new BufferedWriter(
								new OutputStreamWriter(new FileOutputStream(outFile), StandardCharsets.UTF_8), 8192)) {
							// The header passes through Sanitizer.redact, and a newline is added
							// when it lacks one so the separator starts on its own line.
							writer.write(Sanitizer.redact(header));
							if (!header.endsWith("\n")) {
								writer.write("\n");
							}
							writer.write("\n\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500 журнал \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n");
							boolean anyLog = false;
							// сначала ротированный журнал, затем текущий
							for (String name : new String[]{"caltarix.log.1", "caltarix.log"}) {
								File logFile = new File(logDir, name);
								// Missing or empty files are skipped; anyLog stays false only when
								// both are, and then a placeholder line is written instead.
								if (logFile.isFile() && logFile.length() != 0L) {
									FilesKt.forEachLine(logFile, StandardCharsets.UTF_8, new ExportLineWriter(3, writer));
									anyLog = true;
								}
							}
							if (!anyLog) {
								writer.write("(журнал пуст — VPN ещё ни разу не запускался на этой установке приложения)\n");
							}
						}
						exportTry = outFile;
					} catch (Throwable e) {
						exportTry = ResultKt.createFailure(e);
					}
					Throwable exportErr = Outcomes.errorOf(exportTry);
					if (exportErr != null) {
						Log.w("CaltaRixLogStore", "экспорт журнала не удался: " + exportErr.getMessage());
					}
					// Any failure during export gives a null path to Dart instead of a channel
					// error.
					exported = (exportTry instanceof kotlin.Result.Failure) ? null : (File) exportTry;
				}
				result.success(exported != null ? exported.getAbsolutePath() : null);
				break;
			}
			case "log": {
				String tag = (String) call.argument("tag");
				// The tag defaults to CaltaRixDart and the message to ""; level "e" logs an error,
				// "w" a warning, and any other or missing level a debug line.
				String effectiveTag = (tag != null) ? tag : "CaltaRixDart";
				String message = (String) call.argument("message");
				String effectiveMessage = (message != null) ? message : "";
				String level = (String) call.argument("level");
				if (level != null) {
					switch (level) {
						case "e":
							LogStore.logError(effectiveTag, effectiveMessage);
							break;
						case "w":
							LogStore.logWarning(effectiveTag, effectiveMessage);
							break;
						default:
							LogStore.logDebug(effectiveTag, effectiveMessage);
							break;
					}
				} else {
					LogStore.logDebug(effectiveTag, effectiveMessage);
				}
				result.success(null);
				break;
			}
			default:
				result.notImplemented();
				break;
		}
	}

	@Override
	public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Granted only when the first result is 0 (PERMISSION_GRANTED); an empty array, as when
		// the dialog is cancelled, counts as denied.
		boolean granted = grantResults.length != 0 && grantResults[0] == 0;
		// Each branch completes its parked reply and nulls it, so the reply is sent once; other
		// request codes return false and stay with other listeners.
		if (requestCode == 162) {
			MethodChannel.Result pending = vpnPermissionResult;
			if (pending != null) {
				pending.success(granted);
			}
			vpnPermissionResult = null;
			return true;
		}
		if (requestCode == 163) {
			MethodChannel.Result pending = notificationPermissionResult;
			if (pending != null) {
				pending.success(granted);
			}
			notificationPermissionResult = null;
			if (!granted) {
				LogStore.logWarning("CaltaRixPlugin",
						"разрешение на уведомления не выдано — статус VPN человеку не виден");
			}
			return true;
		}
		return false;
	}

	/**
	 * Builds the start intent with the path of current.json written by connect plus the session
	 * fields on this object. From Android 8 (O) startForegroundService is used, which obliges the
	 * service to enter the foreground shortly after it starts.
	 */
	public void startVpnService() {
		Intent intent = new Intent(appContext, CaltaRixService.class)
				.putExtra("action", "start");
		String configPath = new File(new File(appContext.getFilesDir(), "vpn"), "current.json").getAbsolutePath();
		intent.putExtra("config_path", configPath);
		intent.putExtra("kill_switch", killSwitch);
		intent.putExtra("session_id", sessionId);
		intent.putExtra("server_id", serverId);
		intent.putExtra("node_tag", nodeTag);
		intent.putExtra("host", host);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			appContext.startForegroundService(intent);
		} else {
			appContext.startService(intent);
		}
	}
}
