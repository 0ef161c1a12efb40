// Stand-in for the RenderScript support runtime (android.support.v8.renderscript, shipped with the SDK
// build tools, not served): a context for Allocations; scripts run in Java on the calling thread.
package android.support.v8.renderscript;

import android.content.Context;

/**
 * The RenderScript context. There is no device runtime behind it: Allocations hold their cells in
 * Java memory and scripts move them in Java.
 */
public class RenderScript {
    private boolean destroyed;

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    public void destroy() {
        destroyed = true;
    }

    void checkAlive() {
        if (destroyed) {
            throw new IllegalStateException("RenderScript context was destroyed");
        }
    }
}
