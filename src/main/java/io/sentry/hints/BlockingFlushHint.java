/*
 * Lets a caller block until a flush is signalled or the timeout runs out, through a latch with a
 * count of one that each hint creates. waitFlush returns true only if the latch reaches zero
 * within g milliseconds. Subclasses supply the two event-id methods.
 */
package io.sentry.hints;

import io.sentry.ILogger;
import io.sentry.SentryLevel;
import io.sentry.protocol.SentryId;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class BlockingFlushHint implements Flushable {
  public final CountDownLatch f;
  public final long g;
  public final ILogger h;

  public BlockingFlushHint(long flushTimeoutMillis, ILogger logger) {
    this.g = flushTimeoutMillis;
    this.f = new CountDownLatch(1);
    this.h = logger;
  }

  @Override
  public final boolean waitFlush() {
    try {
      return this.f.await(this.g, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      // Restores the interrupt flag that the exception cleared, so callers further up still see
      // the interruption, and then reports the flush as not done.
      Thread.currentThread().interrupt();
      this.h.log(SentryLevel.ERROR, "Exception while awaiting for flush in BlockingFlushHint", e);
      return false;
    }
  }

  public abstract boolean f(SentryId eventId);

  public abstract void g(SentryId eventId);
}
