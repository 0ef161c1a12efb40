/*
 * Starts sharing and invite flows for craft items. shareItem builds a message from the item's
 * title and URL, then either sends a video through a system chooser or shares plain text, and logs
 * an analytics event after either path. inviteFriends shows a loading overlay while a Branch link
 * is created asynchronously; the listener then dismisses the overlay and either opens the Facebook
 * invite dialog and reports success, or shows a toast and reports an error.
 */
package com.garralix.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.StringResources;
import com.garralix.android.http.helper.ApiCallback;
import com.facebook.share.model.AppInviteContent;

import io.branch.referral.Branch;

import org.json.JSONObject;

public class ExperienceLauncher {

    // Actions //

    /** Shares an item: the given video if present, otherwise the message body with the item's URL as text */
    public static void shareItem(Context context, JSONObject item, Uri itemVideoUri) {
        StringUtils.capitalizeFirst(CraftApplication.getInstance().getCraftType().getCraftName());

        String itemTitle = item.optString("title");
        String messageBody = StringResources.getString(R.string.share_item_message_body_small, itemTitle);
        String itemUrl = ImageHelper.buildCraftUrl(item.optString("url"));

        if (itemVideoUri != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("video/*");
            // The subject is the video URI's last path segment, such as its file name.
            intent.putExtra(Intent.EXTRA_SUBJECT, itemVideoUri.getLastPathSegment());
            intent.putExtra(Intent.EXTRA_STREAM, itemVideoUri);
            intent.putExtra(Intent.EXTRA_TEXT, messageBody);
            intent.putExtra(Intent.EXTRA_TITLE, messageBody);

            // From Nougat on, the app picked in the chooser needs this grant to read the video
            // URI.
            if (DeviceUtils.isNougatOrLater()) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            context.startActivity(Intent.createChooser(intent, itemTitle));
        } else {
            // Without a video, the body and the URL are joined as plain text, as in "body - url".
            IntentLauncher.shareTextWithChooser(context, itemTitle, messageBody + " - " + itemUrl);
        }
        // optLong yields 0 when the item has no "id".
        AnalyticsHelper.logEventAsync(
                "Share Craft Item",
                new Object[]{"Item ID", item.optLong("id"),
                "Item Title", item.optString("title")});
    }

    /** Opens the Facebook invite dialog. A Branch link is generated for sharing. */
    public static void inviteFriends(
            final Activity activity,
            final LoadingOverlay loadingOverlay,
            final ApiCallback callback) {
        // When the dialog cannot be shown, the method returns without showing the overlay or
        // calling the callback.
        if (com.facebook.share.widget.AppInviteDialog.canShow()) {
            loadingOverlay.show();

            BranchHelper.sendFacebookInvite(activity, new Branch.BranchLinkCreateListener() {
                @Override
                public void onLinkCreate(String branchUrl, io.branch.referral.BranchError error) {
                    // The overlay is dismissed before either outcome, so it never stays visible
                    // after link creation ends.
                    loadingOverlay.dismiss();

                    if (error == null) {
                        AppInviteContent content = new AppInviteContent.Builder()
                                .setApplinkUrl(branchUrl)
                                .setPreviewImageUrl("https://app.example/static/img/vertical/cooking/featured.png")
                                .build();

                        com.facebook.share.widget.AppInviteDialog.show(activity, content);

                        // The callback is optional and always receives null.
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    } else {
                        ToastUtils.showToast(activity, error.getMessage());
                        if (callback != null) {
                            callback.onError(null);
                        }
                    }
                }
            });
        }
    }

}
