package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.garralix.android.AppTestBase;
import com.garralix.android.R;
import com.garralix.android.fragments.SignupSplashFragment;
import com.garralix.android.util.SessionManager;
import com.garralix.stubserver.Model;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 2, sign up with email: from the onboarding sign-up screen the user picks email, gives an
 * address no member has, fills in the register form and becomes a member, signed in.
 */
public class SignUpTest extends AppTestBase {

    /** Opens the sign-up screen as a signed-out screen does, and goes to its email step. */
    OnboardingSignupActivity openEmailStep() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        OnboardingSignupActivity.start(from);
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        OnboardingSignupActivity signup = Robolectric.buildActivity(OnboardingSignupActivity.class, intent).setup().get();
        // the welcome screen's email button turns to the sign-up page, whose email button opens the email step
        signup.findViewById(R.id.btn_email).performClick();
        Fragment welcome = signup.getSupportFragmentManager().findFragmentByTag("signup");
        assertTrue(waitFor(() -> splash(welcome) != null && splash(welcome).isResumed()));
        splash(welcome).getView().findViewById(R.id.btn_email).performClick();
        assertTrue(waitFor(() -> signup.getSupportFragmentManager().findFragmentByTag("email") != null));
        return signup;
    }

    private static Fragment splash(Fragment welcome) {
        for (Fragment page : welcome.getChildFragmentManager().getFragments()) {
            if (page instanceof SignupSplashFragment) {
                return page;
            }
        }
        return null;
    }

    @Test
    public void newEmailSignsUp() throws Exception {
        OnboardingSignupActivity signup = openEmailStep();
        ((EditText) signup.findViewById(R.id.text_input_edit_text)).setText("lena@example.org");
        signup.findViewById(R.id.btn_submit).performClick();
        assertTrue(waitFor(() -> signup.findViewById(R.id.tf_name) != null));

        assertEquals("lena", ((EditText) signup.findViewById(R.id.tf_username)).getText().toString());
        ((EditText) signup.findViewById(R.id.tf_name)).setText("Lena Berg");
        ((EditText) signup.findViewById(R.id.tf_password)).setText("lena-pass");
        signup.findViewById(R.id.btn_submit).performClick();

        assertTrue(waitFor(signup::isFinishing));
        Model.User lena = server.getStore().findUser("lena@example.org");
        assertNotNull(lena);
        assertEquals("Lena Berg", lena.name);
        assertEquals("lena-pass", lena.password);
        assertEquals(String.valueOf(lena.id), SessionManager.getInstance().getUser().optString("id"));
    }
}
