/*
 * Collects the password for an email the host already knows and signs the user in with it. The
 * host passes that email in through setEmail before the user submits. The keyboard action and the
 * button both lead to submit, and onStart focuses the field and opens the keyboard once the view
 * is ready. While LoginHelper.login runs, submit keeps the button disabled; on success it
 * broadcasts the authenticated user, and on failure it shows the error and lets the user try
 * again.
 */
package com.garralix.android.fragments.onboarding;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.activities.OnboardingSignupActivity;
import com.garralix.android.fragments.BaseFragment;
import com.garralix.android.http.helper.ApiFailure;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.KeyboardUtils;
import com.garralix.android.util.LoginHelper;

import org.json.JSONObject;

public class OnboardingPasswordFragment extends BaseFragment {

    private TextInputEditText passwordField;
    /**
     * Set only through setEmail, not kept in the fragment arguments, so it holds whatever the host
     * last passed in.
     */
    private String email;
    private Button submitButton;
    private TextView titleView;

    public static OnboardingPasswordFragment newInstance() {
        return new OnboardingPasswordFragment();
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * The null check lets the host call this before onCreateView has created the field.
     */
    public void clearPassword() {
        if (passwordField != null)
            passwordField.setText("");
    }

    @Override
    public void onStart() {
        super.onStart();

        // Posted so the focus and keyboard requests run after the current layout pass, when the
        // field can take input.
        passwordField.post(new Runnable() {
            @Override
            public void run() {
                passwordField.requestFocus();
                KeyboardUtils.showKeyboard(getActivity(), passwordField);
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_password, container, false);

        titleView = (TextView) view.findViewById(R.id.text_view_title);

        passwordField = (TextInputEditText) view.findViewById(R.id.text_input_edit_text);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // The button's enabled state doubles as the in-flight guard, so the keyboard
                // action does nothing while a login is pending; returning false leaves the default
                // editor handling in place.
                if (submitButton.isEnabled())
                    submit();
                return false;
            }
        });

        // Tints the field background white; a failure here is only reported, so view creation
        // still completes.
        try {
            passwordField.getBackground().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
        submitButton = (Button) view.findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        View inner = view.findViewById(R.id.main_content);
        if (getActivity() instanceof OnboardingSignupActivity) {
            ((OnboardingSignupActivity) getActivity()).setupContentInnerLayout(inner);
        }

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        if (toolbar != null) {
            // Zero elevation so the toolbar casts no shadow over the content.
            ViewCompat.setElevation(toolbar, 0);
            setupToolbarWithTitle(toolbar, "", true);
        }

        return view;
    }

    private void submit() {
        String password = passwordField.getText().toString();

        // An empty password is ignored without any error message, and the button stays enabled.
        if (!TextUtils.isEmpty(password)) {
            submitButton.setEnabled(false);
            submitButton.setText(R.string.loading);

            LoginHelper.login(email, password, new LoginHelper.LoginCallback() {
                @Override
                public void onLoginSuccess(JSONObject user, JSONObject authToken) {
                    // The button is not re-enabled on success; it keeps its loading state after
                    // the broadcast.
                    KeyboardUtils.hideKeyboardFor(getActivity());
                    BroadcastManagerHelper.triggerUserAuthenticated(getAppContext(), user.toString(), authToken.toString());
                }

                @Override
                public void onLoginError(ApiFailure errorResponse) {
                    DialogHelper.showResponseError(getContext(), errorResponse);
                    // Restores the button and its label so the user can retry with another
                    // password.
                    submitButton.setEnabled(true);
                    submitButton.setText(R.string.complete);
                }
            });
        }
    }
}
