package tracking;

import android.os.SystemClock;

import app.diagnostics.ProbeStage;
import app.diagnostics.StageOutcome;
import app.diagnostics.StageResult;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Start/end times of the probe stages, fed by ProbeEventListener. The first mark of a stage wins,
 * and so does the first failure. Mutators lock the instance.
 */
public final class ConnectionTracker {

    /** Start time per stage (elapsedRealtime ms), in start order. */
    public final LinkedHashMap<ProbeStage, Long> startTimes = new LinkedHashMap<>();

    /** End time per stage (elapsedRealtime ms), in end order. */
    public final LinkedHashMap<ProbeStage, Long> endTimes = new LinkedHashMap<>();

    /** Stage in progress at the first failure, or null. */
    public ProbeStage failedStage;

    /** Text of the first failure, or null. */
    public String failure;

    public ConnectionTracker() {
    }

    public synchronized void markStarted(ProbeStage s) {
        if (!startTimes.containsKey(s)) {
            startTimes.put(s, SystemClock.elapsedRealtime());
        }
    }

    public synchronized void markCompleted(ProbeStage s) {
        if (!endTimes.containsKey(s)) {
            endTimes.put(s, SystemClock.elapsedRealtime());
        }
    }

    /** Records the first failure; the failed stage is the last started one that has no end. */
    public static void fail(ConnectionTracker t, String error) {
        synchronized (t) {
            if (t.failure != null) {
                return;
            }
            t.failure = error;
            ProbeStage open = null;
            for (ProbeStage s : t.startTimes.keySet()) {
                if (!t.endTimes.containsKey(s)) {
                    open = s;
                }
            }
            t.failedStage = open;
        }
    }

    /** All four stages in ProbeStage order with their outcome and duration. */
    public synchronized Map<ProbeStage, StageResult> results() {
        LinkedHashMap<ProbeStage, StageResult> result = new LinkedHashMap<>();
        for (ProbeStage s : ProbeStage.values()) {
            Long start = startTimes.get(s);
            Long end = endTimes.get(s);
            StageResult stage;
            if (end != null) {
                stage = new StageResult(StageOutcome.OK, start != null ? Long.valueOf(end - start) : null);
            } else if (start != null) {
                stage = new StageResult(StageOutcome.FAILED, null);
            } else {
                stage = new StageResult(StageOutcome.NOT_REACHED, null);
            }
            result.put(s, stage);
        }
        return result;
    }
}
