/*
 * Search text field, built on EditTextLogo, that tells a listener when the back key reaches it
 * before the input method does.
 */
package com.garralix.android.views.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class SearchEditTextBody extends EditTextLogo {
    KeyboardDismissedListener dismissedListener;

    public SearchEditTextBody(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SearchEditTextBody(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchEditTextBody(Context context) {
        super(context);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The key action is not checked, so the listener runs for both the down and the up event
        // of one back press.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (dismissedListener != null) {
                // back while the keyboard is shown dismisses it
                dismissedListener.onKeyboardDismissed();
            }
        }
        // The event still goes to the parent class, so the default back handling is unchanged.
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnSearchEditTextBodyKeyboardDismissedListener(KeyboardDismissedListener listener) {
        dismissedListener = listener;
    }

    public interface KeyboardDismissedListener {
        void onKeyboardDismissed();
    }
}
