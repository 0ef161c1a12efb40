// Stand-in for Fabric (io.fabric.sdk.android, not served): the base of the kits Fabric starts.
package io.fabric.sdk.android;

/**
 * A library started by Fabric.with, such as crash reporting or Answers.
 */
public abstract class Kit {
}
