/*
 * Shows the welcome screen: a pager of onboarding slides whose last page is a signup fragment, a
 * muted background video, and Facebook, Google and email buttons. Facebook sign-in sends its
 * result back through onActivityResult to the callback registered in onActivityCreated. Google
 * sign-in starts an activity with request code 1013, and its result goes through signInWithGoogle,
 * Firebase and the server. Each path ends in notifyLoginResult, which passes a logged-in flag and
 * optional session details to the attached LoginResultListener. While the host activity has no
 * user interaction, a Handler loop advances the slides, and onDetach stops that loop.
 */
package com.garralix.android.fragments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.OnboardingViewPager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.OnboardingSignupActivity;
import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.http.helper.ApiCallback;
import com.garralix.android.http.helper.ApiFailure;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiRequest;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.http.helper.ContextApiCallback;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DeviceUtils2;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.IntentCache;
import com.garralix.android.util.KeyboardUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.UiHelper;
import com.garralix.android.views.components.CustomImageView;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GoogleAuthProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.grantland.widget.AutofitTextView;

import org.json.JSONObject;

public class WelcomeFragment extends BaseFragment {

    /**
     * Delay in milliseconds between automatic slide changes. It is static, so every instance
     * shares the same value.
     */
    static int slideIntervalMs = 4000;
    boolean signupStarted;

