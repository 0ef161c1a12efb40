/*
 * Declares one no-argument reset method, implemented by both endless scroll listeners.
 */
package com.garralix.android.views;

public interface Resettable {
  void reset();
}
