/*
 * Declares the calls that record discards by reason, for a whole envelope, for one item, or for a
 * category singly or with a count, plus a call that maps one envelope to another.
 */
package io.sentry.clientreport;

import io.sentry.DataCategory;
import io.sentry.SentryEnvelopeItem;
import io.sentry.SentryEnvelope;

public interface g {
  void J(DiscardReason reason, SentryEnvelope envelope);
  SentryEnvelope d(SentryEnvelope envelope);
  void f(DiscardReason reason, DataCategory category);
  void p(DiscardReason reason, DataCategory category, long count);
  void v(DiscardReason reason, SentryEnvelopeItem item);
}
