// Stand-in for Fabric (io.fabric.sdk.android, not served): starts nothing but remembers that the app
// asked it to, so the app's once-only check works.
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Starts the given kits once per process.
 */
public class Fabric {
    private static Fabric singleton;

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
        }
        return singleton;
    }

    public static synchronized boolean isInitialized() {
        return singleton != null;
    }
}
