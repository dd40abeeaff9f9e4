/*
 * Two callbacks report a pixel offset against min and max bounds.
 */
package io.sentry.hints;

/** Scroll feedback callbacks. */
public interface h_2 {

    void onScrollProgress(int offsetPx, int min, int max, int extent);

    void onScrollLimit(int offsetPx, int min, int max, boolean atEnd);
}
