package logging;

import app.diagnostics.LogStore;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Logs a callback that came from an abandoned build as a warning.
 */
public final class OrphanedLogLambda implements Function1<Object, Object> {

    public OrphanedLogLambda(int kind) {
    }

    @Override
    public Object invoke(Object message) {
        LogStore.logWarning("CaltaRixService", (String) message);
        return Unit.INSTANCE;
    }
}