    /**
     * Turns a confirmed single tap into a click on whichever view was set last. This lets a tap on
     * a pager slide reach a login button drawn beneath it.
     */
    public static class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
        View target;
        public void setTarget(View target) {
            this.target = target;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // The target stays null until touchListener routes a touch over a button, so no click
            // fires before then.
            if (target != null) {
                target.callOnClick();
            }
            // The click fires only on onSingleTapConfirmed. GestureDetector calls that only after
            // it rules out a double tap, so a double tap clicks nothing.
            return super.onSingleTapConfirmed(e);
        }
    }

    /**
     * Non-null while a Google sign-in activity is pending. loginWithGoogle uses it to block a
     * second launch, and onActivityResult and the failure path reset it to null.
     */
    Intent googleSignInIntent;

    /**
     * Kept so that showIntro can cancel a set that is still running before it starts a new one.
     */
    AnimatorSet introAnimator;
    AutofitTextView googleTitle;
    AutofitTextView facebookTitle;
    AutofitTextView emailTitle;
    /**
     * The touchListener sets the target on this one listener before it passes each event to
     * gestureDetector, so both fields must refer to the same pair.
     */
    TapGestureListener tapListener = new TapGestureListener();
    GestureDetector gestureDetector = new GestureDetector(getActivity(), tapListener);
    CustomImageView backgroundVideo;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * The caller must still call setSignupFragment, because the pager returns that fragment as its
     * last page.
     */
    public static WelcomeFragment newInstance() {
        return new WelcomeFragment();
    }

    public WelcomeFragment() {

    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Exchanges the Google ID token for a Firebase session. It then fetches a fresh Firebase token
     * and posts it to the server, and reports the server outcome through notifyLoginResult. Each
     * callback is tied to the activity, and the loading dialog is hidden on every path that
     * reaches an outcome.
     */
    private void signInWithGoogle(final GoogleSignInAccount googleAccount) {

        // Only the Google ID token is used to build the credential; the access token argument is
        // null.
        AuthCredential credential = GoogleAuthProvider.getCredential(googleAccount.getIdToken(), null);

        FirebaseAuth.getInstance()
                .signInWithCredential(credential)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {

                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {


                        if (task.isSuccessful()) {

                            // This runs only when the Firebase task succeeded, so the current user
                            // is the one just signed in.
                            final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                            // When the activity is no longer active the token is not fetched and
                            // nothing further runs for this attempt, including
                            // hideLoadingDialog().
                            if (isActivityActive()) {
                                // Passing true forces a token refresh, so the server receives a
                                // newly issued Firebase token rather than a cached one.
                                user.getIdToken(true).addOnCompleteListener(getActivity(), new OnCompleteListener<GetTokenResult>() {
                                    @Override
                                    public void onComplete(@NonNull Task<GetTokenResult> tokenTask) {
                                        if (tokenTask.isSuccessful()) {
                                            final String idToken = tokenTask.getResult().getToken();
                                            ApiHelper.post("/api/user/login-google.json", "idToken", idToken)
                                                    .enqueue(new ContextApiCallback() {
                                                        @Override
                                                        public void onSuccess(ApiResponse response) {
                                                            JSONObject json = response.getResult();
                                                            if (json != null) {
                                                                JSONObject userJson = json.optJSONObject("user");
                                                                JSONObject authToken = json.optJSONObject("authToken");
                                                                // Both objects must be present. If either is
                                                                // missing, the user is treated as not logged in with
                                                                // the server.
                                                                if (userJson != null && authToken != null) {
                                                                    // The session is saved before the broadcast and the
                                                                    // listener call, so anything they trigger can
                                                                    // already read it.
                                                                    SessionManager.getInstance().saveSession(userJson, authToken);
                                                                    if (getActivity() != null) {
                                                                        BroadcastManagerHelper.triggerUserAuthenticated(getActivity().getApplicationContext(), userJson.toString(), authToken.toString());
                                                                    }

                                                                    // hideLoadingDialog() and onChildEnd() run before
                                                                    // the listener is notified on every server outcome,
                                                                    // so the screen is reset before the listener acts.
                                                                    hideLoadingDialog();
                                                                    onChildEnd();

                                                                    // Reports success with the Firebase user and token.
                                                                    // In every outcome the listener gets the same
                                                                    // SessionInfo.
                                                                    finishLogin(true);

                                                                } else {
                                                                    // The server answered without a usable user or auth
                                                                    // token. This is reported as not logged in, so the
                                                                    // listener can go on to signup with the Google
                                                                    // details.
                                                                    hideLoadingDialog();
                                                                    onChildEnd();
                                                                    finishLogin(false);
                                                                }

                                                            } else {
                                                                hideLoadingDialog();
                                                                onChildEnd();
                                                                finishLogin(false);
                                                            }
                                                        }

                                                        @Override
                                                        public void onError(ApiResponse response) {
                                                            hideLoadingDialog();
                                                            onChildEnd();
                                                            finishLogin(false);

                                                            // The listener is notified before the failure is
                                                            // logged, so the log call cannot delay or prevent
                                                            // the result reaching the listener.
                                                            ApiFailure failure = response.getFailure();
                                                            if (failure != null) {
                                                                CrashReporter.logException(new GoogleFailLoginException(failure.toString(), failure.getCause()));
                                                            }
                                                        }

                                                        // Packs the Firebase user and the token sent to the
                                                        // server into SessionInfo, so the listener has the
                                                        // Google identity even when userLogged is false.
                                                        private void finishLogin(boolean userLogged) {
                                                            IntentCache.SessionInfo sessionInfo = new IntentCache.SessionInfo(user, idToken);
                                                            notifyLoginResult(userLogged, sessionInfo);
                                                        }
                                                    });
                                        } else {
                                            // If token retrieval fails, the user sees a toast and
                                            // the error is logged. The listener is not notified,
                                            // so the screen stays on the welcome page.
                                            hideLoadingDialog();
                                            ToastUtils.showToast(getContext(), tokenTask.getException().getLocalizedMessage());
                                            CrashReporter.logException(tokenTask.getException());
                                        }
                                    }
                                });

                            }


                        } else {
                            // Firebase rejected the credential. The message is shown to the user
                            // and then logged, wrapped so the report names the Google path.
                            hideLoadingDialog();
                            String exceptionMessage = task.getException().getLocalizedMessage();
                            ToastUtils.showToast(getContext(), exceptionMessage);

                            CrashReporter.logException(new GoogleFailLoginException(exceptionMessage, task.getException()));

                        }
                    }
                });


    }

    /**
     * Queues a single slide step on the main-thread handler. autoSlideRunnable calls this method
     * again to keep the loop going.
     */
    private void scheduleAutoSlide() {
        autoSlideHandler.postDelayed(autoSlideRunnable, slideIntervalMs);
    }

    /**
     * Removes any pending slide step, which breaks the loop because the runnable reschedules only
     * when it actually runs.
     */
    public void cancelAutoSlide() {
        autoSlideHandler.removeCallbacks(autoSlideRunnable);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View root = inflater.inflate(R.layout.fragment_welcome, container, false);

        setupSplash(root);

        // Views used by showIntro and the touch forwarding are looked up once here and stored in
        // fields.
        loginButtonsContainer = root.findViewById(R.id.login_buttons_container);
        contentContainer = root.findViewById(R.id.content_container);
        topLogoContainer = root.findViewById(R.id.top_logo_container);

        emailButton = root.findViewById(R.id.btn_email);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEmailSignup();
            }
        });


        facebookButton = root.findViewById(R.id.btn_facebook);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Facebook result comes back later through onActivityResult and the callback
                // registered in onActivityCreated.
                loginWithFacebook();
                AnalyticsHelper.logEventAsync("Signup Action", "Method", "facebook");
                signupStarted = true;
            }
        });


        googleButton = root.findViewById(R.id.btn_google);
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginWithGoogle();
                signupStarted = true;
            }
        });


        // Chooses which social button to show. isLoginEnabled returns false in this class, so only
        // one of the two is shown: with the Facebook app installed, Facebook stays and Google is
        // hidden; without it, Google stays and Facebook is hidden.
        if (DeviceUtils2.hasFacebookApp(getContext())) {
            facebookButton.setVisibility(View.VISIBLE);
            if (!isLoginEnabled()) {
                googleButton.setVisibility(View.GONE);
            }
        } else {
            googleButton.setVisibility(View.VISIBLE);
            if (!isLoginEnabled()) {
                facebookButton.setVisibility(View.GONE);
            }
        }

        // The sign-in button is optional in the layout, so every later use of it checks for null.
        signInButton = root.findViewById(R.id.btn_sign_in);
        if (signInButton != null) {
            signInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openEmailSignup();
                }
            });
        }

        emailTitle = (AutofitTextView) emailButton.findViewById(R.id.btn_email_text_view_title);
        facebookTitle = (AutofitTextView) facebookButton.findViewById(R.id.btn_facebook_text_view_title);
        googleTitle = (AutofitTextView) googleButton.findViewById(R.id.btn_google_text_view_title);
        // Gives the three button titles the same text size after autofit has sized each one
        // separately in the first layout.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first so that the resizing below, which triggers
                // another layout, does not run the equalizing again.
                UiHelper.removeLayoutListener(root, this);

                // Takes the smallest of the three fitted sizes. For example, email 42px, Facebook
                // 36px and Google 40px all become 36px.
                float textSize = emailTitle.getTextSize();
                if (facebookTitle.getTextSize() < textSize) {
                    textSize = facebookTitle.getTextSize();
                }
                if (googleTitle.getTextSize() < textSize) {
                    textSize = googleTitle.getTextSize();
                }

                //disable the auto resize
                emailTitle.setSizeToFit(false);
                facebookTitle.setSizeToFit(false);
                googleTitle.setSizeToFit(false);
                emailTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                facebookTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                googleTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        });
        maskView = root.findViewById(R.id.mask_view);
        maskViewBlack = root.findViewById(R.id.mask_view_black);

        backgroundVideo = (CustomImageView) root.findViewById(R.id.background_video_image_view);
        // The video plays muted, without controls or a download indicator, and starts
        // automatically once loaded.
        backgroundVideo.setMute(true);
        backgroundVideo.setShowDownloadProgress(false);
        backgroundVideo.setShowToggleSoundButton(false);
        backgroundVideo.setAutoPlayVideo(true);
        backgroundVideo.setReusableViewResizeMode(2);
        // The video URL is built only on Marshmallow or later. On older versions nothing is loaded
        // and the image view stays as inflated.
        if (DeviceUtils.isMarshmallowOrLater()) {
            String videoUrl = ApiRequest.host("https://media.example") + "/m/ve/" + CraftApplication.fromContext(getActivity()).getCraftType().getCraftName() + "-onboarding.mp4";

            if (videoUrl != null) {
                backgroundVideo.load(videoUrl)
                        .play();
            }
        }

        View contentInnerLayout = root.findViewById(R.id.content_inner_layout);
        if (getActivity() instanceof OnboardingSignupActivity) {
            ((OnboardingSignupActivity) getActivity()).applyContentPadding(contentInnerLayout, true);
        }

        // The indicator sizes must be read before setupPager, because the IndicatorDots
        // constructor calls styleDot, which reads these fields.
        indicatorSize = getResources().getDimensionPixelOffset(R.dimen.view_pager_indicator_size);
        indicatorSizeSelected = getResources().getDimensionPixelOffset(R.dimen.view_pager_indicator_size_selected);
        indicatorPosition = 0;
        setupPager(root);

        return root;
    }

    /**
     * True means the intro layout is already in its final state. handleBackPress and showIntro
     * only act when it is false.
     */
    boolean introFinished = true;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // callbackManager is created here and used by onActivityResult to deliver the Facebook
        // result to the callback registered below.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(final LoginResult loginResult) {
                final AccessToken accessToken = loginResult.getAccessToken();

                // Posts the Facebook token and its expiry, as epoch milliseconds, so the server
                // can look up an existing account.
                final ApiCall apiCall = ApiHelper.post("/api/user/login-fb.json",
                        "accessToken", accessToken.getToken(),
                        "expiresIn", accessToken.getExpires().getTime());
                apiCall.enqueue(new ApiCallback() {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        JSONObject jsonObject = response.getResult();

                        if (jsonObject != null) {
                            JSONObject userJson = jsonObject.optJSONObject("user");
                            JSONObject authToken = jsonObject.optJSONObject("authToken");
                            // A complete server session means the user already has an account. The
                            // session is saved and broadcast, and the listener gets true with no
                            // SessionInfo.
                            if (userJson != null && authToken != null) {
                                SessionManager.getInstance().saveSession(userJson, authToken);

                                if (getActivity() != null) {
                                    BroadcastManagerHelper.triggerUserAuthenticated(getActivity().getApplicationContext(), userJson.toString(), authToken.toString());
                                }
                                hideLoadingDialog();

                                notifyLoginResult(true, null);
                            } else {
                                // Without a server session, the Facebook profile is fetched so the
                                // listener can start signup with it.
                                requestFacebookProfile();
                            }
                        } else {
                            requestFacebookProfile();
                        }
                    }

                    @Override
                    public void onError(ApiResponse response) {
                        // A server error also falls back to the profile request, so network and
                        // server failures still lead toward signup rather than an error message.
                        requestFacebookProfile();
                    }

                    @Override
                    public void onStart(ApiRequest request) {
                    }

                    // Reports a Facebook user who is not logged in with the server, passing email,
                    // gender, profile and token. optString returns an empty string for a field the
                    // Graph response omits.
                    final void finishFacebookLogin(JSONObject userJson, Profile currentProfile) {
                        String gender = userJson.optString("gender");
                        String email = userJson.optString("email");
                        IntentCache.SessionInfo sessionInfo = new IntentCache.SessionInfo(email, currentProfile, accessToken, gender);

                        hideLoadingDialog();
                        notifyLoginResult(false, sessionInfo);

                    }

                    // Asks the Graph API for the listed fields of the current user. Its callback
                    // either finishes the login or hides the dialog and shows the error.
                    private void requestFacebookProfile() {
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {


                                    @Override
                                    public void onCompleted(final JSONObject userJson, GraphResponse response) {

                                        try {
                                            if (response.getError() == null) {


                                                Profile currentProfile = Profile.getCurrentProfile();
                                                // Profile.getCurrentProfile can still be null right
                                                // after login. The tracker waits for the first
                                                // profile change and then finishes the login with
                                                // the new profile.
                                                if (currentProfile == null) {
                                                    // wait for the profile to be loaded before finishing the login
                                                    profileTracker = new ProfileTracker() {
                                                        @Override
                                                        protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                                                            // Tracking stops on the first change, so
                                                            // finishFacebookLogin runs once per tracker.
                                                            profileTracker.stopTracking();
                                                            finishFacebookLogin(userJson, currentProfile);
                                                        }
                                                    };
                                                } else {
                                                    finishFacebookLogin(userJson, currentProfile);
                                                }
                                            } else {
                                                // A Graph error ends the attempt with its text in a
                                                // dialog, and the listener is not notified.
                                                hideLoadingDialog();
                                                DialogHelper.showCharSequenceMessage(getActivity(), response.getError().toString());
                                            }
                                        } catch (Throwable e) {
                                            CrashReporter.logException(new FacebookFailLoginException(e.getLocalizedMessage(), e));
                                            hideLoadingDialog();
                                            DialogHelper.showCharSequenceMessage(getActivity(), e.getLocalizedMessage());

                                        }
                                    }
                                });
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "id,name,email,gender,picture");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }
                });

                // Cancelling the loading dialog also cancels the pending server call, so a
                // cancelled login does not later save a session or notify the listener.
                showLoadingDialog(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        hideLoadingDialog();
                        apiCall.cancel();
                    }
                });
            }

            @Override
            public void onCancel() {
                hideLoadingDialog();

            }

            @Override
            public void onError(FacebookException error) {
                hideLoadingDialog();
                DialogHelper.showCharSequenceMessage(getActivity(), error.getLocalizedMessage());
            }
        });


        // Automatic sliding starts only in an OnboardingSignupActivity whose user has not
        // interacted yet. Any other host never schedules it.
        if (getActivity() instanceof OnboardingSignupActivity && !((OnboardingSignupActivity) getActivity()).isUserInteracted()) {
            scheduleAutoSlide();
        }
    }

    /**
     * Wraps Facebook login failures so that crash reports identify the Facebook path.
     */
    static class FacebookFailLoginException extends Exception {
        public FacebookFailLoginException(String message, Throwable cause) {
            super(message, cause);
        }
    }


    /**
     * Wraps Google login failures so that crash reports identify the Google path.
     */
    static class GoogleFailLoginException extends Exception {
        public GoogleFailLoginException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {


        // 1013 is the request code used by loginWithGoogle. Every other code is treated as a
        // possible Facebook result.
        if (requestCode == 1013) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                    if (result != null) {
                        if (result.isSuccess()) {
                            GoogleSignInAccount googleAccount = result.getSignInAccount();
                            signInWithGoogle(googleAccount);
                        } else {
                            hideLoadingDialog();
                            // When Google reports a failure that has a resolution, the user is
                            // asked to confirm first. The resolution is started only from the
                            // dialog's positive action.
                            if (result.getStatus().hasResolution()) {
                                final Status status = result.getStatus();
                                DialogHelper.showConfirmResource(getContext(),
                                        status.getStatusCode(),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    // The resolution is started on the activity with
                                                    // request code 9010, and a failure to start it is
                                                    // only logged.
                                                    status.startResolutionForResult(getActivity(), 9010);
                                                } catch (Exception e) {
                                                    CrashReporter.logException(new GoogleFailLoginException(e.getLocalizedMessage(), e));
                                                }
                                            }
                                        });
                            }
                        }
                    } else {
                        hideLoadingDialog();
                    }
                } catch (Exception e) {
                    CrashReporter.logException(e);
                    hideLoadingDialog();
                }
            } else {
                hideLoadingDialog();
            }
            // Clearing the pending intent on every 1013 result, success or not, lets the Google
            // button start a new attempt.
            googleSignInIntent = null;
        } else {
            // Only successful results are handed to the Facebook callback manager. Any other
            // result just hides the dialog and goes to the default handling.
            if (resultCode == Activity.RESULT_OK) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            } else {
                hideLoadingDialog();
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is taken only from a host that implements the interface, so otherwise
        // notifyLoginResult does nothing.
        if (context instanceof LoginResultListener) {
            loginListener = (LoginResultListener) context;
        }
    }

    @Override
    public void onDetach() {
        // Pending slide steps are removed before detaching, so the runnable does not move a pager
        // that is no longer attached.
        autoSlideHandler.removeCallbacks(autoSlideRunnable);
        super.onDetach();
        loginListener = null;
    }

    /**
     * Draws one dot per onboarding slide in a horizontal LinearLayout and restyles the dots so
     * that exactly one looks selected.
     */
    private final class IndicatorDots {
        View container;
        int defaultDotDrawable;
        int selectedDotDrawable;
        View currentDot;
        int currentIndex;
        View[] dots;
        int dotMargin;

        public IndicatorDots(LinearLayout container, int count) {
            this.container = container;
            defaultDotDrawable = R.drawable.view_pager_indicator_default;
            selectedDotDrawable = R.drawable.view_pager_indicator_selected;
            dots = new View[count];

            dotMargin = getResources().getDimensionPixelOffset(R.dimen.spacing_medium);

            // Builds all dots at once, with index 0 selected, and adds them in order to the
            // container.
            for (int i = 0; i < count; ++i) {
                View view = new View(getActivity());
                if (i == 0) {
                    currentIndex = 0;
                    currentDot = view;
                    styleDot(view, i, true);
                } else {
                    styleDot(view, i, false);
                }
                dots[i] = view;
                container.addView(view);
            }
        }

        /**
         * Size and drawable depend only on the selected flag. The index only decides whether a
         * leading margin is added.
         */
        public void styleDot(View view, int index, boolean selected) {
            int size, drawable;
            if (selected) {
                size = indicatorSizeSelected;
                drawable = selectedDotDrawable;
            } else {
                size = indicatorSize;
                drawable = defaultDotDrawable;
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            // Every dot except the first gets a leading margin, so the dots are spaced apart
            // without extra space before the first one.
            if (index > 0) {
                params.setMargins(dotMargin, 0, 0, 0);

                if (DeviceUtils.isJellyBeanMr2OrLater()) {
                    params.setMarginStart(dotMargin);
                }
            }
            view.setBackgroundResource(drawable);
            view.setLayoutParams(params);
        }

        /**
         * The index must be below the dot count. Re-selecting the current index changes nothing;
         * otherwise the old dot is restyled as plain before the new one is highlighted.
         */
        public void selectDot(int index) {
            if (currentIndex != index) {
                if (currentDot != null) {
                    styleDot(currentDot, currentIndex, false);
                }
                currentDot = dots[index];
                currentIndex = index;
                styleDot(currentDot, currentIndex, true);
            }
        }
    }

    private void setupPager(View view) {
        // There is one dot for each slide but none for the final signup page. With pageCount 4
        // that makes three dots.
        indicator = new IndicatorDots((LinearLayout) view.findViewById(R.id.indicator_container), pageCount - 1);
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);

        // The pager keeps one page on each side of the current page alive.
        viewPager.setOffscreenPageLimit(1);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // On the signup page the dot for the last slide stays highlighted, because that
                // page has no dot.
                if (position < pageCount - 1) {
                    indicator.selectDot(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // FragmentStatePagerAdapter works with the child fragment manager, so the slide fragments
        // belong to this fragment.
        viewPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {

            public int initialOffset = 1000;

            @Override
            public Fragment getItem(final int position) {

                // The last position returns the fragment passed to setSignupFragment, so that call
                // has to happen before the pager reaches the last page.
                if (position == pageCount - 1) {
                    return WelcomeFragment.this.signupFragment;
                }

                // Each slide gets the shared email listener and the touch forwarder, so taps on a
                // slide can still reach the buttons beneath it.
                final OnboardingSlideFragment slide = OnboardingSlideFragment.newInstance(position, 0);
                slide.setClickListener(emailClickListener);
                slide.setTouchListener(touchListener);
                // When the slide at position 2 is built, it also installs the pager's single
                // set-style listener, which keeps working alongside the listener added in
                // setupPager. It shifts this slide as the pager scrolls and fades in the black
                // mask toward the signup page.
                if (position == 2) {
                    viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                            if (slide != null) {
                                if (position == 2) {
                                    // Moving the slide by the scrolled pixels cancels the pager's
                                    // own movement. For example, halfway to page 3 the slide
                                    // shifts by half a page and the black mask is at alpha 0.5.
                                    slide.setTranslationX(positionOffsetPixels);
                                    maskViewBlack.setAlpha(positionOffset);
                                } else if (position == 3) {
                                    slide.setTranslationX(-positionOffsetPixels);
                                    if (positionOffset != 0) {
                                        maskViewBlack.setAlpha(positionOffset);
                                    }
                                }
                            }

                        }

                        @Override
                        public void onPageSelected(int position) {

                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {

                        }
                    });
                }
                // The slide listener is empty, so it handles no slide events here.
                slide.setSlideListener(new OnboardingSlideFragment.SlideListener() {

                });

                return slide;

            }

            @Override
            public int getCount() {
                return pageCount;
            }
        });

    }

    /**
     * Email signup is opened by jumping with animation to the last pager page. Errors are logged
     * rather than thrown.
     */
    private void openEmailSignup() {
        try {
            if (viewPager != null) {
                viewPager.setCurrentItem(pageCount - 1, true);
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    /**
     * Shows the loading dialog before the Facebook login UI opens. The result returns through
     * onActivityResult, and a failure to start only writes to the log.
     */
    public void loginWithFacebook() {
        try {
            showLoadingDialog(null);
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile", "user_friends"));
        } catch (Throwable t) {
            Log.e("craft", "couldn't login with fb", t);
        }
    }

    /**
     * Starts the Google account picker once. While googleSignInIntent is set, further taps do
     * nothing until onActivityResult clears it.
     */
    public void loginWithGoogle() {
        try {
            if (googleSignInIntent == null) {
                showLoadingDialog(null);

                googleSignInIntent = Auth.GoogleSignInApi.getSignInIntent(CraftApplication.getInstance().getGoogleClient());
                startActivityForResult(googleSignInIntent, 1013);
                AnalyticsHelper.logEventAsync("Signup Action", "Method", "google");
            }
        } catch (Throwable t) {
            // If starting fails, the pending intent is cleared and the application's Google client
            // is rebuilt, so the next tap starts from a fresh client.
            CrashReporter.logException(new GoogleFailLoginException("couldn't login with google", t));
            Log.e("craft", "couldn't login with google", t);
            googleSignInIntent = null;
            CraftApplication.getInstance().rebuildSignInClient();
        }

    }

    /**
     * Returns true when the back press was handled here. On a slide with the intro unfinished it
     * shows the intro; otherwise any page other than 0 goes back to page 0.
     */
    @Override
    public boolean handleBackPress() {

        if ((viewPager != null) && (viewPager.getCurrentItem() < pageCount - 1)) {
            if (!introFinished) {
                showIntro();
                return true;
            }
        }

        if (viewPager != null && viewPager.getCurrentItem() != 0) {
            // The remainder is the page index within the pageCount pages. For example, on page 3,
            // 3 % 4 is 3, so the pager goes to 3 - 3 = 0.
            int module = viewPager.getCurrentItem() % (pageCount);
            if (module != 0) {
                int nextPage = viewPager.getCurrentItem() - module;
                viewPager.setCurrentItem(nextPage);

                return true;
            }
        }

        return false;
    }

    /**
     * userLogged is true when the server returned a full session. sessionInfo, when present, holds
     * the provider details needed for signup.
     */
    public interface LoginResultListener {
        void onLoginResult(boolean userLogged, IntentCache.SessionInfo sessionInfo);
    }

    /**
     * Results are dropped when no listener is attached, for example after onDetach.
     */
    public void notifyLoginResult(boolean userLogged, IntentCache.SessionInfo sessionInfo) {
        if (loginListener != null) {
            loginListener.onLoginResult(userLogged, sessionInfo);
        }
    }


    /**
     * Always false in this class, which makes onCreateView show only one social login button.
     */
    public boolean isLoginEnabled() {
        return false;
    }

    /**
     * Supplies the fragment that the pager adapter returns as its final page.
     */
    public void setSignupFragment(SignupSplashFragment signupSplashFragment) {
        this.signupFragment = signupSplashFragment;
    }


    /**
     * Runs at most once per unfinished intro because it sets introFinished first. It mutes the
     * video and animates the logo, content and mask back to their resting positions.
     */
    private void showIntro() {
        if (!introFinished) {
            introFinished = true;

            backgroundVideo.setMute(true);

            if (introAnimator != null && introAnimator.isRunning()) {
                introAnimator.cancel();
            }

            // Each animation starts from the view's current value, so the intro settles smoothly
            // from wherever it was interrupted.
            ObjectAnimator titleAnimator = ObjectAnimator.ofFloat(topLogoContainer, "translationY", topLogoContainer.getTranslationY(), 0);

            ObjectAnimator maskAnimator = ObjectAnimator.ofFloat(maskView, "alpha", maskView.getAlpha(), 1);

            ObjectAnimator contentAnimator = ObjectAnimator.ofFloat(contentContainer, "translationY", contentContainer.getTranslationY(), 0);


            introAnimator = new AnimatorSet();
            // All three animators share the 400 ms duration and run together.
            introAnimator.setDuration(400);
            introAnimator.playTogether(titleAnimator, contentAnimator, maskAnimator);
            introAnimator.start();


            setActivityFlag(false);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (backgroundVideo != null) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                backgroundVideo.setReusableViewResizeMode(1);
            } else {
                backgroundVideo.setReusableViewResizeMode(2);
            }
        }

    }

    public void setPageListener(SignupSplashFragment.SignupListener pageListener) {
        this.pageListener = pageListener;
    }


    @Override
    public void onResume() {
        super.onResume();

        // The soft keyboard is hidden every time the fragment resumes.
        KeyboardUtils.hideKeyboardFor(getActivity());
    }

    /**
     * Shared by every slide, so a click on a slide opens email signup just like the email button.
     */
    View.OnClickListener emailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openEmailSignup();
        }
    };

    private CallbackManager callbackManager;

    // forwards taps on the login buttons that the pager slides cover
    View.OnTouchListener touchListener = new View.OnTouchListener() {

        // Each rect is computed on first use and then cached, so later layout changes are not
        // reflected.
        Rect facebookRect;
        Rect googleRect;
        Rect emailRect;
        Rect signInRect;

        @Override
        public boolean onTouch(View v, MotionEvent event) {


            // A button that is hidden at the first touch keeps a null rect. It is measured on a
            // later touch once it becomes visible.
            if (facebookRect == null && facebookButton.getVisibility() == View.VISIBLE) {
                facebookRect = new Rect();
                facebookButton.getGlobalVisibleRect(facebookRect);
            }
            if (googleRect == null && googleButton.getVisibility() == View.VISIBLE) {
                googleRect = new Rect();
                googleButton.getGlobalVisibleRect(googleRect);
            }

            if (emailRect == null) {
                emailRect = new Rect();
                emailButton.getGlobalVisibleRect(emailRect);
            }

            if (signInButton != null && signInRect == null) {
                signInRect = new Rect();
                signInButton.getGlobalVisibleRect(signInRect);
            }
            // Raw coordinates are screen-based, which matches the global visible rects of the
            // buttons.
            int screenX = (int) event.getRawX();
            int screenY = (int) event.getRawY();

            boolean gestureCaptured = false;
            // Buttons are checked in a fixed order: Facebook, Google, email, then sign-in. If
            // bounds overlap, the first match gets the tap.
            if (facebookRect != null && facebookRect.contains(screenX, screenY)) {
                tapListener.setTarget(facebookButton);
                gestureDetector.onTouchEvent(event);
                gestureCaptured = true;
            } else if (googleRect != null && googleRect.contains(screenX, screenY)) {
                tapListener.setTarget(googleButton);
                gestureDetector.onTouchEvent(event);
                gestureCaptured = true;
            } else if (emailRect.contains(screenX, screenY)) {
                tapListener.setTarget(emailButton);
                gestureDetector.onTouchEvent(event);
                gestureCaptured = true;
            } else if (signInRect != null && signInRect.contains(screenX, screenY)) {
                tapListener.setTarget(signInButton);
                gestureDetector.onTouchEvent(event);
                gestureCaptured = true;
            }
            // Returning true consumes touches over a button so the slide handles them. Any other
            // touch returns false, which leaves swiping to the pager.
            if (gestureCaptured) {
                return true;
            } else {
                return false;
            }
        }
    };

    SignupSplashFragment.SignupListener pageListener;
    private ViewPager viewPager;
    private IndicatorDots indicator;
    private LoginResultListener loginListener;
    private int currentPage = 0;
    View topLogoContainer;

    View contentContainer;
    private View loginButtonsContainer;

    private List<View> indicatorViews = new ArrayList<>(2);
    private int indicatorSize = 0;
    private int indicatorSizeSelected = 0;
    private int indicatorPosition = 0;
    private View signInButton;
    private Handler autoSlideHandler = new Handler();
    private int autoSlidePage = 1;
    private boolean autoSlideEnabled = true;
    ProfileTracker profileTracker;


    /**
     * Three onboarding slides plus the signup page. The indicator, adapter, back handling and
     * email jump all use this value.
     */
    final int pageCount = 4;

    View maskView, maskViewBlack;

    View facebookButton, googleButton, emailButton;
    private SignupSplashFragment signupFragment;

    /**
     * Each run moves the pager to autoSlidePage, advances the counter and schedules the next step.
     * Starting from 1, the pages go 1, 2, 0, 1, and so on, so the signup page is never reached
     * automatically.
     */
    private Runnable autoSlideRunnable = new Runnable() {
        @Override
        public void run() {
            // Once the view is gone the pager is null, and the runnable stops by not rescheduling.
            if (viewPager != null) {
                ((OnboardingViewPager) viewPager).setCurrentItem(autoSlidePage, true, 3);

                autoSlidePage++;

                // Reaching 3 wraps to 0, which keeps automatic sliding on the three onboarding
                // slides.
                if (autoSlidePage == 3) {
                    autoSlidePage = 0;
                }

                scheduleAutoSlide();
            }
        }
    };
}
