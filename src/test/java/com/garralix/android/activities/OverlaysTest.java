/*
 * Opens small screens one after another directly with Robolectric and checks each by its texts,
 * its result or whether it finishes. Behaviour that depends on time, the slide turn and the hint's
 * self-closing, is driven by idling the main looper for a set span rather than by waitFor.
 * ForumsTest.row finds a view by its text, both among the welcome slides and on the community
 * screen. debugScreensListWhatTheyAreGiven adds an entry to the shared Logger.descriptions list
 * and clears it in a finally block, so the entry can't leak into other tests.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.garralix.android.AppTestBase;
import com.garralix.android.R;
import com.garralix.android.util.Logger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Overlays and hints: the welcome slides lead to sign-up, the editor overlays hand back
 * the choice made, the screenshot hint shows its step and closes itself, the community screen
 * goes from the forums to a forum's threads, and the debug screens list what they are given.
 */
public class OverlaysTest extends AppTestBase {

    @Test
    public void welcomeSlidesLeadToSignup() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        OnboardingSignupActivity.start(from);
        OnboardingSignupActivity signup = Robolectric.buildActivity(OnboardingSignupActivity.class,
                Shadows.shadowOf(from).getNextStartedActivity()).setup().get();
        ViewPager pager = signup.findViewById(R.id.view_pager);
        assertTrue(waitFor(() -> texts(pager).contains("Discover step-by-step craft projects from makers around the world.")));
        // false switches slides without smooth scrolling, so the second slide is in place straight
        // away.
        pager.setCurrentItem(1, false);
        assertTrue(waitFor(() -> texts(pager).contains("Save the projects you love to your collections.")));
        // tapping a slide turns to the sign-up page
        android.view.View text = ForumsTest.row(pager, "Save the projects you love to your collections.");
        // Climbs from the matched text view to the pager's direct child, the slide's page, which
        // holds container_view.
        while (text.getParent() != pager) {
            text = (android.view.View) text.getParent();
        }
        text.findViewById(R.id.container_view).performClick();
        // Idles the main looper for two seconds of simulated time, running delayed work the click
        // queued before the index is read.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        // Tapping slide 1 jumps to index 3, the sign-up page, rather than to the next slide.
        assertEquals(3, pager.getCurrentItem());
    }

    /** Taps a button of an editor overlay and gives the choice it finishes with. */
    private String choice(Class<? extends Activity> overlay, int button) {
        // Built without an intent; the overlay is expected to be shown once setup returns, so no
        // waitFor is used.
        Activity screen = Robolectric.buildActivity(overlay).setup().get();
        assertTrue(screen.findViewById(R.id.editor_onboarding_overlay_view).isShown());
        screen.findViewById(button).performClick();
        ShadowActivity shadow = Shadows.shadowOf(screen);
        // The click must finish the overlay during the click itself; the result code and the
        // result intent's action are what the caller gets back.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The choice travels as the result intent's action string, for example write, record or
        // close.
        return shadow.getResultIntent().getAction();
    }

    @Test
    public void editorOverlaysHandBackTheChoice() throws Exception {
        signIn("maria");
        assertEquals("write", choice(EditorOnboardingOverlayActivity.class, R.id.editor_onboarding_overlay_view_btn_write));
        assertEquals("record", choice(EditorOnboardingOverlayActivity.class, R.id.editor_onboarding_overlay_view_btn_record));
        // The base overlay class is checked only for its close button.
        assertEquals("close", choice(BaseEditorOnboardingOverlayActivity.class, R.id.editor_onboarding_overlay_view_btn_close));
        EditorOnboardingOverlayActivity overlay = Robolectric.buildActivity(EditorOnboardingOverlayActivity.class).setup().get();
        // Back finishes the overlay with the same close action as the close button.
        overlay.onBackPressed();
        assertEquals("close", Shadows.shadowOf(overlay).getResultIntent().getAction());
    }

    @Test
    public void screenshotHintShowsItsStepAndClosesItself() throws Exception {
        // number 3 selects the hint step whose texts include create and the line about recording
        // videos.
        Intent intent = new Intent().putExtra("number", 3);
        Activity hint = Robolectric.buildActivity(ScreenshotActivity.class, intent).setup().get();
        assertTrue(waitFor(() -> texts(hint).contains("create") && texts(hint).contains("record and edit videos of your crafts")));
        // Four seconds of looper time pass the hint's delayed close, with autoDismiss left unset.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
        assertTrue(hint.isFinishing());
        // With autoDismiss false and no number, the hint shows the discover text and must still be
        // open after five seconds.
        Activity kept = Robolectric.buildActivity(ScreenshotActivity.class, new Intent().putExtra("autoDismiss", false)).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertTrue(texts(kept).contains("discover"));
        assertFalse(kept.isFinishing());
    }

    @Test
    public void communityGoesFromForumsToThreads() throws Exception {
        signIn("maria");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CommunityActivity.start(host);
        // The intent is kept so the screen can be built a second time from it below.
        Intent intent = Shadows.shadowOf(host).getNextStartedActivity();
        Activity community = Robolectric.buildActivity(CommunityActivity.class, intent).setup().get();
        assertTrue(waitFor(() -> texts(community).contains("Baking")));
        ForumsTest.row(community.getWindow().getDecorView(), "Baking").performClick();
        assertTrue(waitFor(() -> texts(community).contains("My starter smells of nail polish")));
        // opened again, it shows the forum last shown
        Activity again = Robolectric.buildActivity(CommunityActivity.class, intent).setup().get();
        assertTrue(waitFor(() -> texts(again).contains("My starter smells of nail polish")));
    }

    @Test
    public void debugScreensListWhatTheyAreGiven() throws Exception {
        Logger.descriptions.add("GET /api/forum/list.json 200");
        try {
            Activity calls = Robolectric.buildActivity(DebugApiCallsActivity.class).setup().get();
            RecyclerView list = calls.findViewById(R.id.recycler_view);
            assertTrue(waitFor(() -> texts(list).contains("GET /api/forum/list.json 200")));
            // Clicking the first row shares its text through a chooser whose wrapped intent
            // carries the exact description.
            list.getChildAt(0).performClick();
            Intent share = Shadows.shadowOf(calls).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, share.getAction());
            assertEquals("GET /api/forum/list.json 200", share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        } finally {
            Logger.descriptions.clear();
        }
        Activity top = Robolectric.buildActivity(TopTestActivity.class).setup().get();
        // Only checks that TopTestActivity builds and has a recycler_view.
        assertTrue(top.findViewById(R.id.recycler_view) != null);
    }
}
