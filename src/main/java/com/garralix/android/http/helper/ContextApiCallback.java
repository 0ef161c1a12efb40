/*
 * Base callback that, when built with a context and showErrors, shows each failure message as a
 * toast; success and start do nothing.
 */
package com.garralix.android.http.helper;

import android.content.Context;

import com.garralix.android.util.ToastUtils;

import java.lang.ref.WeakReference;

public abstract class ContextApiCallback implements ApiCallback {
    /**
     * Weak so the callback does not keep the context alive; once the context is collected, the
     * toast is skipped.
     */
    private WeakReference<Context> contextRef;
    private boolean showErrors;

    public ContextApiCallback() {
    }

    /**
     * A null context leaves showErrors false, so no toast is ever shown.
     */
    public ContextApiCallback(Context context, boolean showErrors) {
        if (context != null) {
            this.showErrors = showErrors;
            contextRef = new WeakReference<>(context);
        }
    }

    @Override
    public void onSuccess(ApiResponse response) {
    }

    @Override
    public void onError(ApiResponse response) {
        if (showErrors && contextRef != null) {
            Context context = contextRef.get();
            if (context != null) {
                ToastUtils.showToast(context, response.getFailure().message);
            }
        }
    }

    @Override
    public void onStart(ApiRequest request) {
    }
}
