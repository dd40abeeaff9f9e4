/*
 * Builds several unrelated objects and callbacks, picking the behavior from the kind f fixed in
 * the constructor. a and c are factories that choose one concrete class for their kind and fall
 * back to another for every other kind. run gives a scope a new propagation context. evaluate
 * builds the initial table of discard counters, keyed by d_2, with one zeroed counter for each
 * pair.
 */
package io.sentry.clientreport;

import android.content.Context;

import io.sentry.DataCategory;
import io.sentry.IScope;
import io.sentry.ScopeCallback;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class a_2 implements io.sentry.util.LazyEvaluator.Evaluator<Object>, ScopeCallback {
  /**
   * Kind selector set once at construction; each method switches on it, and any value without its
   * own case takes the default branch.
   */
  public final int f;

  public a_2(int kind) {
    this.f = kind;
  }

  /**
   * Kind 4 builds an EventChannel from the context and the CommandSubscriptions; every other kind
   * builds a DebugMetaLoaderV1 from the same two arguments and returns it through the EventChannel
   * type.
   */
  public crypto.EventChannel a(Context context, app.diagnostics.CommandSubscriptions debugMetaPackageInfo) throws Exception {
    switch (this.f) {
      case 4:
        return new crypto.EventChannel(context, debugMetaPackageInfo);
      default:
        return new cryptoimpl.DebugMetaLoaderV1(context, debugMetaPackageInfo);
    }
  }

  @Override
  public void run(IScope options) {
    switch (this.f) {
      default:
        // Every kind replaces the scope's propagation context with a newly created one; the lambda
        // ignores the context it is passed and sets the new one back through the same scope.
        options.withPropagationContext(propagationContext -> options.setPropagationContext(new io.sentry.PropagationContext()));
    }
  }

  /**
   * Kind 2 builds a CommandSubscriptions; any other kind builds a KeyStoreAccess, which may fail
   * with the listed key store and crypto exceptions.
   */
  public app.diagnostics.CommandSubscriptions c(Context context) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
    switch (this.f) {
      case 2:
        return new app.diagnostics.CommandSubscriptions(context);
      default:
        return new cryptoimpl.KeyStoreAccess(context);
    }
  }

  @Override
  public Object evaluate() {
    switch (this.f) {
      default:
        // One zeroed counter for every reason/category pair
        ConcurrentHashMap<d_2, AtomicLong> counters = new ConcurrentHashMap<>();
        for (DiscardReason reason : DiscardReason.values()) {
          for (DataCategory category : DataCategory.values()) {
            // d_2 equality goes by the two strings, so a later lookup with a new d_2 that holds
            // the same reason and category finds this counter.
            counters.put(new d_2(reason.getReason(), category.getCategory()), new AtomicLong(0L));
          }
        }
        // Only the map is read-only: no pair can be added or removed, but counts still change
        // through the mutable AtomicLong values.
        return Collections.unmodifiableMap(counters);
    }
  }
}
