package app.diagnostics;

import android.os.Handler;

import io.flutter.plugin.common.MethodChannel;
import kotlin.ResultKt;

import java.io.Serializable;

/**
 * probeStages worker (thread "caltarix-probe"): probes the URL and posts the reply to the
 * main-looper handler (FailureReporter kind 0: the map, or probe_failed).
 */
public final class ProbeTask implements Runnable {

    public final CaltaRixPlugin plugin;
    public final Handler handler;
    public final String url;
    public final long timeoutMs;
    public final MethodChannel.Result result;

    public ProbeTask(CaltaRixPlugin plugin, Handler handler, String url, long timeoutMs, MethodChannel.Result result) {
        this.plugin = plugin;
        this.handler = handler;
        this.url = url;
        this.timeoutMs = timeoutMs;
        this.result = result;
    }

    @Override
    public void run() {
        Object outcome;
        try {
            outcome = NetworkDiagnostics.probeUrl(url, timeoutMs);
        } catch (Throwable t) {
            outcome = ResultKt.createFailure(t);
        }
        // Both a LinkedHashMap and kotlin.Result.Failure are Serializable.
        handler.post(new FailureReporter((Serializable) outcome, result, 0));
    }
}
