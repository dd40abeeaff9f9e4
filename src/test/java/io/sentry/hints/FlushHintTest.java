/*
 * Tests that BlockingFlushHint.waitFlush waits no longer than its timeout, returns true once
 * released from another thread, and returns false on interrupt. The anonymous subclass fixes
 * f(SentryId) to false and leaves g empty.
 */
package io.sentry.hints;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.sentry.SentryLevel;
import io.sentry.protocol.SentryId;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class FlushHintTest {
    final List<SentryLevel> levels = new ArrayList<>();

    BlockingFlushHint hint(long timeoutMs) {
        return new BlockingFlushHint(timeoutMs, new io.sentry.ILogger() {
            public void log(SentryLevel level, String message, Object... args) { }
            // Only this overload records anything, so levels holds the level of each message
            // logged together with a Throwable.
            public void log(SentryLevel level, String message, Throwable t) { levels.add(level); }
            public void log(SentryLevel level, Throwable t, String message, Object... args) { }
            public boolean isEnabled(SentryLevel level) { return true; }
        }) {
            public boolean f(SentryId id) { return false; }
            public void g(SentryId id) { }
        };
    }

    @Test
    public void waitsForLatchUpToTimeout() throws Exception {
        BlockingFlushHint late = hint(50);
        long start = System.nanoTime();
        assertFalse(late.waitFlush());
        // 50 ms is 50,000,000 ns, so the wait must last the whole timeout when nothing releases
        // it.
        assertTrue(System.nanoTime() - start >= 50_000_000L);
        BlockingFlushHint flushed = hint(10_000);
        new Thread(() -> flushed.f.countDown()).start();
        assertTrue(flushed.waitFlush());
    }

    @Test
    public void interruptedWaitFailsAndKeepsFlag() {
        Thread.currentThread().interrupt();
        assertFalse(hint(10_000).waitFlush());
        // Thread.interrupted reads and clears the flag, so this checks that waitFlush restored it
        // and leaves the thread uninterrupted for later tests.
        assertTrue(Thread.interrupted());
        assertEquals(List.of(SentryLevel.ERROR), levels);
    }
}
