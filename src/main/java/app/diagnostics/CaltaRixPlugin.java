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
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Платформенный мост VPN-канала {@code caltarix/vpn}.
 */
public final class CaltaRixPlugin implements K1.b_2, L1.a_2, O1.n, O1.h_2, O1.r_2, O1.s_2 {

	public Context appContext;
	public O1.p_2 methodChannel;
	public C1.b_2 connectionEvents;
	public O1.g statusSink;
	public C1.b_2 wifiEvents;
	public O1.g wifiSink;
	public L1.b_2 activityBinding;
	public N1.j_2 vpnPermissionResult;
	public N1.j_2 notificationPermissionResult;
	public U1.g statusReceiver;
	public String serverId;
	public String nodeTag;
	public String host;

	/**
	 * Stays true until a connect call passes killSwitch.
	 */
	public boolean killSwitch = true;

	public String sessionId = "";

	@Override
	public void onAttachedToEngine(K1.a_2 binding) {
		O1.f_2 messenger = binding.c;
		appContext = binding.a;
		LogStore.init(appContext);
		TelemetryStore.init(appContext);

		methodChannel = new O1.p_2(messenger, "caltarix/vpn");
		methodChannel.b(this);

		connectionEvents = new C1.b_2(messenger, "caltarix/vpn/events");
		connectionEvents.j0(this);
		wifiEvents = new C1.b_2(messenger, "caltarix/wifi_protection/events");
		wifiEvents.j0(new io.sentry.android.core.internal.util.c_2(20, this));
	}

	@Override
	public void onDetachedFromEngine(K1.a_2 binding) {
		if (methodChannel != null) {
			methodChannel.b(null);
		}
		methodChannel = null;
		if (connectionEvents != null) {
			connectionEvents.j0(null);
		}
		connectionEvents = null;
		if (wifiEvents != null) {
			wifiEvents.j0(null);
		}
		wifiEvents = null;
		// Detaching from the engine also stops Wi-Fi monitoring and drops the status receiver, so
		// no callbacks outlive the channels.
		NetworkDiagnostics.INSTANCE.stopWifiMonitor();
		unregisterStatusReceiver();
	}

	@Override
	public void onAttachedToActivity(L1.b_2 binding) {
		activityBinding = binding;
		((g1.n) binding).a(this);
		((HashSet) ((g1.n) binding).b).add(this);
	}

	@Override
	public void onDetachedFromActivityForConfigChanges() {
		// This removes the plugin from the same two sets it joined in onAttachedToActivity.
		if (activityBinding != null) {
			((HashSet) ((g1.n) activityBinding).c).remove(this);
			((HashSet) ((g1.n) activityBinding).b).remove(this);
		}
		activityBinding = null;
	}

	@Override
	public void onReattachedToActivityForConfigChanges(L1.b_2 binding) {
		onAttachedToActivity(binding);
	}

	@Override
	public void onDetachedFromActivity() {
		if (activityBinding != null) {
			((HashSet) ((g1.n) activityBinding).c).remove(this);
			((HashSet) ((g1.n) activityBinding).b).remove(this);
		}
		activityBinding = null;
	}

	// Подписка на статусы VPN-сервиса, приходящие широковещательным интентом.
	@Override
	public void f(O1.g events) {
		statusSink = events;
		// Each subscription creates a new receiver in place of the stored one.
		statusReceiver = new U1.g(1, this);
		IntentFilter filter = new IntentFilter("com.caltarix.app.VPN_STATUS");
		// API 33 and above take a separate registration path. Older versions call registerReceiver
		// directly.
		if (Build.VERSION.SDK_INT >= 33) {
			io.flutter.view.m_2.h(appContext, statusReceiver, filter);
		} else {
			appContext.registerReceiver(statusReceiver, filter);
		}
	}

	@Override
	public void onCancel() {
		unregisterStatusReceiver();
	}

