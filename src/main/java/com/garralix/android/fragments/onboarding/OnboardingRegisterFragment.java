/*
 * Builds the last signup form, either for a plain email signup or for one backed by a
 * social-account session, and posts it to the signup endpoint. newInstance stores the provider and
 * email in the arguments. onCreate reads them and, when a provider is present, takes the pending
 * session from IntentCache. onCreateView prefills the form from that session and suggests a
 * username from the email, and onActivityCreated auto-submits whenever a session exists. submit
 * validates the fields and posts them; on success it saves the session, logs analytics and
 * Facebook app events, broadcasts authentication and shows a toast.
 */
package com.garralix.android.fragments.onboarding;

import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.OnboardingSignupActivity;
import com.garralix.android.common.StringResources;
import com.garralix.android.fragments.BaseFragment;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiRequest;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.http.helper.ApiCallback;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.IntentCache;
import com.garralix.android.util.KeyboardUtils;
import com.garralix.android.util.LoadingOverlay;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.StringUtils;
import com.garralix.android.views.components.CustomImageView;
import com.facebook.appevents.AppEventsLogger;

import java.util.TimeZone;

import org.json.JSONObject;

public class OnboardingRegisterFragment extends BaseFragment {

	// UI references
	private TextInputEditText nameField;
	private TextInputEditText passwordField;
	private TextInputEditText usernameField;
	private TextInputEditText emailField;
	/**
	 * Found by the same id as passwordLayout, so both fields refer to one view: one is used for
	 * visibility, the other for errors.
	 */
	private TextInputLayout nameLayout;
	private TextInputLayout passwordInputLayout;
	private TextInputLayout usernameLayout;
	private TextInputLayout passwordLayout;
	private TextInputLayout emailLayout;
	private View submitButton;
	private LoadingOverlay progressDialog;
	// Field validation warnings.
	private String nameError;
	private String emailError;
	private String passwordError;
	private String usernameError;
	/**
	 * Either the social session's provider or "email"; it is sent to analytics and to the Facebook
	 * registration event.
	 */
	private String provider;
	/**
	 * Starts from the arguments and is replaced by the social session's email in onCreateView;
	 * when it is empty, submit reads the visible email field instead.
	 */
	private String email;
	/**
	 * Non-null only when a provider argument was given and IntentCache returned a session; a
	 * non-null value switches the form to social mode and triggers the auto-submit.
	 */
	private IntentCache.SessionInfo socialAccount;
	private CustomImageView avatarView;
	/**
	 * Stays null unless the social session supplies a gender; it is sent to the API and to
	 * analytics as it is.
	 */
	private String gender;

