package com.garralix.android.views.chatheads;

import com.facebook.b.g;

/**
 * ChatHeadController compares spring configs to these objects by reference, so replacing one
 * changes which of its checks match.
 */
public class SpringConfig {
  public static g stiffSpring = g.a(190.0, 20.0);
  public static g mediumSpring = g.a(100.0, 10.0);
  public static g stopSpring = g.a(0.0, 0.5);
}
