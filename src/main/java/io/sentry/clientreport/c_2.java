/*
 * Writes a timestamped list of discarded events as a single JSON object. Any entries in the
 * optional map h follow as extra top-level fields.
 */
package io.sentry.clientreport;

import io.sentry.ILogger;
import io.sentry.JsonSerializable;
import io.sentry.ObjectWriter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class c_2 implements JsonSerializable {
  public final Date f;
  public final ArrayList g;
  /**
   * The constructor leaves this null, and then nothing extra is written; once set, each key is
   * written as its own field after discarded_events.
   */
  public HashMap h;

  public c_2(Date timestamp, ArrayList discardedEvents) {
    this.f = timestamp;
    this.g = discardedEvents;
  }

  @Override
  public final void serialize(ObjectWriter writer, ILogger logger) throws java.io.IOException {
    writer.beginObject();
    // The timestamp is formatted by DateUtils.getTimestamp, not written as a raw Date.
    writer.name("timestamp").value(io.sentry.DateUtils.getTimestamp(this.f));
    writer.name("discarded_events").value(logger, this.g);
    Map<String, Object> map = this.h;
    if (map != null) {
      for (String key : map.keySet()) {
        Object value = this.h.get(key);
        writer.name(key).value(logger, value);
      }
    }
    writer.endObject();
  }
}
