package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import com.garralix.android.AppTestBase;
import com.garralix.android.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The start: the launcher's Intent opens TopActivity, which hands off to HomeActivity; a
 * signed-out user is sent on to the onboarding sign-up (and its events reach analytics), a signed-in
 * one stays on the home feed.
 */
public class StartTest extends AppTestBase {

    /** Starts the launcher activity as the launcher does, and the activity it hands off to. */
    static Activity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), TopActivity.class.getName());
        Activity top = Robolectric.buildActivity(TopActivity.class, launcher).setup().get();
        assertTrue(top.isFinishing());
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(HomeActivity.class, next).setup().get();
    }

    @Test
    public void signedOutUserIsSentToSignUp() throws Exception {
        Activity home = launch();
        Intent next = Shadows.shadowOf(home).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(OnboardingSignupActivity.class.getName(), next.getComponent().getClassName());
        Activity signup = Robolectric.buildActivity(OnboardingSignupActivity.class, next).setup().get();
        assertTrue(waitFor(() -> signup.findViewById(R.id.signup_container).isShown()));
        // its events reach the analytics stand-ins
        assertTrue(waitFor(() -> ShadowLog.getLogsForTag("Answers").stream().anyMatch(log -> log.msg.startsWith("Onboard Login"))));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void signedInUserSeesTheFeed() throws Exception {
        signIn("maria");
        Activity home = launch();
        // the feed's first section holds the crafts of the people she follows
        assertTrue(waitFor(() -> texts(home).contains("From people you follow") && texts(home).contains("Miso soup")));
        // the follow suggestions panel, open over it, hides it
        View panel = home.findViewById(R.id.onboard_follow_fragment_container);
        assertTrue(panel.isShown() && panel.getBackground().getOpacity() == PixelFormat.OPAQUE);
        // each tab's label reads whole, on one line
        TabLayout tabs = home.findViewById(R.id.tabs);
        for (int i = 0; i < 4; i++) {
            TextView label = tabs.getTabAt(i).getCustomView().findViewById(R.id.text_view);
            assertTrue(label.getText() + " is cut", label.getLineCount() == 1 && label.getPaint().measureText(label.getText().toString()) <= label.getWidth());
        }
    }
}
