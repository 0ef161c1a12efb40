/*
 * Runs the sign-up screen: it collects name, email, username and password, optionally pre-filled
 * from a social sign-in session, and posts them to the signup endpoint. newInstance stores a
 * provider argument, and onCreate uses it only as a signal to load the cached social session.
 * onCreateView then pre-fills the fields and wires the create-account button to
 * submitRegistration. That method validates the form and sends the request; its callback saves the
 * session and, if the host activity implements RegistrationListener, notifies it and logs
 * analytics. The listener is held between onAttach and onDetach.
 */
package com.garralix.android.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.StringResources;
import com.garralix.android.http.helper.ApiCallback;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiRequest;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.DeviceUtils2;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.IntentCache;
import com.garralix.android.util.LoadingOverlay;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.StringUtils;
import com.garralix.android.views.components.CustomImageView;
import com.facebook.appevents.AppEventsLogger;

import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * A null socialProfile means a plain email sign-up; a non-null one changes pre-fill, password
 * handling and the extra request fields.
 */
public class RegisterFragment extends BaseFragment {
  private LoadingOverlay progressIndicator;
  private EditText nameField;
  private AutoCompleteTextView emailField;
  private EditText usernameField;
  private EditText passwordField;
  private EditText passwordConfirmField;
  private CustomImageView avatarView;

  private String nameError;
  private String emailError;
  private String usernameError;
  private String genderError;
  private String passwordError;
  private String passwordMatchError;
  private String gender;

  private RegistrationListener listener;

  /**
   * Set in onCreate only when a non-empty provider argument was passed; it is read again in the
   * success callback to choose the reported sign-up method.
   */
  private IntentCache.SessionInfo socialProfile;

  /**
   * When this set is non-empty, focusing the email field opens its suggestion dropdown.
   */
  private Set<String> suggestedEmails;

  private String[] genders = new String[] { "female", "male" };
  private boolean isSubmitting = false;

