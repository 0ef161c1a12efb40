/*
 * Walks the email sign-up path of the onboarding screens. openSignupPage builds
 * OnboardingSignupActivity from the intent its start method records and finds the page's
 * SignupSplashFragment. openEmailStep then presses that page's email button to reach the address
 * field. The tests fill the email step and the register form that follows in the same activity,
 * and check the outcome in the stub server's store and in SessionManager. Main-looper idling
 * follows clicks that post delayed work.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.garralix.android.AppTestBase;
import com.garralix.android.R;
import com.garralix.android.fragments.SignupSplashFragment;
import com.garralix.android.util.SessionManager;
import com.garralix.stubserver.Model;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Sign up with email: from the onboarding sign-up screen the user picks email, gives an
 * address no member has, fills in the register form and becomes a member, signed in.
 */
public class SignUpTest extends AppTestBase {

    /** Opens the sign-up screen as a signed-out screen does, and turns to its page of sign-up buttons. */
    static SignupSplashFragment openSignupPage() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        OnboardingSignupActivity.start(from);
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        OnboardingSignupActivity signup = Robolectric.buildActivity(OnboardingSignupActivity.class, intent).setup().get();
        // the welcome screen's email button turns the pager to the sign-up page
        signup.findViewById(R.id.btn_email).performClick();
        // Runs two seconds' worth of the main looper's work, so the page turn has finished before
        // the fragments are looked up.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        // The sign-up pages are child fragments of the fragment tagged signup.
        return splash(signup.getSupportFragmentManager().findFragmentByTag("signup"));
    }

    /** The email step: the sign-up page's email button opens it. */
    static OnboardingSignupActivity openEmailStep() {
        SignupSplashFragment page = openSignupPage();
        // This btn_email belongs to the sign-up page, not to the welcome screen clicked before.
        page.getView().findViewById(R.id.btn_email).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        return (OnboardingSignupActivity) page.getActivity();
    }

    /**
     * Returns the first child fragment that is a SignupSplashFragment, or null when there is none.
     */
    private static SignupSplashFragment splash(Fragment welcome) {
        for (Fragment page : welcome.getChildFragmentManager().getFragments()) {
            if (page instanceof SignupSplashFragment) {
                return (SignupSplashFragment) page;
            }
        }
        return null;
    }

    @Test
    public void newEmailSignsUp() throws Exception {
        OnboardingSignupActivity signup = openEmailStep();
        ((EditText) signup.findViewById(R.id.text_input_edit_text)).setText("lena@example.org");
        signup.findViewById(R.id.btn_submit).performClick();
        // The register form's name field appears in the same activity; until then findViewById
        // returns null.
        assertTrue(waitFor(() -> signup.findViewById(R.id.tf_name) != null));

        assertEquals("lena", ((EditText) signup.findViewById(R.id.tf_username)).getText().toString());
        ((EditText) signup.findViewById(R.id.tf_name)).setText("Lena Berg");
        ((EditText) signup.findViewById(R.id.tf_password)).setText("lena-pass");
        signup.findViewById(R.id.btn_submit).performClick();

        // Finishing the activity is the sign that sign-up went through; the store and session are
        // checked only after it.
        assertTrue(waitFor(signup::isFinishing));
        Model.User lena = server.getStore().findUser("lena@example.org");
        assertNotNull(lena);
        assertEquals("Lena Berg", lena.name);
        assertEquals("lena-pass", lena.password);
        assertEquals(String.valueOf(lena.id), SessionManager.getInstance().getUser().optString("id"));
    }

    /** The register form keeps what was typed when the phone turns. */
    @Test
    public void registerFormKeepsItsFieldsWhenTurned() throws Exception {
        ActivityController<RegisterActivity> register = Robolectric.buildActivity(RegisterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class)).setup();
        ((EditText) register.get().findViewById(R.id.tf_name)).setText("Lena Berg");
        // recreate destroys and rebuilds the activity as a turn would, and get() then returns the
        // new instance.
        register.recreate();
        // Runs pending main-looper work so the restored field state is in place before it is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lena Berg", ((EditText) register.get().findViewById(R.id.tf_name)).getText().toString());
    }

    /** A bad address stays on the email step; the form marks an empty name; a taken username gets the server's answer. */
    @Test
    public void mistakesGetTheirAnswers() throws Exception {
        OnboardingSignupActivity signup = openEmailStep();
        ((EditText) signup.findViewById(R.id.text_input_edit_text)).setText("lena.example.org");
        signup.findViewById(R.id.btn_submit).performClick();
        // Checked without waiting, so the rejection must happen during the click.
        assertTrue(texts(signup).contains("Please enter a valid email address"));

        ((EditText) signup.findViewById(R.id.text_input_edit_text)).setText("maria@example.org");
        signup.findViewById(R.id.btn_submit).performClick();
        assertTrue(waitFor(() -> signup.findViewById(R.id.tf_name) != null));
        ((EditText) signup.findViewById(R.id.tf_password)).setText("secret");
        signup.findViewById(R.id.btn_submit).performClick();
        // Only the password is filled, and the empty name is reported at once.
        assertTrue(texts(signup).contains("Please enter your name"));

        ((EditText) signup.findViewById(R.id.tf_name)).setText("Maria Other");
        signup.findViewById(R.id.btn_submit).performClick();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("This username is already taken."));
        // After the refusal, the store has no member under this address and the app stays signed
        // out.
        assertNull(server.getStore().findUser("maria@example.org"));
        assertFalse(SessionManager.getInstance().isLoggedIn());
    }
}
