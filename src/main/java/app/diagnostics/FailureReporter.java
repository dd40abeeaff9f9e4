/*
 * Runnable that delivers one stored result to a Flutter MethodChannel reply. A success value is
 * sent as a map. A Kotlin Result failure is sent as an error whose code is chosen by kind.
 */
package app.diagnostics;

import kotlin.Result.Failure;
import outcome.Outcomes;
import io.flutter.plugin.common.MethodChannel;
import java.io.Serializable;
import java.util.Map;

public final class FailureReporter implements Runnable {

    /**
     * Selects the error code: 0 for "probe_failed", 1 for "environment_failed", and any other
     * value for "report_failed".
     */
    public final int kind;
    public final Serializable payload;
    public final MethodChannel.Result reporter;

    public FailureReporter(Serializable payload, MethodChannel.Result reporter, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.reporter = reporter;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        // payload is a result value: either the reply map or a failure
        Serializable payload = this.payload;
        MethodChannel.Result reporter = this.reporter;
        switch (kind) {
            case 0:
                // A non-failure payload must be a Map, or this cast throws before any reply is
                // sent. A failure skips success and reaches the error branch.
                if (!(payload instanceof Failure)) {
                    reporter.success((Map) payload);
                }
                Throwable probeError = Outcomes.errorOf(payload);
                if (probeError != null) {
                    // The message is the throwable's toString, so both the class name and the
                    // message reach the Flutter side. No details object is sent.
                    reporter.error("probe_failed", probeError.toString(), null);
                    break;
                }
                break;
            case 1:
                if (!(payload instanceof Failure)) {
                    reporter.success((Map) payload);
                }
                Throwable environmentError = Outcomes.errorOf(payload);
                if (environmentError != null) {
                    reporter.error("environment_failed", environmentError.toString(), null);
                    break;
                }
                break;
            default:
                if (!(payload instanceof Failure)) {
                    reporter.success((Map) payload);
                }
                Throwable reportError = Outcomes.errorOf(payload);
                if (reportError != null) {
                    reporter.error("report_failed", reportError.toString(), null);
                    break;
                }
                break;
        }
    }
}
