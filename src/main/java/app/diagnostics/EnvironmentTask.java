/*
 * Background job that collects the environment snapshot and hands the result back to the main
 * looper. A successful collection is turned into its map form; any throw is wrapped as a kotlin
 * Result failure, and either one goes to FailureReporter kind 1, which answers the channel Result.
 */
package app.diagnostics;

import android.os.Handler;

import io.flutter.plugin.common.MethodChannel;
import kotlin.ResultKt;

import java.io.Serializable;

/**
 * Kind 5: environment worker (thread "caltarix-env"). Collects the environment snapshot and posts
 * the reply to the main-looper handler (FailureReporter kind 1: the map, or environment_failed).
 */
public final class EnvironmentTask implements Runnable {

    public final int kind;
    public final Object plugin;
    public final Handler handler;
    public final MethodChannel.Result result;

    public EnvironmentTask(CaltaRixPlugin plugin, Handler handler, MethodChannel.Result result, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.handler = handler;
        this.result = result;
    }

    @Override
    public void run() {
        switch (kind) {
            case 5: {
                Object outcome;
                try {
                    // The collector already catches per-key failures, so this catch only sees
                    // errors outside the readers, such as a failing asMap.
                    outcome = EnvironmentCollector.collect(((CaltaRixPlugin) plugin).appContext).asMap();
                } catch (Throwable t) {
                    outcome = ResultKt.createFailure(t);
                }
                // The channel Result is answered from the handler's thread, not from this worker;
                // both outcome types are Serializable, so the cast holds.
                handler.post(new FailureReporter((Serializable) outcome, result, 1));
                break;
            }
            default:
                // Only kind 5 is supported here; any other kind is a construction error.
                throw new IllegalStateException("EnvironmentTask: kind " + kind);
        }
    }
}