	public static OnboardingRegisterFragment newInstance(String provider, String email) {
		OnboardingRegisterFragment fragment = new OnboardingRegisterFragment();

		Bundle args = new Bundle();
		// With no provider the key is left out, so onCreate skips the session lookup and treats
		// this as an email signup.
		if (!TextUtils.isEmpty(provider))
			args.putString("com.garralix.android.activities.RegisterActivity.PROVIDER", provider);
		args.putString("email", email);

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null) {
			Bundle args = getArguments();

			// This key must match the one written in newInstance.
			String socialAuthProvider = args.getString("com.garralix.android.activities.RegisterActivity.PROVIDER", null);

			if (!TextUtils.isEmpty(socialAuthProvider)) {
				socialAccount = IntentCache.getSession();
			}

			// The provider argument only decides whether the session is read; the stored provider
			// comes from the session and falls back to "email" if the session's provider is empty.
			if (socialAccount != null && !TextUtils.isEmpty(socialAccount.provider))
				provider = socialAccount.provider;
			else
				provider = "email";

			email = args.getString("email", null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		KeyboardUtils.hideKeyboardFor(getActivity());
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_onboarding_register, container, false);

		progressDialog = new LoadingOverlay(getContext());

		avatarView = (CustomImageView) view.findViewById(R.id.image_view);
		nameField = (TextInputEditText) view.findViewById(R.id.tf_name);
		usernameField = (TextInputEditText) view.findViewById(R.id.tf_username);
		passwordField = (TextInputEditText) view.findViewById(R.id.tf_password);
		passwordInputLayout = (TextInputLayout) view.findViewById(R.id.tf_password_input_layout);
		emailField = (TextInputEditText) view.findViewById(R.id.tf_email);
		nameLayout = (TextInputLayout) view.findViewById(R.id.tf_name_input_layout);
		nameLayout.setErrorEnabled(true);
		usernameLayout = (TextInputLayout) view.findViewById(R.id.tf_username_input_layout);
		usernameLayout.setErrorEnabled(true);
		passwordLayout = (TextInputLayout) view.findViewById(R.id.tf_password_input_layout);
		passwordLayout.setErrorEnabled(true);
		emailLayout = (TextInputLayout) view.findViewById(R.id.tf_email_input_layout);
		emailLayout.setErrorEnabled(true);

		try {
			nameField.getBackground().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
			usernameField.getBackground().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
			passwordField.getBackground().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
			emailField.getBackground().mutate().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
		} catch (Exception e) {
			CrashReporter.logException(e);
		}


		if (socialAccount != null) {
			View focusView = null;
			// The session's email replaces the argument's email, even when it is empty.
			email = socialAccount.email;

			if (!TextUtils.isEmpty(socialAccount.name))
				nameField.setText(socialAccount.name);
			else
				focusView = nameField;


			if (!TextUtils.isEmpty(socialAccount.gender))
				gender = socialAccount.gender;

			// The email input is shown only when the social session has no email, because submit
			// then needs the typed value.
			if (TextUtils.isEmpty(email))
				emailLayout.setVisibility(View.VISIBLE);

			if (focusView == null)
				focusView = passwordField;

			if (focusView != null) {
				final View finalFocusView = focusView;
				focusView.post(new Runnable() {
					@Override
					public void run() {
						finalFocusView.requestFocus();
					}
				});
			}

			// Without a session password, a random 6-character alphanumeric one is set and the
			// password input is hidden, so the user never types one; otherwise the session
			// password is shown and can be edited.
			if (socialAccount == null || TextUtils.isEmpty(socialAccount.password)) {
				// Create random password
				String randomPassword = StringUtils.randomAlphanumeric(6);
				passwordField.setText(randomPassword);
				passwordInputLayout.setVisibility(View.GONE);
			} else {
				passwordField.setText(socialAccount.password);
				passwordInputLayout.setVisibility(View.VISIBLE);
			}

			// Asks for a picture at the avatar view's layout size; the avatar is shown only when a
			// URI comes back.
			Uri pictureUri = socialAccount.getPictureUri(avatarView.getLayoutParams().width, avatarView.getLayoutParams().height);
			if (pictureUri != null) {
				avatarView.setVisibility(View.VISIBLE);
				avatarView.loadUri(pictureUri).setCircular().loadWithoutCallback();
			}

			// In social mode the keyboard action on the username field submits; in email mode the
			// password field's action does.
			usernameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
					submit();
					return false;
				}
			});
		} else {
			passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
					submit();
					return false;
				}
			});
		}

		// Suggests a username from the text before the first "@"; with no "@", split returns the
		// whole email as its first element.
		if (!TextUtils.isEmpty(email)) {
			String emailArray[] = email.split("@");
			String newName = emailArray[0];

			usernameField.setText(newName);
		}

		nameError = getResources().getString(R.string.validation_error_name);
		usernameError = getResources().getString(R.string.validation_error_username);
		passwordError = getResources().getString(R.string.validation_error_password);
		emailError = getResources().getString(R.string.validation_error_email);

		submitButton = view.findViewById(R.id.btn_submit);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				submit();
			}
		});

		// The second button runs the same submit path.
		View submitButton2 = view.findViewById(R.id.btn_submit2);
		submitButton2.setOnClickListener(new View.OnClickListener() {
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
			setupToolbarWithTitle(toolbar, "", true);
		}

		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs after onCreateView, so the fields are already filled; if validation fails, for
		// example on an empty name, the errors and focus are shown instead of a request.
		if (socialAccount != null) {
			submitButton.callOnClick();
		}
	}

	public void submit() {
		String name = nameField.getText().toString();
		String password = passwordField.getText().toString();
		String username = usernameField.getText().toString();
		// Shadows the field so a value typed into the email input is used without being stored
		// back.
		String email = this.email;
		if (TextUtils.isEmpty(email))
			email = emailField.getText().toString();

		// Every failing field gets its error, but focus follows a fixed rule: an empty name always
		// takes focus, while email and password take it only if nothing earlier did. For example,
		// an empty username and an empty name give focus to the name field.
		boolean cancel = false;
		TextInputEditText focusView = null;

		// Check for a valid username.
		if (TextUtils.isEmpty(username)) {
			usernameLayout.setError(usernameError);
			focusView = usernameField;
			cancel = true;
		} else if (!StringUtils.isSimpleToken(username)) {
			usernameLayout.setError(usernameError);
			DialogHelper.showResourceMessage(getActivity(), R.string.username_non_alphanumeric_error);
			focusView = usernameField;
			cancel = true;
		}

		// Check for a valid email address.
		if (TextUtils.isEmpty(email)) {
			emailLayout.setError(emailError);
			if (focusView == null)
				focusView = emailField;
			cancel = true;
		}

		// Check for a valid name.
		if (TextUtils.isEmpty(name)) {
			nameLayout.setError(nameError);
			focusView = nameField;
			cancel = true;
		}

		// Check for a valid password.
		if (TextUtils.isEmpty(password)) {
			passwordLayout.setError(passwordError);
			if (focusView == null)
				focusView = passwordField;
			cancel = true;
		}

		if (cancel) {
			if (focusView != null) {
				focusView.requestFocus();
				KeyboardUtils.showKeyboard(getContext(), focusView);
			}
		} else {
			// Sends the device's default time-zone ID with the signup.
			String currentTimezone = TimeZone.getDefault().getID();
			progressDialog.show();

			long startTime;
			// A social signup measures latency from socialAccount.loginTime, so it covers the
			// whole social flow and not only this request.
			if (socialAccount != null)
				startTime = socialAccount.loginTime;
			else
				startTime = System.currentTimeMillis();

			// Final copies so the anonymous callback can capture them.
			final String emailFinal = email;
			final long startTimeFinal = startTime;
			// Name and username are trimmed, the email is lowercased and trimmed, and the password
			// is sent unchanged; each provider token is filled only for its matching provider,
			// otherwise sent as an empty string.
			ApiHelper.post("/api/user/signup-android.json",
				"name", name.trim(),
				"username", username.trim(),
				"email", email.toLowerCase().trim(),
				"password", password,
				"timezone", currentTimezone,
				"gender", gender,
				"facebookAccessToken", socialAccount != null && socialAccount.isFacebook() ? socialAccount.token : "",
				"facebookExpiresIn", socialAccount != null && socialAccount.isFacebook() ? socialAccount.tokenExpiry : "",
				"googleIdToken", socialAccount != null && socialAccount.isGoogle() ? socialAccount.idToken : "").enqueue(new ApiCallback() {

				@Override
				public void onError(ApiResponse response) {
					// When the fragment is no longer attached, no error dialog is shown.
					if (getActivity() == null) return;

					if (response.getFailure() != null) {
						DialogHelper.showResponseError(getActivity(), response.getFailure());
					}
				}

				@Override
				public void onSuccess(ApiResponse response) {
					JSONObject result = response.getResult();
					JSONObject user = result.optJSONObject("user");
					JSONObject authToken = result.optJSONObject("authToken");

					SessionManager.getInstance().saveSession(user, authToken);

					AnalyticsHelper.logEventAsync("Signup",
						"Gender", gender,
						"Signup Method", provider,
						"User ID", user.optString("id"),
						"Name", name,
						"Username", username,
						"Email", emailFinal,
						"Api Latency", AnalyticsHelper.getTimeBucket(System.currentTimeMillis() - startTimeFinal),
						"Auth Provider", provider,
						"Facebook ID", provider.equals("facebook") ? socialAccount.userId : ""
					);

					Bundle parameters = new Bundle(1);
					parameters.putString("fb_registration_method", provider);
					AppEventsLogger.newLogger(getActivity())
						.logEvent("fb_mobile_complete_registration", parameters);

					BroadcastManagerHelper.triggerUserAuthenticated(CraftApplication.getInstance(), user.toString(), authToken.toString());

					// The avatar is updated only for social sessions that have a picture URL.
					if (socialAccount != null && !TextUtils.isEmpty(socialAccount.pictureUrl)) {
						CraftApplication.getInstance().updateAvatar(socialAccount, user, authToken);
					}

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Uses the application context, so the toast does not depend on the
							// fragment still being attached.
							Toast.makeText(CraftApplication.getInstance(), StringResources.getString(R.string.signup_completed), Toast
								.LENGTH_LONG).show();
						}
					});
				}

				@Override
				public void onStart(ApiRequest request) {
					progressDialog.dismiss();
				}
			});
		}
	}

	@Override
	public String getTrackingName() {
		return "Signup Confirmation";
	}

	@Override
	public Object[] getTrackingArgs() {
		// provider and email are null if onCreate found no arguments.
		return new Object[]{
			"Signup Method", provider,
			"Email", email
		};
	}
}
