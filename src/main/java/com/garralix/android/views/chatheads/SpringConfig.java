/*
 * Shared Rebound spring configs built from Origami tension and friction values. ChatHeadController
 * compares a spring's config to these fields by identity to tell which stage a head is in.
 */
package com.garralix.android.views.chatheads;

public class SpringConfig {
  public static com.facebook.rebound.SpringConfig stiffSpring = com.facebook.rebound.SpringConfig.fromOrigamiTensionAndFriction(190.0, 20.0);
  public static com.facebook.rebound.SpringConfig mediumSpring = com.facebook.rebound.SpringConfig.fromOrigamiTensionAndFriction(100.0, 10.0);
  public static com.facebook.rebound.SpringConfig stopSpring = com.facebook.rebound.SpringConfig.fromOrigamiTensionAndFriction(0.0, 0.5);
}
