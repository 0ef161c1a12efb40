package com.garralix.android.activities;

import android.content.Intent;
import android.net.Uri;

import com.garralix.android.AppTestBase;
import com.garralix.android.R;
import com.garralix.android.common.crafts.CraftType;
import com.garralix.android.util.BranchHelper;
import com.garralix.stubserver.Model;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Links: a web link to the site (or one of the app's own scheme), opened on the phone,
 * starts the home screen, which routes it to the craft or the discussion it names, fetched from
 * the server; a discussion the server doesn't have gets its answer. Of the site's links, only the
 * link service's short ones are the app's.
 */
public class DeepLinkTest extends AppTestBase {

    /** Opens a link as a browser hands it to the phone: a VIEW intent that the home screen's filter takes. */
    static ActivityController<HomeActivity> open(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(HomeActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);
        return Robolectric.buildActivity(HomeActivity.class, view).setup();
    }

    /** Waits for the next screen the home screen starts. */
    private Intent nextScreen(HomeActivity home) throws Exception {
        Intent[] next = new Intent[1];
        assertTrue(waitFor(() -> (next[0] = Shadows.shadowOf(home).getNextStartedActivity()) != null));
        return next[0];
    }

    @Test
    public void craftAndDiscussionLinksOpenTheirScreens() throws Exception {
        signIn("maria");
        Map<Long, Model.Craft> crafts = ReflectionHelpers.getField(server.getStore(), "crafts");
        Model.Craft soup = crafts.values().stream().filter(c -> "Miso soup".equals(c.title)).findFirst().get();

        Intent craft = nextScreen(open("https://sample.example/crafts/miso-soup-" + soup.id).get());
        assertEquals(CraftItemTabActivity.class.getName(), craft.getComponent().getClassName());
        android.app.Activity craftScreen = Robolectric.buildActivity(CraftItemTabActivity.class, craft).setup().get();
        assertTrue(waitFor(() -> texts(craftScreen).contains("Miso soup")));
        // the app's own scheme names it by its id
        Intent appLink = nextScreen(open(RuntimeEnvironment.getApplication().getString(R.string.branch_scheme) + "://show/item/" + soup.id).get());
        assertEquals(CraftItemTabActivity.class.getName(), appLink.getComponent().getClassName());

        Map<Long, Model.Thread> threads = ReflectionHelpers.getField(server.getStore(), "threads");
        Model.Thread thread = threads.values().stream().filter(t -> !t.isPrivate && !t.deleted).findFirst().get();
        Intent discussion = nextScreen(open("https://www.sample.example/discussions/" + thread.id).get());
        assertEquals(ForumThreadCommentsListActivity.class.getName(), discussion.getComponent().getClassName());
        android.app.Activity discussionScreen = Robolectric.buildActivity(ForumThreadCommentsListActivity.class, discussion).setup().get();
        assertTrue(waitFor(() -> texts(discussionScreen).contains(thread.title)));
    }

    /** A craft's address on the site is left to the browser; the link service's short link to it opens the craft. */
    @Test
    public void craftsShortLinkOpensTheCraftAndItsSiteAddressTheBrowser() throws Exception {
        signIn("maria");
        Intent site = new Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example/@maria/lemon-tart-1013"))
                .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(site, 0));
        JSONObject tart = api("/api/item/get.json", "id", "1013").getJSONObject("result");
        String[] link = new String[1];
        BranchHelper.createCraftItemLink(CraftType.find(tart.getString("vertical")), tart, (url, error) -> link[0] = url);
        assertTrue(waitFor(() -> link[0] != null));
        assertEquals(CraftItemActivity.class.getName(), nextScreen(open(link[0]).get()).getComponent().getClassName());
    }

    @Test
    public void linkToAMissingDiscussionSaysSo() throws Exception {
        signIn("maria");
        open("https://sample.example/discussions/999999");
        assertTrue(waitFor(() -> "This discussion could not be found.".equals(ShadowToast.getTextOfLatestToast())));
    }
}
