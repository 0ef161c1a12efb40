package com.garralix.android.activities;

import android.content.Intent;
import android.net.Uri;

import com.garralix.android.AppTestBase;
import com.garralix.android.R;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.receivers.CraftInstallListener;
import com.garralix.android.util.SessionManager;
import com.garralix.stubserver.Model;

import io.branch.referral.Branch;
import io.branch.referral.network.BranchRemoteInterface;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 27, links: a web link to the site (or one of the app's own scheme), opened on the phone,
 * starts the home screen, which routes it to the craft or the discussion it names, fetched from
 * the server; a discussion the server doesn't have gets its answer. A Branch invite link, opened
 * after the install that its referrer names, shows the invitation to the collection.
 */
public class DeepLinkTest extends AppTestBase {

    /** The Branch instance the invite test gave a key and an answering service is not kept for others. */
    @After
    public void forgetBranch() {
        ReflectionHelpers.setStaticField(Branch.class, "branchReferral_", null);
    }

    /** Opens a link as the phone does: a VIEW intent that the home screen's filter takes. */
    private HomeActivity open(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(HomeActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);
        return Robolectric.buildActivity(HomeActivity.class, view).setup().get();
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

        Intent craft = nextScreen(open("https://sample.example/crafts/miso-soup-" + soup.id));
        assertEquals(CraftItemTabActivity.class.getName(), craft.getComponent().getClassName());
        android.app.Activity craftScreen = Robolectric.buildActivity(CraftItemTabActivity.class, craft).setup().get();
        assertTrue(waitFor(() -> texts(craftScreen).contains("Miso soup")));
        // the app's own scheme names it by its id
        Intent appLink = nextScreen(open(RuntimeEnvironment.getApplication().getString(R.string.branch_scheme) + "://show/item/" + soup.id));
        assertEquals(CraftItemTabActivity.class.getName(), appLink.getComponent().getClassName());

        Map<Long, Model.Thread> threads = ReflectionHelpers.getField(server.getStore(), "threads");
        Model.Thread thread = threads.values().stream().filter(t -> !t.isPrivate && !t.deleted).findFirst().get();
        Intent discussion = nextScreen(open("https://www.sample.example/discussions/" + thread.id));
        assertEquals(ForumThreadCommentsListActivity.class.getName(), discussion.getComponent().getClassName());
        android.app.Activity discussionScreen = Robolectric.buildActivity(ForumThreadCommentsListActivity.class, discussion).setup().get();
        assertTrue(waitFor(() -> texts(discussionScreen).contains(thread.title)));
    }

    @Test
    public void linkToAMissingDiscussionSaysSo() throws Exception {
        signIn("maria");
        open("https://sample.example/discussions/999999");
        assertTrue(waitFor(() -> "This discussion could not be found.".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void branchInviteLinkAfterInstallShowsTheInvitation() throws Exception {
        signIn("maria");
        JSONObject maria = SessionManager.getInstance().getUser();
        long soups = ApiHelper.post("/api/secure/collection/folder/create.json", "type", 2, "name", "Soups").loadResponse().getJson().getLong("id");
        String token = ApiHelper.post("/api/secure/collection/folder/create-invite.json", "folderId", soups).loadResponse().getResult().getString("token");
        SessionManager.getInstance().logout(RuntimeEnvironment.getApplication());

        // the store installs the app with the link's click in its referrer
        Intent install = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "link_click_id=click-7");
        new CraftInstallListener().onReceive(RuntimeEnvironment.getApplication(), install);

        // Branch's link service can't be reached here: its session request is answered with the link's data
        JSONObject link = new JSONObject().put("~feature", "collection_invite").put("collection_invite_token", token)
                .put("user_id", maria.getLong("id")).put("collection_id", soups).put("+clicked_branch_link", true);
        List<JSONObject> sent = new ArrayList<>();
        Branch branch = Branch.getAutoInstance(RuntimeEnvironment.getApplication(), "key_test_garralix");
        branch.setBranchRemoteInterface(new BranchRemoteInterface() {
            @Override
            public BranchResponse doRestfulGet(String url) {
                return new BranchResponse("{}", 200);
            }

            @Override
            public BranchResponse doRestfulPost(String url, JSONObject payload) {
                sent.add(payload);
                return new BranchResponse("{\"session_id\":\"1\",\"identity_id\":\"2\",\"device_fingerprint_id\":\"3\",\"link\":\"https://garralix.example/l\",\"data\":"
                        + JSONObject.quote(link.toString()) + "}", 200);
            }
        });

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example/invite")).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(DeepLinkActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(view, 0).activityInfo.name);
        DeepLinkActivity deepLink = Robolectric.buildActivity(DeepLinkActivity.class, view).setup().get();
        Intent[] next = new Intent[1];
        assertTrue(waitFor(() -> (next[0] = Shadows.shadowOf(deepLink).getNextStartedActivity()) != null));
        assertEquals("click-7", sent.get(0).optString("link_identifier"));
        assertEquals(CollectionInviteOnboardingActivity.class.getName(), next[0].getComponent().getClassName());
        android.app.Activity invite = Robolectric.buildActivity(CollectionInviteOnboardingActivity.class, next[0]).setup().get();
        assertTrue(waitFor(() -> texts(invite).contains("Soups")));
    }
}
