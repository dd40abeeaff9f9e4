/*
 * Builds the diagnostic report for one session on a worker thread and replies on the main looper
 * through FailureReporter kind 2. EnvelopeFactory.create supplies the envelope. draftOf copies it,
 * redacting every value that is not under a base key, then check walks the copy against
 * SchemaRegistry.reportSchema and collects every violation. Only a draft with no violations is
 * serialised to JSON; a rejected draft is turned into an exception, so the caller receives
 * report_failed.
 */
package app.diagnostics;

import android.os.Handler;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The "report" worker (kind 2): builds the envelope, redacts it, checks it against
 * SchemaRegistry.reportSchema and replies {"json", "draft"} or report_failed on the main looper.
 */
public final class ReportTask implements Runnable {

    public final CaltaRixPlugin plugin;
    public final Handler handler;
    public final String sessionId;
    public final MethodChannel.Result result;
    public final int kind;

    public ReportTask(CaltaRixPlugin plugin, Handler handler, String sessionId, MethodChannel.Result result, int kind) {
        this.plugin = plugin;
        this.handler = handler;
        this.sessionId = sessionId;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        Object outcome;
        try {
            // Any throw while building, redacting or serialising lands in the catch below and
            // becomes a failure reply.
            DraftResult draft = draftOf(EnvelopeFactory.create(this.plugin.appContext, this.sessionId));
            if (draft instanceof RejectedState) {
                // RejectedState's toString becomes the message, so the violations reach the caller
                // as text.
                throw new IllegalStateException(draft.toString());
            }
            ReadyState ready = (ReadyState) draft;
            // On success the reply carries the serialised JSON together with the redacted draft
            // map.
            outcome = MapsKt.mapOf(new Pair("json", ready.json), new Pair("draft", ready.draft));
        } catch (Throwable t) {
            outcome = ResultKt.createFailure(t);
        }
        this.handler.post(new FailureReporter((Serializable) outcome, this.result, 2));
    }

    /** Base keys keep their value; every other value goes through RedactionUtil.redact. */
    private static DraftResult draftOf(Map envelope) {
        // LinkedHashMap keeps the envelope's key order in the draft and in the JSON.
        LinkedHashMap draft = new LinkedHashMap();
        for (Object o : envelope.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            Object key = entry.getKey();
            Object value = entry.getValue();
            draft.put(key, EnvelopeFactory.baseKeys.contains(key) ? value : RedactionUtil.redact(value));
        }
        // All violations are collected rather than stopping at the first one, so a rejection lists
        // every problem.
        List violations = CollectionsKt.createListBuilder();
        check(draft, SchemaRegistry.reportSchema, "", violations);
        if (!violations.isEmpty()) {
            return new RejectedState(CollectionsKt.build(violations));
        }
        // Serialisation happens only after validation has passed.
        return new ReadyState(ValueSerializer.serializer.toJson(ValueSerializer.toJsonValue(draft)), draft);
    }

    /** Appends a FieldError to out for every place where value does not fit schema. */
    private static void check(Object value, SchemaNode schema, String path, List out) {
        if (schema instanceof ObjectSchema) {
            ObjectSchema objectSchema = (ObjectSchema) schema;
            if (!(value instanceof Map)) {
                out.add(new FieldError(path, FieldErrorKind.WRONG_SHAPE, "expected object"));
                return;
            }
            Map map = (Map) value;
            // Entries are visited in EntryKeyComparator's order, not the map's own order, so the
            // order of the violations does not depend on how the map was built.
            for (Object o : CollectionsKt.sortedWith(map.entrySet(), new EntryKeyComparator())) {
                Map.Entry entry = (Map.Entry) o;
                String key = keyText(entry.getKey());
                String child = childPath(path, key);
                // A key listed as required takes precedence over an optional entry of the same
                // name; a key in neither list gives a null sub and is reported as unknown.
                Object sub = objectSchema.required.containsKey(key)
                        ? objectSchema.required.get(key)
                        : objectSchema.optional.get(key);
                if (sub == null) {
                    out.add(new FieldError(child, FieldErrorKind.UNKNOWN_FIELD));
                } else {
                    // Recurses with the extended path, e.g. "env.runtime" then "env.runtime.doze".
                    check(entry.getValue(), (SchemaNode) sub, child, out);
                }
            }
            // Absent required keys are reported after the present ones; note that this lookup uses
            // the raw key, while the loop above matched on keyText.
            for (Object required : objectSchema.required.keySet()) {
                if (!map.containsKey(required)) {
                    out.add(new FieldError(childPath(path, keyText(required)), FieldErrorKind.MISSING_FIELD));
                }
            }
        } else if (schema instanceof ArraySchema) {
            if (!(value instanceof List)) {
                out.add(new FieldError(path, FieldErrorKind.WRONG_SHAPE, "expected array"));
                return;
            }
            List list = (List) value;
            SchemaNode element = ((ArraySchema) schema).element;
            for (int i = 0; i < list.size(); i++) {
                // Element paths are indexed, e.g. "logs[2]".
                check(list.get(i), element, path + "[" + i + "]", out);
            }
        } else if (schema instanceof ScalarSchema) {
            // A scalar slot rejects only maps and lists; null and every other value pass.
            if (value instanceof Map || value instanceof List) {
                out.add(new FieldError(path, FieldErrorKind.WRONG_SHAPE, "expected scalar"));
            }
        }
    }

    // A null key, or one whose toString is null, reads as "" (as in EntryKeyComparator).
    private static String keyText(Object key) {
        String text = key != null ? key.toString() : null;
        return text == null ? "" : text;
    }

    private static String childPath(String path, String key) {
        // The root path is empty, so the first level has no leading dot: "" and "env" give "env",
        // then "env" and "sdk" give "env.sdk".
        return path.length() == 0 ? key : path + "." + key;
    }
}
