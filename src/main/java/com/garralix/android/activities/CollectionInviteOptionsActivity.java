/*
 * Offers ways to invite people to a collection and returns the chosen one to the caller through
 * the activity result. The collection id comes from the intent, and its name and cover come from
 * CollectionFolderCache. The subject and body texts are built once in onCreate. The users option
 * returns at once with no data. Every other option asks the server for an invite token, builds a
 * Branch short link tagged with that option's channel string, and returns the subject and the body
 * with the link appended. The request code of the chosen option becomes the result code, so the
 * caller tells options apart by resultCode.
 */
package com.garralix.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.StringResources;
import com.garralix.android.http.helper.ApiCallback;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiRequest;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.util.DeviceUtils2;
import com.garralix.android.util.CollectionFolderCache;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.LoadingOverlay;
import com.garralix.android.util.Logger;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.StringUtils;
import com.garralix.android.util.ToastUtils;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectionInviteOptionsActivity extends BaseActivity {

    /**
     * Keys for the intent extras: the collection id is passed in, and the message subject and body
     * are returned in the result data.
     */
    public static String COLLECTION_ID_EXTRA = "com.garralix.android.activities.CollectionInviteOptionsActivity.COLLECTION_ID";
    public static String MESSAGE_SUBJECT_EXTRA = "com.garralix.android.activities.CollectionInviteOptionsActivity.MESSAGE_SUBJECT";
    public static String MESSAGE_BODY_EXTRA = "com.garralix.android.activities.CollectionInviteOptionsActivity.MESSAGE_BODY";

    /**
     * Each option's code is also passed to setResult as the result code.
     */
    public static int REQUEST_USERS = 9981;
    public static int REQUEST_EMAIL = 9982;
    public static int REQUEST_SMS = 9983;
    public static int REQUEST_COPY_LINK = 9984;
    public static int REQUEST_FACEBOOK = 9985;
    public static int REQUEST_MESSENGER = 9986;
    public static int REQUEST_WHATSAPP = 9987;
    public static int REQUEST_OTHERS = 9988;

    private String collectionName = "";

    private Button closeButton;
    private Button usersButton;
    private Button emailButton;
    private Button smsButton;
    private Button copyLinkButton;
    private Button facebookButton;
    private Button messengerButton;
    private Button whatsappButton;
    private Button othersButton;

    private LoadingOverlay progressHelper;

    /**
     * Set to -1 when the extra is missing. collection is null when the cache has no folder for
     * this id, and in that case collectionName stays empty.
     */
    private Long collectionId;
    private JSONObject collection;

    private String emailSubject = "";
    private String inviteBody = "";

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_collection_invite_options);
        // Makes the window fill the screen in both directions.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        progressHelper = new LoadingOverlay(this);

        collectionId = getIntent().getLongExtra(COLLECTION_ID_EXTRA, -1L);
        collection = CollectionFolderCache.findFolderById(collectionId);

        if (collection != null) {
            collectionName = collection.optString("name", "");
        }

        // Capitalizes the first letter of the craft name for the subject and body texts.
        final String craftName = StringUtils.capitalizeFirst(CraftApplication.getInstance().getCraftType().getCraftName());
        // Both texts take the collection name and the capitalised craft name as format arguments.
        // They are built once, and every channel reuses them.
        this.emailSubject = StringResources.getString(R.string.collection_invite_email_subject, collectionName, craftName);
        this.inviteBody = StringResources.getString(R.string.collection_invite_body, collectionName, craftName);

        closeButton = (Button) findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        usersButton = (Button) findViewById(R.id.btn_users);
        usersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareCollection(REQUEST_USERS, "");
            }
        });

        emailButton = (Button) findViewById(R.id.btn_email);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareCollection(REQUEST_EMAIL, "email");
            }
        });

        smsButton = (Button) findViewById(R.id.btn_sms);
        smsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareCollection(REQUEST_SMS, "sms");
            }
        });

        copyLinkButton = (Button) findViewById(R.id.btn_copy_link);
        copyLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareCollection(REQUEST_COPY_LINK, "copy_link");
            }
        });

        facebookButton = (Button) findViewById(R.id.btn_facebook);
        // Hidden, so this option cannot be picked, even though its listener is set below.
        facebookButton.setVisibility(View.GONE);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareCollection(REQUEST_FACEBOOK, "facebook");
            }
        });

        messengerButton = (Button) findViewById(R.id.btn_messenger);
        messengerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareCollection(REQUEST_MESSENGER, "messenger");
            }
        });

        whatsappButton = (Button) findViewById(R.id.btn_whatsapp);
        whatsappButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareCollection(REQUEST_WHATSAPP, "whatsapp");
            }
        });

        othersButton = (Button) findViewById(R.id.btn_others);
        othersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareCollection(REQUEST_OTHERS, "others");
            }
        });
    }

    /**
     * The progress overlay is shown before branching. On the network path it is dismissed when the
     * link callback or the error callback runs.
     */
    private void shareCollection(final int requestCode, final String channel) {
        progressHelper.show();
        if (requestCode == REQUEST_USERS) {
            // The users option returns its request code as the result with no data, and skips the
            // invite request.
            setResult(requestCode, null);
            finish();
        } else {
            // Asks the server to create an invite for this folder. The token in the response is
            // the key for the link built below.
            ApiHelper.getUnsecured("/api/secure/collection/folder/create-invite.json", "folderId", collectionId)
                    .enqueue(new ApiCallback() {
                        @Override
                        public void onStart(ApiRequest request) {

                        }

                        @Override
                        public void onSuccess(ApiResponse response) {
                            final JSONObject object = response.getJson();
                            if (object != null) {
                                // optString returns an empty string when the token is missing, so
                                // the identifier would then end in a bare "collection-invite/".
                                final String token = object.optString("token");
                                // The token, collection id, collection name and current user's id
                                // go into the link's metadata, next to the title and description
                                // texts.
                                BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
                                        .setCanonicalIdentifier("collection-invite/" + token)
                                        .setTitle(emailSubject)
                                        .setContentDescription(inviteBody)
                                        .setContentIndexingMode(BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC)
                                        .addContentMetadata("collection_invite_token", token)
                                        .addContentMetadata("collection_id", Long.toString(collectionId))
                                        .addContentMetadata("collection_name", collectionName)
                                        .addContentMetadata("user_id", SessionManager.getInstance().getUser().optString("id"));

                                if (collection != null) {
                                    final JSONArray coverMedia = collection.optJSONArray("coverMedias");
                                    // The link's preview image is the URL of the first cover
                                    // media. It is used only when the cached collection has at
                                    // least one cover.
                                    if (coverMedia != null && coverMedia.length() > 0) {
                                        String imageUrl = coverMedia.optJSONObject(0).optString("url");
                                        if (imageUrl != null) {
                                            branchUniversalObject.setContentImageUrl(imageUrl);
                                        }
                                    }
                                }

                                // The channel is the string that the option's listener passed in,
                                // and every link is tagged with the collection_invite feature.
                                io.branch.referral.util.LinkProperties linkProperties = new io.branch.referral.util.LinkProperties()
                                        .setChannel(channel)
                                        .setFeature("collection_invite");

                                // Create the invite link and hand it back to the caller
                                branchUniversalObject.generateShortUrl(CollectionInviteOptionsActivity.this,
                                        linkProperties, new Branch.BranchLinkCreateListener() {
                                            @Override
                                            public void onLinkCreate(String url, io.branch.referral.BranchError error) {

                                                // Dismissed before the error check, so the overlay
                                                // goes away whether or not the link was created.
                                                progressHelper.dismiss();

                                                if (error == null) {
                                                    // The copy-link option also copies the URL to the
                                                    // clipboard and shows a toast. It still returns a
                                                    // result and finishes like the other options.
                                                    if (requestCode == REQUEST_COPY_LINK) {
                                                        DeviceUtils2.copyToClipboard(CollectionInviteOptionsActivity.this, url);
                                                        ToastUtils.showToastResource(CollectionInviteOptionsActivity.this, R.string.link_copied_to_clipboard);
                                                    }

                                                    // The link is joined to the body with " - ", so a
                                                    // body B and a link L give "B - L".
                                                    final String messageBody = inviteBody + " - " + url;

                                                    Intent intent = new Intent();
                                                    intent.putExtra(MESSAGE_SUBJECT_EXTRA, emailSubject);
                                                    intent.putExtra(MESSAGE_BODY_EXTRA, messageBody);

                                                    // The request code doubles as the result code, and
                                                    // the result data carries the subject and the
                                                    // message body.
                                                    setResult(requestCode, intent);

                                                    finish();
                                                } else {
                                                    // When link creation fails, the activity stays open
                                                    // and shows the error, so the user can pick an
                                                    // option again.
                                                    ToastUtils.showToast(CollectionInviteOptionsActivity.this,
                                                            error.getMessage());
                                                }
                                            }
                                        });
                            }
                        }

                        @Override
                        public void onError(ApiResponse response) {
                            // Dismisses the overlay and logs the response text. A dialog is shown
                            // only when the response carries a failure.
                            progressHelper.dismiss();

                            Logger.log("onFailure - " + response.getText());
                            if (response.getFailure() != null) {
                                DialogHelper.showResponseError(CollectionInviteOptionsActivity.this,
                                        response.getFailure());
                            }
                        }
                    });
        }
    }
}
