/*
 * Checks the counter map that a_2(0).evaluate() returns and the JSON that c_2 writes, using
 * Sentry's JsonObjectWriter. The map is expected to hold one zeroed counter for every discard
 * reason and data category pair, with a fixed key set, and the report to write its timestamp,
 * discarded events and any extra entries as one JSON object.
 */
package io.sentry.clientreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import io.sentry.DataCategory;
import io.sentry.JsonObjectWriter;
import io.sentry.NoOpLogger;
import java.io.StringWriter;
import java.util.*;
import java.util.concurrent.atomic.AtomicLong;
import org.junit.Test;

public class ClientReportTest {
    @SuppressWarnings("unchecked")
    @Test
    public void zeroedCountersAndJson() throws Exception {
        // The size is the product of the reason and category counts, and a freshly built key finds
        // the same counter, so keys compare by value.
        Map<d_2, AtomicLong> counters = (Map<d_2, AtomicLong>) new a_2(0).evaluate();
        assertEquals(DiscardReason.values().length * DataCategory.values().length, counters.size());
        AtomicLong overflow = counters.get(new d_2("queue_overflow", "error"));
        assertEquals(0, overflow.get());
        overflow.addAndGet(3);
        assertEquals(3, counters.get(new d_2("queue_overflow", "error")).get());

        c_2 report = new c_2(new Date(0), new ArrayList<>(List.of(new DiscardedEvent("queue_overflow", "error", 3L))));
        // Date(0) is written as the epoch in ISO 8601 UTC with milliseconds.
        String fixed = "{\"timestamp\":\"1970-01-01T00:00:00.000Z\",\"discarded_events\":[{\"reason\":\"queue_overflow\",\"category\":\"error\",\"quantity\":3}]";
        assertEquals(fixed + "}", json(report));
        // Entries in this map are expected as extra top-level fields after discarded_events.
        report.h = new HashMap<>(Map.of("extra", 1));
        assertEquals(fixed + ",\"extra\":1}", json(report));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void keysNeedBothPartsAndKeySetIsFixed() {
        assertNotEquals(new d_2("queue_overflow", "error"), new d_2("queue_overflow", "session"));
        assertNotEquals(new d_2("queue_overflow", "error"), new d_2("network_error", "error"));
        // A null reason is accepted, and two such keys with the same category are equal.
        assertEquals(new d_2(null, "error"), new d_2(null, "error"));
        Map<d_2, AtomicLong> counters = (Map<d_2, AtomicLong>) new a_2(0).evaluate();
        // Counters change in place through their AtomicLong, while adding a key is rejected.
        assertThrows(UnsupportedOperationException.class, () -> counters.put(new d_2("x", "y"), new AtomicLong()));
    }

    static String json(c_2 report) throws Exception {
        StringWriter out = new StringWriter();
        report.serialize(new JsonObjectWriter(out, 10), NoOpLogger.getInstance());
        return out.toString();
    }
}
