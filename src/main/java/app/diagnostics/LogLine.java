/*
 * Holds one log entry as a one-character priority plus event id and payload strings, immutable,
 * with equality, hashing and text form all built over those three fields.
 */
package app.diagnostics;

import java.util.Objects;

/** Строка лога: приоритет, идентификатор события и содержимое. */
public final class LogLine {
    public final char priority;
    public final String eventId;
    public final String payload;

    public LogLine(char priority, String eventId, String payload) {
        this.priority = priority;
        this.eventId = eventId;
        this.payload = payload;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LogLine)) return false;
        LogLine other = (LogLine) o;
        if (priority != other.priority) return false;
        if (!Objects.equals(eventId, other.eventId)) return false;
        return Objects.equals(payload, other.payload);
    }

    @Override
    public final int hashCode() {
        // Character.hashCode yields the char's code, e.g. 'E' gives 69; eventId and payload are
        // dereferenced here, so both must be non-null for hashing even though equals accepts
        // nulls.
        int h = Character.hashCode(priority);
        h = h * 31 + eventId.hashCode();
        return h * 31 + payload.hashCode();
    }

    @Override
    public final String toString() {
        return new StringBuilder("Line(priority=").append(priority).append(", eventId=").append(eventId)
                .append(", payload=").append(payload).append(")").toString();
    }

}
