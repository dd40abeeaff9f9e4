/*
 * Carries one telemetry event as twenty immutable fields: session and attempt identity, what
 * happened and where, the outcome and optional duration, network and timestamp, and the device.
 * toJson turns the event into a flat JSON object with snake_case keys plus a fixed schema_version
 * of 1. phaseCode maps the event type to one of three letters. equals, hashCode and toString cover
 * all twenty fields, but hashCode needs the fields it dereferences to be non-null.
 */
package app.diagnostics;

import java.util.Objects;

/** Событие телеметрии. */
public final class TelemetryEvent {
    public final String eventId;
    public final String sessionId;
    public final int attemptNo;
    public final String eventType;
    public final String source;
    public final String serverId;
    public final String nodeTag;
    public final String host;
    public final String rawMessage;
    public final String component;
    public final String result;
    public final String errorCode;
    /**
     * Boxed so that an absent duration can be null; equals compares it with Objects.equals, and
     * hashCode counts a null as 0.
     */
    public final Long durationMs;
    public final String networkType;
    public final String clientTs;
    public final String appVersion;
    public final String androidVersion;
    public final String manufacturer;
    public final String model;
    public final String deviceId;

    public TelemetryEvent(String eventId, String sessionId, int attemptNo,
                          String eventType, String source, String serverId, String nodeTag,
                          String host, String rawMessage, String component, String result,
                          String errorCode, Long durationMs,
                          String networkType, String clientTs, String appVersion,
                          String androidVersion, String manufacturer, String model,
                          String deviceId) {
        this.eventId = eventId;
        this.sessionId = sessionId;
        this.attemptNo = attemptNo;
        this.eventType = eventType;
        this.source = source;
        this.serverId = serverId;
        this.nodeTag = nodeTag;
        this.host = host;
        this.rawMessage = rawMessage;
        this.component = component;
        this.result = result;
        this.errorCode = errorCode;
        this.durationMs = durationMs;
        this.networkType = networkType;
        this.clientTs = clientTs;
        this.appVersion = appVersion;
        this.androidVersion = androidVersion;
        this.manufacturer = manufacturer;
        this.model = model;
        this.deviceId = deviceId;
    }

    /** One-letter lifecycle phase code of the event type. */
    public char phaseCode() {
        // Switching on a String calls hashCode on eventType, so a null type throws
        // NullPointerException. Matching is exact and case-sensitive: connect_attempt and
        // reconnect_attempt give 'I', and connect_failed, always_on_start, connectivity_failed and
        // kill_switch give 'C'. Any other text, e.g. Connect_Attempt, falls to 'N'.
        switch (this.eventType) {
            case "connect_attempt":  return 'I';
            case "connect_failed":
            case "always_on_start":
            case "connectivity_failed":
            case "kill_switch":      return 'C';
            case "reconnect_attempt": return 'I';
            default:                 return 'N';
        }
    }

    /** JSON-форма события. */
    public String toJson() {
        // JsonObject keeps insertion order, so the keys come out in the order of the calls below
        // rather than in field order: device_id, for instance, precedes duration_ms.
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        // The cast selects the JsonPrimitive(Number) constructor, so schema_version is always the
        // number 1, never a string.
        o.add("schema_version", new com.google.gson.JsonPrimitive((Number) 1));
        // addProperty stores a null String as JsonNull, so an absent optional field such as
        // server_id still gets its key.
        o.addProperty("event_id", this.eventId);
        o.addProperty("session_id", this.sessionId);
        // attemptNo is boxed to Integer through the cast and written as a number, e.g. 3 gives
        // "attempt_no":3.
        o.add("attempt_no", new com.google.gson.JsonPrimitive((Number) this.attemptNo));
        o.addProperty("event_type", this.eventType);
        o.addProperty("source", this.source);
        o.addProperty("server_id", this.serverId);
        o.addProperty("node_tag", this.nodeTag);
        o.addProperty("host", this.host);
        o.addProperty("raw_message", this.rawMessage);
        o.addProperty("component", this.component);
        o.addProperty("result", this.result);
        o.addProperty("error_code", this.errorCode);
        o.addProperty("device_id", this.deviceId);
        // A null durationMs is written as JsonNull. Otherwise the value is written as a number, so
        // 1500L gives 1500.
        o.add("duration_ms", this.durationMs == null ? (com.google.gson.JsonElement) com.google.gson.JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(this.durationMs));
        o.addProperty("network_type", this.networkType);
        o.addProperty("client_ts", this.clientTs);
        o.addProperty("app_version", this.appVersion);
        o.addProperty("android_version", this.androidVersion);
        o.addProperty("manufacturer", this.manufacturer);
        o.addProperty("model", this.model);
        // Produces compact JSON with no whitespace, e.g.
        // {"schema_version":1,"event_id":"...",...}.
        return o.toString();
    }

