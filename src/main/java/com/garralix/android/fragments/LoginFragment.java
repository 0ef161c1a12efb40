/*
 * Lets a log-in start from the button, from the password field's editor action or from the host
 * calling performLogin. Each of these goes through the same guard, so only one request runs at a
 * time. Both outcomes clear the guard and hide the overlay, and then either tell the attached
 * listener or show the error in a dialog.
 */
package com.garralix.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.http.helper.ApiFailure;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.KeyboardUtils;
import com.garralix.android.util.LoadingOverlay;
import com.garralix.android.util.LoginHelper;

import org.json.JSONObject;

/**
 * E-mail log-in form. The host (LoginActivity) triggers performLogin from its toolbar button, and
 * is told through LoginListener once LoginHelper has saved the session.
 */
public class LoginFragment extends BaseFragment {

    private EditText emailField;
    private EditText passwordField;
    private LoadingOverlay progressIndicator;
    private LoginListener listener;
    /**
     * Set when a request starts and cleared in both callbacks; it is what blocks double submits.
     */
    private boolean isSubmitting = false;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        // Built with the view, so each new view gets its own overlay.
        progressIndicator = new LoadingOverlay(getContext());

        emailField = (EditText) view.findViewById(R.id.tf_email);
        passwordField = (EditText) view.findViewById(R.id.tf_password);
        // Any editor action on the password field submits, and returning true consumes it.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                performLogin();
                return true;
            }
        });

        view.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performLogin();
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is set only when the host activity implements LoginListener; otherwise a
        // successful log-in tells no one.
        if (context instanceof LoginListener) {
            listener = (LoginListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a log-in finishing after the fragment has left does not reach the old
        // activity.
        listener = null;
    }

    /**
     * Checks both fields, marking every empty one, then logs in. A second call while a log-in is
     * pending does nothing.
     */
    public void performLogin() {
        // emailField is null until the view is built, so a call from the host before that does
        // nothing.
        if (isSubmitting || emailField == null) {
            return;
        }
        // The e-mail is trimmed, but the password is used exactly as typed.
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();

        boolean isFormValid = true;
        // Both fields are checked before returning, so a form with both fields empty shows both
        // errors at once.
        if (TextUtils.isEmpty(email)) {
            emailField.setError(getString(R.string.validation_error_email));
            isFormValid = false;
        }
        if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(R.string.validation_error_password));
            isFormValid = false;
        }
        if (!isFormValid) {
            return;
        }

        // Set before the request goes out, so taps during the request are ignored.
        isSubmitting = true;
        progressIndicator.show();
        LoginHelper.login(email, password, new LoginHelper.LoginCallback() {
            @Override
            public void onLoginSuccess(JSONObject user, JSONObject authToken) {
                isSubmitting = false;
                progressIndicator.dismiss();
                KeyboardUtils.hideKeyboardFor(getActivity());
                if (listener != null) {
                    listener.onLoginSuccess(user, authToken);
                }
            }

            @Override
            public void onLoginError(ApiFailure failure) {
                // Cleared on failure too, so the user can correct the fields and submit again.
                isSubmitting = false;
                progressIndicator.dismiss();
                DialogHelper.showResponseError(getContext(), failure);
            }
        });
    }

    @Override
    public String getTrackingName() {
        return "Login View";
    }

    public interface LoginListener {
        /**
         * Gets the user and the auth token that LoginHelper passes to onLoginSuccess.
         */
        void onLoginSuccess(JSONObject me, JSONObject loginResponse);
    }
}
