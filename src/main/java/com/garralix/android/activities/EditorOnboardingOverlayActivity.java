/*
 * Shows the editor overlay at once when created, with no animation listener, and turns the back
 * button into finishing with the "close" action.
 */
package com.garralix.android.activities;

import android.animation.Animator;
import android.os.Bundle;
import android.view.View;

public class EditorOnboardingOverlayActivity extends EditorOverlayActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // showOverlay finds and wires overlayView on its first call
        showOverlay((Animator.AnimatorListener) null);
        overlayView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        finishWithAction("close");
    }
}
