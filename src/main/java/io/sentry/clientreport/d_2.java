/*
 * Holds a reason string and a category string as an immutable key whose equality and hash both
 * depend on the two strings together.
 */
package io.sentry.clientreport;

import java.util.Arrays;

public final class d_2 {
  public final String a;
  public final String b;

  public d_2(String reason, String category) {
    this.a = reason;
    this.b = category;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    } else if (!(o instanceof d_2)) {
      return false;
    } else {
      d_2 that = (d_2)o;
      return io.sentry.util.Objects.equals(this.a, that.a) && io.sentry.util.Objects.equals(this.b, that.b);
    }
  }

  @Override
  public final int hashCode() {
    // Hashes both fields together, matching equals, so equal pairs always share a hash.
    return Arrays.hashCode(new Object[]{this.a, this.b});
  }
}
