package com.garralix.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.garralix.android.AppTestBase;
import com.garralix.android.R;
import com.garralix.android.http.helper.ApiCallback;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiRequest;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.util.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Log in and log out: a member gives an email the server knows on the sign-up screen, then
 * the password, and is signed in, and the home feed and the profile tab are hers; the log-out in
 * the profile settings (the tab's settings button) ends the session and reopens home.
 */
public class LogInTest extends AppTestBase {

    /** The email step with a member's address, up to the password step. */
    private static OnboardingSignupActivity openPasswordStep() throws Exception {
        OnboardingSignupActivity signup = SignUpTest.openEmailStep();
        ((EditText) signup.findViewById(R.id.text_input_edit_text)).setText("maria@mail.example");
        signup.findViewById(R.id.btn_submit).performClick();
        assertTrue(waitFor(() -> signup.getSupportFragmentManager().findFragmentByTag("password") != null
                && signup.getSupportFragmentManager().findFragmentByTag("password").isResumed()));
        return signup;
    }

    /** maria logs in on the sign-up screen, by her email and password. */
    static void logIn() throws Exception {
        OnboardingSignupActivity signup = openPasswordStep();
        ((EditText) signup.findViewById(R.id.text_input_edit_text)).setText("maria-pass");
        signup.findViewById(R.id.btn_submit).performClick();
        assertTrue(waitFor(signup::isFinishing));
    }

    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void memberLogsInThenLogsOut() throws Exception {
        // the home feed a visitor sees behind the sign-up screen
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(waitFor(() -> texts(home).contains("Miso soup")));
        logIn();
        assertEquals("maria", SessionManager.getInstance().getUser().optString("username"));
        // is loaded again for her, the crafts it showed among those of the people she follows
        assertTrue(waitFor(() -> texts(home).contains("From people you follow") && texts(home).contains("Miso soup")));

        // her profile tab shows her; its settings button opens the profile settings, where she logs out
        ((TabLayout) home.findViewById(R.id.tabs)).getTabAt(4).select();
        assertTrue(waitFor(() -> home.findViewById(R.id.btn_settings).isShown()
                && "Maria Lopes".contentEquals(((TextView) home.findViewById(R.id.text_view_user_name)).getText())));
        home.findViewById(R.id.btn_settings).performClick();
        Activity settings = Robolectric.buildActivity(UserProfileEditActivity.class,
                Shadows.shadowOf(home).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.btn_logout).performClick();
        ((AlertDialog) shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> !SessionManager.getInstance().isLoggedIn()));
        assertTrue(waitFor(() -> {
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && HomeActivity.class.getName().equals(next.getComponent().getClassName());
        }));
    }

    /** A session the server no longer knows: a call fails once and ends, and the app drops the session. */
    @Test
    public void expiredSessionEndsTheCallOnceAndIsDropped() throws Exception {
        JSONObject session = signIn("maria");
        SessionManager.getInstance().saveSession(session.getJSONObject("user"),
                session.getJSONObject("authToken").put("token", "expired"));
        List<String> heard = new ArrayList<>();
        ApiHelper.getUnsecured("/api/secure/notification/list.json").enqueue(new ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                heard.add("success");
            }

            @Override
            public void onError(ApiResponse response) {
                heard.add("failure " + response.getFailure().code);
            }

            @Override
            public void onStart(ApiRequest request) {
                heard.add("end");
            }
        });
        assertTrue(waitFor(() -> heard.contains("end"), 5));
        assertEquals(Arrays.asList("failure 6667", "end"), heard);
        assertFalse(SessionManager.getInstance().isLoggedIn());
    }

    /** An empty password sends nothing; a wrong one gets the server's failure in a dialog. */
    @Test
    public void wrongPasswordIsRefused() throws Exception {
        OnboardingSignupActivity signup = openPasswordStep();
        signup.findViewById(R.id.btn_submit).performClick();
        assertTrue(signup.findViewById(R.id.btn_submit).isEnabled());

        ((EditText) signup.findViewById(R.id.text_input_edit_text)).setText("maria-pas");
        signup.findViewById(R.id.btn_submit).performClick();
        assertTrue(waitFor(() -> shownDialog() != null));
        assertTrue(texts(shownDialog().getWindow().getDecorView()).contains("The password is incorrect."));
        assertFalse(SessionManager.getInstance().isLoggedIn());
        assertFalse(signup.isFinishing());
    }

    /** The keyboard's action key, pressed again while the log-in is pending, sends no second one. */
    @Test
    public void pendingLoginIsNotSentAgain() throws Exception {
        OnboardingSignupActivity signup = openPasswordStep();
        EditText password = signup.findViewById(R.id.text_input_edit_text);
        password.setText("maria-pas");
        signup.findViewById(R.id.btn_submit).performClick();
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(waitFor(() -> shownDialog() != null));
        waitFor(() -> ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count() > 1, 3);
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
    }

    /** The log-in screen marks each empty field, then logs in from its toolbar button. */
    @Test
    public void loginScreenMarksEmptyFields() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        LoginActivity.start(from);
        Activity login = Robolectric.buildActivity(LoginActivity.class, Shadows.shadowOf(from).getNextStartedActivity()).setup().get();
        EditText email = login.findViewById(R.id.tf_email);
        EditText password = login.findViewById(R.id.tf_password);
        login.findViewById(R.id.action_button).performClick();
        assertEquals("Please enter a valid email address", String.valueOf(email.getError()));
        assertEquals("Please enter a password", String.valueOf(password.getError()));

        email.setText("tom");
        password.setText("tom-pass");
        login.findViewById(R.id.action_button).performClick();
        assertTrue(waitFor(login::isFinishing));
        assertEquals("tom", SessionManager.getInstance().getUser().optString("username"));
    }
}
