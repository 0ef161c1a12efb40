/*
 * Checks the content settings screen against the stub server. The test seeds the member's email
 * subscription set in the server store, starts the screen through its own start helper, and then
 * locates option buttons by row title and label. An option counts as selected when its text is
 * white. Each tap is checked by polling that same store set, so the server side is read without an
 * API call.
 */
package com.garralix.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garralix.android.AppTestBase;
import com.garralix.android.R;
import com.garralix.stubserver.Model;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Content settings: ContentSettingsActivity shows the member's email subscriptions
 * (email/content/subscriptions), a digest group as Off/Daily/Weekly and a single email as Off/On,
 * each set to what the server has; a tap moves the subscription on the server.
 */
public class ContentSettingsTest extends AppTestBase {

    /** The option button labelled label in the row titled title. */
    private static TextView option(Activity settings, String title, String label) {
        // Scans every row of content_layout for a matching title; the first child of that row's
        // segment_view holds the option buttons. It returns null while the rows are not built or
        // when no label matches, which is what the first wait polls on.
        ViewGroup rows = settings.findViewById(R.id.content_layout);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.text_view_title)).getText().toString())) {
                ViewGroup buttons = (ViewGroup) ((ViewGroup) row.findViewById(R.id.segment_view)).getChildAt(0);
                for (int j = 0; j < buttons.getChildCount(); j++) {
                    if (label.equals(((TextView) buttons.getChildAt(j)).getText().toString())) {
                        return (TextView) buttons.getChildAt(j);
                    }
                }
            }
        }
        return null;
    }

    /** The selected option shows white text. */
    private static boolean selected(TextView option) {
        // Selection is read only from the text colour, so a style change to the segments changes
        // what this reports.
        return option.getCurrentTextColor() == Color.WHITE;
    }

    @Test
    public void subscriptionsAreShownAndChanged() throws Exception {
        signIn("maria");
        // This is the store's own set, so later contains checks see each change the screen sends.
        Set<String> subscriptions = server.getStore().findUser("maria").emailSubscriptions;
        subscriptions.addAll(List.of("digest_weekly", "comments"));
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ContentSettingsActivity.start(from);
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity settings = Robolectric.buildActivity(ContentSettingsActivity.class, intent).setup().visible().get();

        assertTrue(waitFor(() -> option(settings, "Comments", "On") != null));
        assertTrue(selected(option(settings, "Digest", "Weekly")));
        assertTrue(selected(option(settings, "Comments", "On")));

        // Choosing Daily must also remove digest_weekly, since a digest row holds one value at a
        // time.
        option(settings, "Digest", "Daily").performClick();
        assertTrue(waitFor(() -> subscriptions.contains("digest_daily")));
        assertTrue(!subscriptions.contains("digest_weekly") && selected(option(settings, "Digest", "Daily")));

        option(settings, "Comments", "Off").performClick();
        assertTrue(waitFor(() -> !subscriptions.contains("comments")));
        // After both taps, only the daily digest remains: weekly was replaced and comments
        // removed.
        assertEquals(Set.of("digest_daily"), Set.copyOf(subscriptions));
    }
}
