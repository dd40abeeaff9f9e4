package io.sentry.clientreport;

import io.sentry.DataCategory;
import io.sentry.j1_2;
import io.sentry.o1_2;

/**
 * Implementations receive discard reasons paired with an envelope, an item or a category.
 */
public interface g {
  void J(DiscardReason reason, o1_2 envelope);
  o1_2 d(o1_2 envelope);
  void f(DiscardReason reason, DataCategory category);
  void p(DiscardReason reason, DataCategory category, long count);
  void v(DiscardReason reason, j1_2 item);
}
