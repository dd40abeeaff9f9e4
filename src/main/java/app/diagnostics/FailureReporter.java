package app.diagnostics;

import kotlin.Result.Failure;
import outcome.Outcomes;
import io.flutter.plugin.common.MethodChannel;
import java.io.Serializable;
import java.util.Map;

/**
 * Runs one queued reply: kind 0, 1 and any other value choose the error code sent when the payload
 * is a failure.
 */
public final class FailureReporter implements Runnable {

    public final int kind;
    public final Serializable payload;
    public final MethodChannel.Result reporter;

    public FailureReporter(Serializable serializable, MethodChannel.Result resultReplier, int i) {
        this.kind = i;
        this.payload = serializable;
        this.reporter = resultReplier;
    }

    @Override
    public final void run() {
        int i = this.kind;
        // payload is a result value: either the reply map or a failure
        Serializable serializable = this.payload;
        MethodChannel.Result resultReplier = this.reporter;
        switch (i) {
            case 0:
                // A non-failure payload is cast to a map and sent as the reply; a failure instead
                // falls through to the error branch below.
                if (!(serializable instanceof Failure)) {
                    resultReplier.success((Map) serializable);
                }
                Throwable error = Outcomes.errorOf(serializable);
                if (error != null) {
                    // The error text is the throwable's toString, so it carries the exception
                    // class as well as its message.
                    resultReplier.error("probe_failed", error.toString(), null);
                    break;
                }
                break;
            case 1:
                if (!(serializable instanceof Failure)) {
                    resultReplier.success((Map) serializable);
                }
                Throwable error2 = Outcomes.errorOf(serializable);
                if (error2 != null) {
                    resultReplier.error("environment_failed", error2.toString(), null);
                    break;
                }
                break;
            default:
                if (!(serializable instanceof Failure)) {
                    resultReplier.success((Map) serializable);
                }
                Throwable error3 = Outcomes.errorOf(serializable);
                if (error3 != null) {
                    resultReplier.error("report_failed", error3.toString(), null);
                    break;
                }
                break;
        }
    }
}