	/**
	 * Errors from unregistering are swallowed, and both fields are cleared anyway, so calling this
	 * twice does no harm.
	 */
	public void unregisterStatusReceiver() {
		if (statusReceiver != null) {
			try {
				appContext.unregisterReceiver(statusReceiver);
			} catch (Throwable e) {
				io.sentry.config.a_2.l(e);
			}
		}
		statusReceiver = null;
		statusSink = null;
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// 161 is the request code used for the VPN consent dialog in connect. A refusal reaches
		// Dart only as an error event, and only while the status stream has a listener.
		if (requestCode == 161) {
			if (resultCode == Activity.RESULT_OK) {
				startVpnService();
			} else {
				O1.g sink = statusSink;
				if (sink != null) {
					HashMap<String, Object> event = new HashMap<>();
					event.put("state", "error");
					event.put("error", "VPN-разрешение не выдано");
					sink.a(event);
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public void onMethodCall(O1.m_2 call, O1.o_2 rawResult) {
		N1.j_2 result = (N1.j_2) rawResult;
		// A call with no method name gets the same reply as an unknown method.
		if (call.a == null) {
			result.a();
			return;
		}
		switch (call.a) {
			case "probeStages": {
				String url = (String) call.a("url");
				if (url == null) url = "";
				Integer ms = (Integer) call.a("timeoutMs");
				// The timeout defaults to 5000 ms when timeoutMs is not passed.
				long timeoutMs = (ms != null) ? ms : 5000;
				if (url.length() == 0) {
					result.b("bad_args", "url обязателен", null);
					break;
				}
				// Probing runs on its own thread. A handler on the main looper is passed along for
				// delivering the reply.
				Handler callbackHandler = new Handler(Looper.getMainLooper());
				new Thread(new D1.x_2(this, callbackHandler, url, timeoutMs, result), "caltarix-probe").start();
				break;
			}
			case "coreMetrics": {
				TrafficMetrics metrics = CaltaRixService.metrics;
				result.c(metrics != null ? metrics.snapshot() : null);
				break;
			}
			case "openVpnSettings": {
				Boolean opened = false;
				Object openTry;
				try {
					Intent intent = new Intent(Settings.ACTION_VPN_SETTINGS)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					appContext.startActivity(intent);
					openTry = W1.h_2.a;
				} catch (Throwable e) {
					openTry = io.sentry.config.a_2.l(e);
				}
				if (!(openTry instanceof W1.d_2)) {
					opened = true;
				}
				result.c(opened);
				break;
			}
			case "alwaysOnStatus": {
				Boolean alwaysOnSetting = a.a_2.M(appContext, "always_on");
				Boolean known = alwaysOnSetting != null;
				// known reports whether the always_on setting could be read at all. An unreadable
				// value is reported as false.
				Boolean alwaysOn = (alwaysOnSetting != null) ? alwaysOnSetting : Boolean.valueOf(false);
				Boolean lockdown = a.a_2.M(appContext, "lockdown");
				Boolean lockdownValue = (lockdown != null) ? lockdown : Boolean.valueOf(false);
				Map<String, Object> response = X1.v_2.g0(new W1.c_2[]{
						new W1.c_2("known", known),
						new W1.c_2("alwaysOn", alwaysOn),
						new W1.c_2("lockdown", lockdownValue)
				});
				result.c(response);
				break;
			}
			case "setLaunchWithSystem": {
				Boolean enabled = (Boolean) call.a("enabled");
				boolean enabledValue = (enabled != null) ? enabled : false;
				Object persistTry;
				try {
					a.a_2.L(appContext).edit().putBoolean("launch_with_system", enabledValue).apply();
					persistTry = W1.h_2.a;
				} catch (Throwable e) {
					persistTry = io.sentry.config.a_2.l(e);
				}
				Throwable persistErr = W1.e_2.a(persistTry);
				if (persistErr != null) {
					Log.w("CaltaRixBootState", "не удалось сохранить launch_with_system: " + persistErr.getMessage());
				}
				result.c(null);
				break;
			}
			case "sessionId": {
				String sessionId = CaltaRixService.sessionId;
				result.c(sessionId);
				break;
			}
			case "version": {
				Object libboxTry;
				try {
					libboxTry = Libbox.version();
				} catch (Throwable e) {
					libboxTry = io.sentry.config.a_2.l(e);
				}
				// If Libbox.version() throws, the version is reported as "?".
				Object libboxVersion = (libboxTry instanceof W1.d_2) ? "?" : libboxTry;
				Map<String, Object> versionInfo = X1.v_2.g0(new W1.c_2[]{
						new W1.c_2("libbox", libboxVersion),
						new W1.c_2("plugin", 9),
						new W1.c_2("protocol", 1)
				});
				result.c(versionInfo);
				break;
			}
			case "isCurrentWifiOpen": {
				Boolean open = NetworkDiagnostics.isCurrentWifiOpen(appContext);
				result.c(open);
				break;
			}
			case "environment": {
				// Environment collection runs off the calling thread, and the main-looper handler
				// is passed along for the reply.
				Handler callbackHandler = new Handler(Looper.getMainLooper());
				new Thread(new V.l_2(this, callbackHandler, result, 5), "caltarix-env").start();
				break;
			}
			case "report": {
				String sessionId = (String) call.a("sessionId");
				String sid = (sessionId != null) ? sessionId : "";
				// A missing sessionId becomes an empty string before it is handed to the report
				// thread.
				Handler callbackHandler = new Handler(Looper.getMainLooper());
				new Thread(new io.sentry.android.core.internal.util.f_2(this, callbackHandler, sid, result, 2),
						"caltarix-report").start();
				break;
			}
			case "connect": {
				String config = (String) call.a("config");
				// Both null and empty config are answered with an error map, not a channel error.
				if (config == null || config.length() == 0) {
					Map<String, Object> error = X1.v_2.f0(new W1.c_2("error", "config пуст"));
					result.c(error);
					break;
				}
				Boolean killSwitch = (Boolean) call.a("killSwitch");
				// An absent killSwitch argument keeps the default of true.
				this.killSwitch = (killSwitch != null) ? killSwitch : true;
				String cid = (String) call.a("sessionId");
				String sessionId = (cid != null) ? cid : "";
				this.sessionId = sessionId;
				this.serverId = (String) call.a("serverId");
				this.nodeTag = (String) call.a("nodeTag");
				this.host = (String) call.a("host");

				// If the write fails, the previous current.json stays in place, and
				// startVpnService still passes this same path to the service.
				boolean configSaved = AtomicFile.writeAtomically(
						new File(new File(appContext.getFilesDir(), "vpn"), "current.json"), config);
				if (!configSaved) {
					LogStore.logWarning("CaltaRixPlugin",
							"конфиг не записан — прежний остался нетронутым");
				}

				// Сохраняем boot-состояние: отдельную копию конфига и параметры подключения.
				Object bootSaveTry;
				// The origin keys are removed with a synchronous commit before the boot copy of
				// the config is written. If that write fails, no origin server, node or host from
				// an earlier connection is left beside a config it does not describe. kill_switch
				// and the new origin values are stored only after the copy is written.
				try {
					a.a_2.L(appContext)
						.edit()
						.remove("origin_server_id")
						.remove("origin_node_tag")
						.remove("origin_host")
						.commit();
					boolean bootConfigSaved = AtomicFile.writeAtomically(
							a.a_2.e(appContext), config);
					if (bootConfigSaved) {
						a.a_2.L(appContext).edit()
							.putBoolean("kill_switch", this.killSwitch)
							.putString("origin_server_id", serverId)
							.putString("origin_node_tag", nodeTag)
							.putString("origin_host", host)
							.apply();
					} else {
						Log.w("CaltaRixBootState", "boot-конфиг не записан — прежний остался нетронутым");
					}
					bootSaveTry = W1.h_2.a;
				} catch (Throwable e) {
					bootSaveTry = io.sentry.config.a_2.l(e);
				}
				Throwable bootSaveErr = W1.e_2.a(bootSaveTry);
				if (bootSaveErr != null) {
					Log.w("CaltaRixBootState", "не удалось сохранить boot-состояние: " + bootSaveErr.getMessage());
				}

				// A non-null intent means the user has not yet granted VPN consent. The dialog is
				// launched with request code 161, and onActivityResult starts the service only on
				// RESULT_OK. The connection fields were already stored above, so that later start
				// uses this call's parameters.
				Intent vpnIntent = VpnService.prepare(appContext);
				if (vpnIntent != null) {
					Object act = (activityBinding != null) ? ((g1.n) activityBinding).a : null;
					if (act == null) {
						Map<String, Object> error = X1.v_2.f0(new W1.c_2("error", "нет Activity для VPN-диалога"));
						result.c(error);
						break;
					}
					((Activity) act).startActivityForResult(vpnIntent, 161);
					Map<String, Object> response = X1.v_2.f0(new W1.c_2("permissionRequired", true));
					result.c(response);
					break;
				}

				startVpnService();
				Map<String, Object> success = X1.v_2.f0(new W1.c_2("success", true));
				result.c(success);
				break;
			}
			case "disconnect": {
				Intent intent = new Intent(appContext, CaltaRixService.class)
					.putExtra("action", "stop");
				appContext.startService(intent);
				result.c(null);
				break;
			}
			case "status": {
				String state = CaltaRixService.currentState;
				String error = CaltaRixService.lastError;
				Map<String, Object> statusResult = X1.v_2.g0(new W1.c_2[]{
						new W1.c_2("state", state),
						new W1.c_2("error", error)
				});
				result.c(statusResult);
				break;
			}
			case "hasNotificationPermission": {
				boolean granted;
				// Below API 33 notifications need no runtime grant.
				if (Build.VERSION.SDK_INT >= 33) {
					granted = android.support.v4.media.session.a_2.h(appContext,
							"android.permission.POST_NOTIFICATIONS") == 0;
				} else {
					granted = true;
				}
				result.c(granted);
				break;
			}
			case "requestNotificationPermission": {
				Activity currentActivity = null;
				if (activityBinding != null) {
					currentActivity = (Activity) ((g1.n) activityBinding).a;
				}
				// Below API 33 no runtime notification permission exists, so true is returned even
				// without an Activity.
				if (Build.VERSION.SDK_INT < 33) {
					result.c(true);
					break;
				}
				boolean alreadyGranted = android.support.v4.media.session.a_2.h(appContext,
						"android.permission.POST_NOTIFICATIONS") == 0;
				if (alreadyGranted) {
					result.c(true);
					break;
				}
				if (currentActivity == null) {
					result.c(false);
					break;
				}
				// The reply is held until onRequestPermissionsResult arrives with code 163. A
				// second request before then replaces the held reply.
				notificationPermissionResult = result;
				android.support.v4.media.session.a_2.U(currentActivity,
						new String[]{"android.permission.POST_NOTIFICATIONS"}, 163);
				break;
			}
			case "hasLocationPermission": {
				boolean has = android.support.v4.media.session.a_2.h(appContext,
						"android.permission.ACCESS_FINE_LOCATION") == 0;
				result.c(has);
				break;
			}
			case "requestLocationPermission": {
				Activity locActivity = null;
				if (activityBinding != null) {
					locActivity = (Activity) ((g1.n) activityBinding).a;
				}
				// Without an Activity the permission cannot be requested, so false is returned.
				if (locActivity == null) {
					result.c(false);
					break;
				}
				boolean hasAlready = android.support.v4.media.session.a_2.h(appContext,
						"android.permission.ACCESS_FINE_LOCATION") == 0;
				if (hasAlready) {
					result.c(true);
					break;
				}
				// The reply is held until onRequestPermissionsResult arrives with code 162.
				vpnPermissionResult = result;
				android.support.v4.media.session.a_2.U(locActivity,
						new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 162);
				break;
			}
			case "isLaunchWithSystemEnabled": {
				Boolean enabled = a.a_2.C(appContext);
				result.c(enabled);
				break;
			}
			case "setWifiProtectionEnabled": {
				Boolean enabled = (Boolean) call.a("enabled");
				boolean enabledValue = (enabled != null) ? enabled : false;
				// A missing enabled argument counts as false and stops the monitor.
				if (enabledValue) {
					NetworkDiagnostics.INSTANCE.startWifiMonitor(appContext, new B1.a_2(2, this));
				} else {
					NetworkDiagnostics.INSTANCE.stopWifiMonitor();
				}
				result.c(null);
				break;
			}
			case "telemetryRecord": {
				String eventType = (String) call.a("eventType");
				if (eventType == null) eventType = "";

				String rawSessionId = (String) call.a("sessionId");
				String effectiveSessionId;
				// An empty sessionId from Dart falls back to the service's current session.
				if (rawSessionId != null && rawSessionId.length() > 0) {
					effectiveSessionId = rawSessionId;
				} else {
					effectiveSessionId = CaltaRixService.sessionId;
				}

				if (eventType.length() == 0) {
					result.b("bad_args", "eventType обязателен", null);
					break;
				}
				// Events with no session are rejected with no_session instead of being stored
				// under an invented key.
				if (effectiveSessionId.length() == 0) {
					LogStore.logWarning("CaltaRixPlugin",
							"telemetryRecord(" + eventType + "): сессии нет — событие не записано "
									+ "(привязать его не к чему, а выдумывать ключ нельзя)");
					result.b("no_session",
							"нет сессии, к которой отнести событие", null);
					break;
				}

				String message = (String) call.a("message");
				Integer durationMsInt = (Integer) call.a("durationMs");
				// The int from the channel is widened to Long. It stays null when durationMs is
				// absent.
				Long durationMs = (durationMsInt != null) ? Long.valueOf(durationMsInt.intValue()) : null;

				String sessionId = effectiveSessionId;

				String networkType = DefaultNetworkMonitor.currentNetworkType(
						appContext);

				String component = (String) call.a("component");
				String errorCode = (String) call.a("errorCode");
				TelemetryStore.recordEvent(
						eventType,
						sessionId,
						CaltaRixService.connectionAttempt,
						"user",
						CaltaRixService.currentServerId,
						CaltaRixService.currentNodeTag,
						CaltaRixService.currentHost,
						message,
						durationMs,
						networkType,
						component,
						null,
						errorCode
				);
				result.c(null);
				break;
			}
			case "telemetryPeek": {
				Integer limit = (Integer) call.a("limit");
				int effectiveLimit = (limit != null) ? limit : 100;

				List events;
				// A limit of zero or less returns an empty list without opening the file.
				if (effectiveLimit <= 0) {
					events = X1.s_2.f;
				} else {
					// The buffer is read under TelemetryStore.lock, so the read cannot interleave
					// with writes to events.jsonl.
					synchronized (TelemetryStore.lock) {
						File directory = TelemetryStore.directory;
						File file = (directory != null) ? new File(directory, "events.jsonl") : null;
						if (file == null || !file.isFile()) {
							events = X1.s_2.f;
						} else {
							Object peekTry;
							try (BufferedReader reader = new BufferedReader(
									new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8), 8192)) {
								o2.h_2 lines = a.a_2.D(reader);
								o2.g filtered = new o2.g(lines, new o2.k_2(7), 1);
								o2.g transformed = new o2.g(filtered, new o2.k_2(0), 0);
								if (effectiveLimit < 0) {
									throw new IllegalArgumentException(C.e_2.k("Requested element count ",
											effectiveLimit, " is less than zero.").toString());
								}
								// не больше effectiveLimit записей из начала буфера
								peekTry = o2.i_2.g0(effectiveLimit == 0 ? o2.e_2.a
										: (Object) transformed instanceof o2.d_2
										? ((o2.d_2) (Object) transformed).a(effectiveLimit)
										: new o2.c_2(transformed, effectiveLimit, 1));
							} catch (Throwable e) {
								peekTry = io.sentry.config.a_2.l(e);
							}
							Throwable peekErr = W1.e_2.a(peekTry);
							if (peekErr != null) {
								Log.w("CaltaRixTelemetry", "не удалось прочитать буфер: " + peekErr.getMessage());
							}
							events = (List) (peekTry instanceof W1.d_2 ? X1.s_2.f : peekTry);
						}
					}
				}
				result.c(events);
				break;
			}
			case "telemetryAck": {
				String lastEventId = (String) call.a("lastEventId");
				String eventId = (lastEventId != null) ? lastEventId : "";

				// The event is discarded first, and then the remaining count is read under the
				// lock, so the reply reflects the state after discarding.
				TelemetryStore.discardEvent(eventId);
				int remainingCount;
				synchronized (TelemetryStore.lock) {
					remainingCount = TelemetryStore.eventCount;
				}
				Integer remaining = remainingCount;
				result.c(remaining);
				break;
			}
			case "telemetryClear": {
				int cleared = 0;
				synchronized (TelemetryStore.lock) {
					File directory = TelemetryStore.directory;
					if (directory != null) {
						File file = new File(directory, "events.jsonl");
						if (file.isFile()) {
							// The count is taken before the file is rewritten as empty. If the
							// directory or file is absent, 0 is returned.
							cleared = TelemetryStore.eventCount;
							Object clearTry;
							try {
								TelemetryStore.writeEvents(file, X1.s_2.f);
								clearTry = W1.h_2.a;
							} catch (Throwable e) {
								clearTry = io.sentry.config.a_2.l(e);
							}
							Throwable clearErr = W1.e_2.a(clearTry);
							if (clearErr != null) {
								Log.w("CaltaRixTelemetry", "не удалось очистить буфер: " + clearErr.getMessage());
							}
						}
					}
				}
				result.c(cleared);
				break;
			}
			case "exportLogs": {
				String header = (String) call.a("header");
				if (header == null) {
					header = "";
				}
				File exported;
				// The whole export runs under LogStore.lock so no log lines are written to the
				// files while they are being copied.
				synchronized (LogStore.lock) {
					Object exportTry;
					try {
						Writer logWriter = LogStore.writer;
						// Buffered lines are flushed first so the export includes the most recent
						// entries.
						if (logWriter != null) {
							logWriter.flush();
						}
						File logDir = LogStore.logDir;
						if (logDir == null) {
							logDir = LogStore.resolveLogDir(appContext);
						}
						File outDir = new File(appContext.getCacheDir(), "diagnostics");
						outDir.mkdirs();
						// Locale.US keeps the timestamp in ASCII digits whatever the device locale
						// is.
						String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
						File outFile = new File(outDir, "caltarix-diagnostics-" + stamp + ".txt");
						try (BufferedWriter writer = new BufferedWriter(
								new OutputStreamWriter(new FileOutputStream(outFile), StandardCharsets.UTF_8), 8192)) {
							writer.write(HeaderFormatter.format(header));
							// This guarantees a line break between the header and the separator
							// line.
							if (!header.endsWith("\n")) {
								writer.write("\n");
							}
							writer.write("\n\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500 журнал \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n");
							boolean anyLog = false;
							// сначала ротированный журнал, затем текущий
							for (String name : new String[]{"caltarix.log.1", "caltarix.log"}) {
								File logFile = new File(logDir, name);
								// Missing or zero-length files are skipped. If both are skipped, a
								// placeholder line is written instead.
								if (logFile.isFile() && logFile.length() != 0L) {
									H2.l_2.p(logFile, StandardCharsets.UTF_8, new X1.a_2(3, writer));
									anyLog = true;
								}
							}
							if (!anyLog) {
								writer.write("(журнал пуст — VPN ещё ни разу не запускался на этой установке приложения)\n");
							}
						}
						exportTry = outFile;
					} catch (Throwable e) {
						exportTry = io.sentry.config.a_2.l(e);
					}
					Throwable exportErr = W1.e_2.a(exportTry);
					if (exportErr != null) {
						Log.w("CaltaRixLogStore", "экспорт журнала не удался: " + exportErr.getMessage());
					}
					// On failure null is returned to Dart instead of a path.
					exported = (exportTry instanceof W1.d_2) ? null : (File) exportTry;
				}
				result.c(exported != null ? exported.getAbsolutePath() : null);
				break;
			}
			case "log": {
				String tag = (String) call.a("tag");
				String effectiveTag = (tag != null) ? tag : "CaltaRixDart";
				String message = (String) call.a("message");
				String effectiveMessage = (message != null) ? message : "";
				String level = (String) call.a("level");
				// Any level other than "e" or "w", or no level at all, is logged as debug.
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
				result.c(null);
				break;
			}
			default:
				result.a();
				break;
		}
	}

	@Override
	public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty grantResults array counts as a denial, so the pending Dart call always gets a
		// boolean.
		boolean granted = grantResults.length != 0 && grantResults[0] == 0;
		// 162 is the location request, whose pending reply is kept in vpnPermissionResult. The
		// field is cleared after replying so a later result cannot answer the same call twice.
		if (requestCode == 162) {
			N1.j_2 pending = vpnPermissionResult;
			if (pending != null) {
				pending.c(granted);
			}
			vpnPermissionResult = null;
			return true;
		}
		// 163 is the notification request from requestNotificationPermission.
		if (requestCode == 163) {
			N1.j_2 pending = notificationPermissionResult;
			if (pending != null) {
				pending.c(granted);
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

		// API 26 and above use a separate start path. Older versions call startService directly.
		if (Build.VERSION.SDK_INT >= 26) {
			io.flutter.view.m_2.i(appContext, intent);
		} else {
			appContext.startService(intent);
		}
	}
}
