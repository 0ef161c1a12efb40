// Stand-in for Crashlytics (com.crashlytics.sdk.android, not served): the crash reporting core's
// settings.
package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

/**
 * Crash reporting settings: whether reporting is turned off.
 */
public class CrashlyticsCore extends Kit {
    final boolean disabled;

    CrashlyticsCore(boolean disabled) {
        this.disabled = disabled;
    }

    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(disabled);
        }
    }
}
