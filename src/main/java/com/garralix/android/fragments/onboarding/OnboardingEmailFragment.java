/*
 * Collects an email address during signup, checks its format locally and asks the server whether
 * it is already registered. The answer goes to an EmailCheckListener as the address plus a
 * boolean. Both the keyboard's editor action and the submit button run submitEmail. submitEmail
 * shows a loading overlay only while a request is in flight and dismisses it on success and on
 * error. An address that fails the local check never reaches the network; the error appears on the
 * input layout instead. onStart focuses the field and opens the keyboard, and back and up presses
 * close it first.
 */
package com.garralix.android.fragments.onboarding;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.activities.OnboardingSignupActivity;
import com.garralix.android.http.helper.ContextApiCallback;
import com.garralix.android.http.helper.ApiRequest;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.common.StringResources;
import com.garralix.android.fragments.BaseFragment;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.KeyboardUtils;
import com.garralix.android.util.LoadingOverlay;
import com.garralix.android.util.StringUtils;
import com.garralix.android.util.ToastUtils;

import org.json.JSONObject;

public class OnboardingEmailFragment extends BaseFragment {

    private TextInputEditText emailInput;

    private TextInputLayout inputLayout;

    private TextView titleView;

    private Button submitButton;

    /**
     * Created in onCreateView. It is shown just before the email-check request and dismissed in
     * both callbacks.
     */
    LoadingOverlay progressDialog;

    /**
     * May be null. In that case a successful check only dismisses the overlay and the result is
     * dropped.
     */
    private EmailCheckListener listener;

    public interface EmailCheckListener {
        public void onResult(String email, boolean exists);
    }

    /**
     * Returns a fresh fragment with no arguments. The listener must be attached afterwards through
     * setListener.
     */
    public static OnboardingEmailFragment initJoinPoints() {
        return new OnboardingEmailFragment();
    }

    /**
     * Does nothing until onCreateView has set emailInput.
     */
    public void clearInput() {
        if (emailInput != null) {
            emailInput.setText("");
        }
    }

    public void setListener(EmailCheckListener listener) {
        this.listener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Posted, so focus and the keyboard request run after the current frame. emailInput is
        // already set because onCreateView runs before onStart.
        emailInput.post(new Runnable() {
            @Override
            public void run() {
                emailInput.requestFocus();
                KeyboardUtils.showKeyboard(getActivity(), emailInput);
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_email, container, false);
        progressDialog = new LoadingOverlay(getContext());
        titleView = (TextView) view.findViewById(R.id.text_view_title);
        inputLayout = (TextInputLayout) view.findViewById(R.id.text_input_layout);
        // Enabling errors up front reserves the error area, so a later setError does not change
        // the layout height.
        inputLayout.setErrorEnabled(true);
        emailInput = (TextInputEditText) view.findViewById(R.id.text_input_edit_text);
        emailInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                submitEmail();
                return false;
            }
        });
        try {
            // mutate gives this field its own background drawable, so the white tint does not
            // spread to other views sharing it. A failure, such as a null background, is only
            // logged.
            emailInput.getBackground().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        } catch (Exception ex) {
            CrashReporter.logException(ex);
        }

        final View mainContent = view.findViewById(R.id.main_content);

        // Only the signup activity adjusts the inner content layout. Under any other host it stays
        // as inflated.
        if (getActivity() instanceof OnboardingSignupActivity) {
            ((OnboardingSignupActivity) getActivity()).setupContentInnerLayout(mainContent);
        }

        submitButton = (Button) view.findViewById(R.id.btn_submit);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitEmail();
            }
        });

        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        if (toolbar != null) {
            // Removes the toolbar shadow.
            ViewCompat.setElevation(toolbar, 0.0F);
            setupToolbarWithTitle(toolbar, "", true);
        }

        return view;
    }

    private void submitEmail() {
        // Captured as final, so the listener gets the address that was actually checked even if
        // the field is edited while the request runs.
        final String email = emailInput.getText().toString();
        if (StringUtils.isValidEmail(email)) {
            progressDialog.show();
            // Unauthenticated GET that sends the address under the usernameOrEmail key.
            ApiHelper.getUnsecured("/api/user/email-check.json", new Object[]{"usernameOrEmail", email}).enqueue(new ContextApiCallback() {
                @Override
                public void onError(ApiResponse response) {
                    progressDialog.dismiss();
                    // Shows the failure message from the response as a toast. The listener is not
                    // called.
                    ToastUtils.showToast(getContext(), response.getFailure().message);
                }

                @Override
                public void onSuccess(ApiResponse response) {
                    progressDialog.dismiss();
                    if (listener != null) {
                        JSONObject res = response.getJson();
                        // A response without a result field reads as false, so the listener is
                        // told the address does not exist.
                        listener.onResult(email, res.optBoolean("result", false));
                    }
                }
            });
        } else {
            // The local format check failed: no request is sent, the overlay never shows, and the
            // listener is not called.
            inputLayout.setError(StringResources.getString(R.string.validation_error_email, new Object[0]));
        }
    }

    @Override
    public boolean handleBackPress() {
        // The keyboard is closed before the base class decides whether the back press is consumed.
        KeyboardUtils.hideKeyboardFor(getActivity());
        return super.handleBackPress();
    }

    @Override
    public boolean handleUpPress() {
        KeyboardUtils.hideKeyboardFor(getActivity());
        // Returns false so the up press is left to the host after the keyboard is closed.
        return false;
    }

}