  /**
   * A null or empty provider is left out of the arguments, so onCreate later treats the screen as
   * an email sign-up.
   */
  public static RegisterFragment newInstance(String authProvider) {
    RegisterFragment fragment = new RegisterFragment();

    Bundle args = new Bundle();
    if (!TextUtils.isEmpty(authProvider)) {
      args.putString("com.garralix.android.activities.RegisterActivity.PROVIDER", authProvider);
    }

    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getArguments() != null) {
      String social = getArguments().getString("com.garralix.android.activities.RegisterActivity.PROVIDER", null);
      if (!TextUtils.isEmpty(social)) {
        // The provider string only decides whether to load the session; the profile data itself
        // comes from IntentCache.
        socialProfile = IntentCache.getSession();
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_register, container, false);
    progressIndicator = new LoadingOverlay(getContext());

    avatarView = (CustomImageView) view.findViewById(R.id.image_view);
    nameField = (EditText) view.findViewById(R.id.tf_name);
    emailField = (AutoCompleteTextView) view.findViewById(R.id.tf_email);
    usernameField = (EditText) view.findViewById(R.id.tf_username);
    passwordField = (EditText) view.findViewById(R.id.tf_password);
    passwordConfirmField = (EditText) view.findViewById(R.id.tf_password_confirm);

    if (socialProfile != null) {
      String socialEmail = socialProfile.email;
      // Focus starts on the name field and moves to the first field the profile left empty. For
      // example, with a name present but no email, the email field gets focus; with both present,
      // focus falls back to the password field.
      View toFocus = nameField;

      if (!TextUtils.isEmpty(socialProfile.name)) {
        nameField.setText(socialProfile.name);

        toFocus = null;
      }

      if (!TextUtils.isEmpty(socialProfile.email)) {
        emailField.setText(socialProfile.email);
        // Removing the key listener makes the provider's email read-only, so the address sent
        // stays the one the provider supplied.
        emailField.setKeyListener(null);
      } else {
        if (toFocus == null) {
          toFocus = emailField;
        }
      }
      if (!TextUtils.isEmpty(socialProfile.gender)) {
        gender = socialProfile.gender;
      }

      if (!TextUtils.isEmpty(socialEmail)) {
        // The suggested username is the part of the email before the first "@", so a value like
        // name@host gives "name".
        String username = socialEmail.split("@")[0];
        usernameField.setText(username);
      } else {
        if (toFocus == null) {
          toFocus = usernameField;
        }
      }

      if (toFocus == null) {
        toFocus = passwordField;
      }

      if (toFocus != null) {
        final View focus = toFocus;

        // Posting defers requestFocus until the view hierarchy has been attached and laid out.
        toFocus.post(new Runnable() {
          @Override
          public void run() {
            focus.requestFocus();
          }
        });
      }

      // Social sign-ups get a generated password and the password fields are hidden
      String password = StringUtils.randomAlphanumeric(6);

      // Both fields get the same generated value, so the empty-password check and the match check
      // in submitRegistration pass even though the user never sees these fields.
      passwordField.setText(password);
      passwordField.setVisibility(View.GONE);

      passwordConfirmField.setText(password);
      passwordConfirmField.setVisibility(View.GONE);

      // The picture is requested at the view's layout width and height.
      Uri avatarUrl = socialProfile.getPictureUri(avatarView.getLayoutParams().width,
          avatarView.getLayoutParams().height);

      // The view is only loaded and made visible for a non-null URL.
      if (avatarUrl != null) {
        avatarView.loadUri(avatarUrl).withCircleCrop().loadWithoutCallback();
        avatarView.setVisibility(View.VISIBLE);
      }
    }

    // Error texts are resolved once per view creation and reused by each validation pass.
    nameError = getResources().getString(R.string.validation_error_name);
    emailError = getResources().getString(R.string.validation_error_email);
    usernameError = getResources().getString(R.string.validation_error_username);
    genderError = getResources().getString(R.string.validation_error_gender);
    passwordError = getResources().getString(R.string.validation_error_password);
    passwordMatchError = getResources().getString(R.string.validation_error_password_match);

    view.findViewById(R.id.btn_create_account).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        submitRegistration();
      }
    });

    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The getActivity check keeps a focus change that arrives after detach from acting.
    emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (getActivity() != null) {
          if (hasFocus) {
            if (suggestedEmails != null && suggestedEmails.size() > 0) {
              emailField.showDropDown();
            }
          }
        }
      }
    });
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    // A host that does not implement RegistrationListener leaves listener null; sign-up still
    // saves the session, but the callback, analytics and toast are skipped.
    if (context instanceof RegistrationListener) {
      listener = (RegistrationListener) context;
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();

    listener = null;
  }

  /**
   * Every required-field check runs, so all empty fields are flagged in one pass. The password
   * match is checked only once those checks pass, and only a matching form is sent.
   */
  public void submitRegistration() {
    final String name = nameField.getText().toString();
    final String email = emailField.getText().toString();
    String password = passwordField.getText().toString();
    String passwordConfirm = passwordConfirmField.getText().toString();
    final String username = usernameField.getText().toString();
    String selectedGender = gender;

    boolean isFormValid = true;

    if (TextUtils.isEmpty(name)) {
      nameField.setError(nameError);

      isFormValid = false;
    }

    if (TextUtils.isEmpty(email)) {
      emailField.setError(emailError);
      isFormValid = false;
    }

    if (TextUtils.isEmpty(password)) {
      passwordField.setError(passwordError);
      isFormValid = false;
    }

    if (TextUtils.isEmpty(username)) {
      usernameField.setError(usernameError);
      isFormValid = false;
    } else if (!StringUtils.isSimpleToken(username)) {
      usernameField.setError(usernameError);
      DialogHelper.showResourceMessage(getActivity(), R.string.username_non_alphanumeric_error);
      isFormValid = false;
    }

    if (isFormValid) {
      if (!password.equals(passwordConfirm)) {
        passwordConfirmField.setError(passwordMatchError);
        passwordConfirmField.post(new Runnable() {
          @Override
          public void run() {
            passwordConfirmField.requestFocus();
          }
        });
      } else {
        // The device's time zone ID, such as "Europe/Paris", is sent so the account gets the local
        // zone.
        String currentTimeZone = TimeZone.getDefault().getID();

        progressIndicator.show();

        // Start time for the latency bucket that is computed in onSuccess.
        final long apiDuration = System.currentTimeMillis();

        // Arguments alternate key and value. Name, username and email are trimmed but the password
        // is sent as typed. Facebook fields are filled only for a Facebook profile and the Google
        // token only for a Google one; the rest are sent as empty strings.
        ApiHelper
            .post("/api/user/signup-android.json",
                "name",
                name.trim(),
                "username",
                username.trim(),
                "email",
                email.trim(),
                "password",
                password,
                "timezone",
                currentTimeZone,
                "gender",
                gender,
                "avatarDownloadUrl",
                socialProfile != null ? socialProfile.pictureUrl : "",
                "facebookAccessToken",
                socialProfile != null && socialProfile.isFacebook() ? socialProfile.token : "",
                "facebookExpiresIn",
                socialProfile != null && socialProfile.isFacebook() ? socialProfile.tokenExpiry : "",
                "googleIdToken",
                socialProfile != null && socialProfile.isGoogle() ? socialProfile.idToken : "").enqueue(
                new ApiCallback() {

                  @Override
                  public void onSuccess(ApiResponse response) {
                    JSONObject json = response.getJson();

                    JSONObject user = json.optJSONObject("user");
                    JSONObject authToken = json.optJSONObject("authToken");

                    // The session is stored before the listener runs, so the host sees a logged-in
                    // state when onRegistered is called.
                    SessionManager.getInstance().saveSession(user, authToken);

                    // The provider is reported whenever a social profile is present. Otherwise
                    // the method is "email".
                    String registrationMethod =
                        socialProfile != null
                                ? socialProfile.provider
                                : "email";

                    // Analytics events and the success toast are sent only when a listener is
                    // attached.
                    if (listener != null) {
                      listener.onRegistered(user, authToken);

                      // Elapsed time since the request began is reduced to a bucket. "Facebook ID"
                      // reads socialProfile.userId only when the method is "facebook", which can
                      // only come from a non-null socialProfile.
                      AnalyticsHelper.logEventAsync(
                          "Signup",
                          new Object[] {
                          "Gender", gender, "Signup Method", registrationMethod, "User ID",
                          user.optString("id"), "Name", name, "Username", username, "Email", email,
                          "Api Latency",
                          AnalyticsHelper.getTimeBucket(System.currentTimeMillis()
                              - apiDuration), "Auth Provider", registrationMethod, "Facebook ID",
                          registrationMethod.equals("facebook") ? socialProfile.userId : "",
                          "Has Facebook App", DeviceUtils2.hasFacebookApp(getContext())
                          });

                      Bundle fbAnalytics = new Bundle(1);
                      fbAnalytics.putString("fb_registration_method", registrationMethod);
                      AppEventsLogger.newLogger(getActivity()).logEvent("fb_mobile_complete_registration",
                          fbAnalytics);

                      // The toast uses the application context, so showing it does not depend on
                      // the fragment's activity still being present.
                      runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                          Toast
                              .makeText(
                                  CraftApplication.getInstance(),
                                  StringResources.getString(R.string.signup_completed),
                                  Toast.LENGTH_LONG).show();
                        }
                      });
                    }
                  }

                  @Override
                  public void onError(ApiResponse errorRes) {
                    // A dialog is shown only when the failure carries a message; otherwise the
                    // error produces no visible feedback here.
                    if (errorRes.getFailure().message != null) {
                      DialogHelper.showResponseError(getActivity(), errorRes.getFailure());
                    }
                  }

                  @Override
                  public void onStart(ApiRequest request) {
                    progressIndicator.dismiss();
                  }
                });
      }
    }
  }

  /**
   * Implemented by the hosting activity to receive the new user and auth token JSON after a
   * successful sign-up.
   */
  public interface RegistrationListener {
    void onRegistered(JSONObject user, JSONObject authToken);
  }

}
