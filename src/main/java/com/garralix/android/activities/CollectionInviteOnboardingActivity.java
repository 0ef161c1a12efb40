/*
 * Shows an invitation screen with the inviting user's name and avatar, plus a card that previews
 * the shared collection, fetched by its invite token. The user comes from IntentCache, read from
 * the intent or the saved state. The token comes from the intent extra, with the saved bundle as a
 * fallback, and onSaveInstanceState writes the user, id and token back. The card stays transparent
 * until the collection request succeeds. The callback then fills in the cover grid, member
 * avatars, title and item count, and fades the card in. Tapping the sign-in button or the card
 * finishes this screen and opens the sign-up screen.
 */
package com.garralix.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.http.helper.ApiCallback;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiRequest;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.IntentCache;
import com.garralix.android.util.UserAvatarUtils;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.ImageViewGrid;
import com.garralix.android.views.components.ImageViewVerticalGrid;
import com.garralix.android.views.components.SquareFrameLayout;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectionInviteOnboardingActivity extends BaseActivity {

    /**
     * Attaches the user through IntentCache and adds the token as an extra; onCreate reads both
     * back.
     */
    public static void start(Context context, JSONObject user, String token) {
        Intent intent = new Intent(context, CollectionInviteOnboardingActivity.class);
        IntentCache.attachUser(intent, user);
        intent.putExtra("token", token);
        context.startActivity(intent);
    }

    private JSONObject user;
    /**
     * Holds the user's id so onSaveInstanceState can store it.
     */
    private Long userId;

    private String token;

    private TextView titleView;
    private CustomImageView avatarView;

    private View cardContainer;

    private ImageViewGrid coverGrid;
    private ImageViewVerticalGrid membersGrid;
    private TextView titleTextView;
    private TextView subtitleTextView;
    private SquareFrameLayout imageContainer;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Exceptions here are logged and swallowed, so super.onSaveInstanceState always runs. Once
        // one is thrown, the entries after it are not written.
        try {
            outState.putString("user", user.toString());
            outState.putLong("userId", userId);
            outState.putString("token", token);
        } catch (Exception e) {
            Log.e("craft", "error saving instance", e);
            CrashReporter.logException(e);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_collection_invite_oboarding);

        cardContainer = findViewById(R.id.collection_card_container);
        // Both card layers get match-parent width and wrap-content height, so the card takes its
        // height from its content.
        cardContainer.findViewById(R.id.main_layout).setLayoutParams(
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        cardContainer.findViewById(R.id.card_view_content_container).setLayoutParams(
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final View cardContent = cardContainer.findViewById(R.id.card_view_content_container);
        // Runs on every global layout and copies the content's measured height into the
        // container's layout parameters, so the container follows the content's size.
        cardContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                cardContainer.getLayoutParams().height = cardContent.getMeasuredHeight();
            }
        });
        // Kept transparent until the success callback fades it in. After a failed request it stays
        // hidden.
        cardContainer.setAlpha(0);

        titleView = (TextView) findViewById(R.id.tf_title);

        avatarView = (CustomImageView) findViewById(R.id.user_avatar);

        coverGrid = (ImageViewGrid) findViewById(R.id.image_view);
        membersGrid = (ImageViewVerticalGrid) findViewById(R.id.image_view_vertical_grid);
        // Rounds the member avatars with a 40dp corner radius, converted to pixels for this
        // display.
        membersGrid.setCornerRadius(DisplayUtils.dpToPx(this, 40));

        titleTextView = (TextView) findViewById(R.id.title_text_view);
        subtitleTextView = (TextView) findViewById(R.id.subtitle_text_view);

        imageContainer = (SquareFrameLayout) findViewById(R.id.image_view_container);
        // Hide bookmark icon
        final View bookmarkView = findViewById(R.id.icon_text_view_bookmark);
        bookmarkView.setVisibility(View.GONE);

        final View checkView = findViewById(R.id.icon_text_view_check);
        checkView.setVisibility(View.GONE);

        imageContainer.setDefaultDimenSpec(0);

        // The cover image size is the card width from its layout parameters, minus two small and
        // two large spacings. For example, 1000px with 8px and 24px spacings gives 1000 - (16 +
        // 48) = 936px for each side.
        final int coverSize = cardContainer.getLayoutParams().width -
                (AppResources.getDimensionPixelSize(R.dimen.spacing_small) * 2 +
                        AppResources.getDimensionPixelSize(R.dimen.spacing_large) * 2);

        // When no user is found, nothing is loaded and the card stays hidden, but the sign-up
        // listeners below are still set.
        JSONObject user = IntentCache.getUser(getIntent(), saved);

        if (user != null) {
            this.user = user;
            this.userId = this.user.optLong("id");

            titleView.setText(StringResources.getString(R.string.invitation_onboarding_message, user.optString("name", "")));
            UserAvatarUtils.loadAvatarForView(avatarView, user);

            // The token is taken from the intent first. The saved bundle is read only when there
            // is no intent.
            if (getIntent() != null) {
                token = getIntent().getStringExtra("token");
            } else if (saved != null) {
                token = saved.getString("token", null);
            }

            if (token != null) {
                ApiHelper.getUnsecured("/api/collection/folder/get-by-invite.json", "token", token).enqueue(new ApiCallback() {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        final JSONObject json = response.getJson();
                        if (json != null) {
                            final JSONArray coverMedia = json.optJSONArray("coverMedias");
                            // The cover grid is shown only when coverMedias has at least one
                            // entry. Otherwise it is made invisible, which keeps its space in the
                            // card.
                            if (coverMedia != null && (coverMedia == null || coverMedia.length() > 0)) {
                                coverGrid.setVisibility(View.VISIBLE);
                                coverGrid.setImages(coverMedia, coverSize, coverSize);
                            } else {
                                coverGrid.setVisibility(View.INVISIBLE);
                            }

                            final JSONArray accessList = json.optJSONArray("accessList");
                            // Member avatars are shown only when more than one entry has access:
                            // two entries show the grid, while one hides it and frees its space.
                            if (accessList != null && accessList.length() > 1) {
                                membersGrid.setVisibility(View.VISIBLE);
                                membersGrid.setAvatars(accessList,
                                        membersGrid.getLayoutParams().width,
                                        membersGrid.getLayoutParams().height);
                            } else {
                                membersGrid.setVisibility(View.GONE);
                            }

                            String title = json.optString("name");
                            // A missing or empty name falls back to the untitled string.
                            if (TextUtils.isEmpty(title)) {
                                title = StringResources.getString(R.string.untitled);
                            }

                            titleTextView.setText(title);

                            final JSONArray rootIds = json.optJSONArray("craftItemRootIds");

                            // The count is the number of root ids. One uses the singular string,
                            // three gives the n_items string with 3, and a missing array is shown
                            // as 0 items.
                            if (rootIds != null) {
                                subtitleTextView.setText(rootIds.length() == 1 ?
                                        StringResources.getString(R.string.one_item) :
                                        StringResources.getString(R.string.n_items, rootIds.length()));
                            } else {
                                subtitleTextView.setText(StringResources.getString(R.string.n_items, 0));
                            }

                            ViewAnimations.fadeIn(cardContainer);
                        }
                    }

                    @Override
                    public void onStart(ApiRequest request) { }

                    @Override
                    public void onError(ApiResponse response) {
                        // An error dialog is shown only when the response carries a failure. In
                        // either case the card stays transparent.
                        if (response.getFailure() != null) {
                            DialogHelper.showResponseError(getActivity(), response.getFailure());
                        }
                    }
                });
            }
        }

        View.OnClickListener signUpListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes this screen before starting sign-up, so going back from sign-up does
                // not return here.
                finish();
                OnboardingSignupActivity.start(getActivity());
            }
        };

        findViewById(R.id.btn_signin).setOnClickListener(signUpListener);
        cardContainer.findViewById(R.id.touch_view).setOnClickListener(signUpListener);
    }
}