    @Override
    public final boolean equals(Object o) {
        // attemptNo is compared with == and every other field with Objects.equals, so null matches
        // null.
        if (this == o) return true;
        if (!(o instanceof TelemetryEvent)) return false;
        TelemetryEvent other = (TelemetryEvent) o;
        if (!Objects.equals(eventId, other.eventId)) return false;
        if (!Objects.equals(sessionId, other.sessionId)) return false;
        if (attemptNo != other.attemptNo) return false;
        if (!Objects.equals(eventType, other.eventType)) return false;
        if (!Objects.equals(source, other.source)) return false;
        if (!Objects.equals(serverId, other.serverId)) return false;
        if (!Objects.equals(nodeTag, other.nodeTag)) return false;
        if (!Objects.equals(host, other.host)) return false;
        if (!Objects.equals(rawMessage, other.rawMessage)) return false;
        if (!Objects.equals(component, other.component)) return false;
        if (!Objects.equals(result, other.result)) return false;
        if (!Objects.equals(errorCode, other.errorCode)) return false;
        if (!Objects.equals(durationMs, other.durationMs)) return false;
        if (!Objects.equals(networkType, other.networkType)) return false;
        if (!Objects.equals(clientTs, other.clientTs)) return false;
        if (!Objects.equals(appVersion, other.appVersion)) return false;
        if (!Objects.equals(androidVersion, other.androidVersion)) return false;
        if (!Objects.equals(manufacturer, other.manufacturer)) return false;
        if (!Objects.equals(model, other.model)) return false;
        return Objects.equals(deviceId, other.deviceId);
    }

    @Override
    public final int hashCode() {
        // eventId, sessionId, eventType, source, networkType, clientTs, appVersion,
        // androidVersion, manufacturer and model are dereferenced without a null check, so hashing
        // throws NullPointerException if any of them is null. The nine other reference fields
        // contribute 0 when null.
        int h = eventId.hashCode();
        h = h * 31 + sessionId.hashCode();
        h = h * 31 + Integer.hashCode(attemptNo);
        h = h * 31 + eventType.hashCode();
        h = h * 31 + source.hashCode();
        h = h * 31 + (serverId == null ? 0 : serverId.hashCode());
        h = h * 31 + (nodeTag == null ? 0 : nodeTag.hashCode());
        h = h * 31 + (host == null ? 0 : host.hashCode());
        h = h * 31 + (rawMessage == null ? 0 : rawMessage.hashCode());
        h = h * 31 + (component == null ? 0 : component.hashCode());
        h = h * 31 + (result == null ? 0 : result.hashCode());
        h = h * 31 + (errorCode == null ? 0 : errorCode.hashCode());
        h = h * 31 + (durationMs == null ? 0 : durationMs.hashCode());
        h = h * 31 + networkType.hashCode();
        h = h * 31 + clientTs.hashCode();
        h = h * 31 + appVersion.hashCode();
        h = h * 31 + androidVersion.hashCode();
        h = h * 31 + manufacturer.hashCode();
        h = h * 31 + model.hashCode();
        return h * 31 + (deviceId == null ? 0 : deviceId.hashCode());
    }

    @Override
    public final String toString() {
        // Null fields are printed as the text null.
        return "TelemetryEvent(eventId=" + eventId + ", sessionId=" + sessionId + ", attemptNo=" + attemptNo
                + ", eventType=" + eventType + ", source=" + source + ", serverId=" + serverId + ", nodeTag=" + nodeTag
                + ", host=" + host + ", rawMessage=" + rawMessage + ", component=" + component + ", result=" + result
                + ", errorCode=" + errorCode + ", durationMs=" + durationMs + ", networkType=" + networkType
                + ", clientTs=" + clientTs + ", appVersion=" + appVersion + ", androidVersion=" + androidVersion
                + ", manufacturer=" + manufacturer + ", model=" + model + ", deviceId=" + deviceId + ")";
    }

}
