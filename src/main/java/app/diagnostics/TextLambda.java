package app.diagnostics;

import kotlin.jvm.functions.Function1;

import java.util.Locale;
import java.util.Map;
import java.util.regex.MatchResult;

/**
 * Lambdas selected by kind:
 * 0 - telemetryPeek map: an event line to its JSON text;
 * 2 - RedactionUtil domain transform: allowed domains kept, other hosts become "<хост>";
 * 6 - probe log text of one stage entry, e.g. "dns=ok(12ms)";
 * 7 - telemetryPeek filter: whether an event line parses.
 */
@SuppressWarnings("rawtypes")
public final class TextLambda implements Function1 {

    public final int kind;

    public TextLambda(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object arg) {
        switch (kind) {
            case 0:
                return TelemetryStore.parseEvent((String) arg).payload;
            case 2: {
                String host = ((MatchResult) arg).group();
                String lower = host.toLowerCase(Locale.ROOT);
                for (Object entry : RedactionUtil.allowedDomains) {
                    String domain = (String) entry;
                    if (lower.equals(domain) || lower.endsWith("." + domain)) {
                        return host;
                    }
                }
                return "<хост>";
            }
            case 6: {
                Map.Entry entry = (Map.Entry) arg;
                ProbeStage stage = (ProbeStage) entry.getKey();
                StageResult stageResult = (StageResult) entry.getValue();
                String text = stage.name().toLowerCase(Locale.ROOT) + "="
                        + stageResult.outcome.name().toLowerCase(Locale.ROOT);
                return stageResult.durationMs != null ? text + "(" + stageResult.durationMs + "ms)" : text;
            }
            case 7:
                return Boolean.valueOf(TelemetryStore.parseEvent((String) arg) != null);
            default:
                throw new IllegalStateException("TextLambda: kind " + kind);
        }
    }
}
