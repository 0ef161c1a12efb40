/*
 * Row variant of the collection card that spreads cover medias over three image grids split by
 * dividers, draws up to maxAvatars overlapping user avatars with a count badge, and shows a short
 * relative last-updated date. bind runs the parent bind, which dispatches to the bindCoverMedias
 * and bindAccessList overrides here, and then sets the date. Grid height comes from resources in
 * the constructor, and avatar views are created lazily and kept as children of avatarsContainer,
 * so later binds reuse them by index.
 */
package com.garralix.android.views.cards;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.StringUtils;
import com.garralix.android.util.UserAvatarUtils;
import com.garralix.android.views.adapters.PagedListAdapter;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.components.ImageViewGrid;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectionRowHolder extends CollectionCardHolder {
    View avatarsBadgeContainer;
    TextView avatarsBadgeText;
    View dividerBottom;
    View dividerTop;
    /**
     * Upper limit on avatar views drawn; the badge still shows the full count.
     */
    int maxAvatars = 3;
    protected FrameLayout avatarsContainer;
    protected ImageViewGrid bottomGrid;
    protected TextView dateText;
    /**
     * Pixel gap subtracted from imageWidth per divider when the row is split into two or three
     * grids.
     */
    int dividerSpacing;
    int avatarSize;
    int avatarMargin;
    /**
     * Height used for every grid image, fixed once per holder.
     */
    int gridHeight;
    protected TextView privateText;
    protected IconTextView privateIconText;
    protected ImageViewGrid topGrid;

    public CollectionRowHolder(View view, boolean showBookmark, int imageWidth, int imageHeight) {
        super(view, showBookmark, imageWidth, imageHeight);
        // When the default_orientation integer resource is 0 or 2, the grid height is twice the
        // dimension resource; any other value uses it as is.
        int orientation = AppResources.getInteger(R.integer.default_orientation);
        if (orientation == 0 || orientation == 2) {
            this.gridHeight = AppResources.getDimensionPixelSize(R.dimen.collection_row_image_grid_height) * 2;
        } else {
            this.gridHeight = AppResources.getDimensionPixelSize(R.dimen.collection_row_image_grid_height);
        }
        this.avatarSize = DisplayUtils.dpToPx(view.getContext(), 36);
        this.avatarMargin = DisplayUtils.dpToPx(view.getContext(), 12);
        this.dividerSpacing = AppResources.getDimensionPixelSize(R.dimen.image_grid_divider_spacing);
        this.dividerTop = view.findViewById(R.id.divider_horizontal_1);
        this.dividerBottom = view.findViewById(R.id.divider_horizontal_2);
        this.topGrid = (ImageViewGrid) view.findViewById(R.id.image_view_2);
        this.bottomGrid = (ImageViewGrid) view.findViewById(R.id.image_view_3);
        // Backgrounds are cleared on all three grids, including the inherited cover grid, so empty
        // grid cells show no background.
        this.coverGrid.clearBackgrounds();
        this.topGrid.clearBackgrounds();
        this.bottomGrid.clearBackgrounds();
        this.avatarsContainer = (FrameLayout) view.findViewById(R.id.avatars_container);
        this.dateText = (TextView) view.findViewById(R.id.date_text_view);
        this.privateText = (TextView) view.findViewById(R.id.private_text_view);
        this.privateIconText = (IconTextView) view.findViewById(R.id.private_icon_text_view);
        this.avatarsBadgeContainer = view.findViewById(R.id.avatars_badge_container);
        // The badge container is always visible; only its text changes per bind.
        this.avatarsBadgeContainer.setVisibility(View.VISIBLE);
        this.avatarsBadgeText = (TextView) view.findViewById(R.id.avatars_badge_text_view);
        this.privateText.setVisibility(View.GONE);
        this.privateIconText.setVisibility(View.GONE);
    }

    /**
     * super.bind calls this class's bindCoverMedias and bindAccessList through overriding; a
     * missing lastUpdated reads as 0 before formatting.
     */
    @Override
    public void bind(JSONObject json, int position, final PagedListAdapter.OnItemClickListener listener) {
        super.bind(json, position, listener);
        this.dateText.setText(StringUtils.formatRelativeTimeShort(CraftLocale.getDefault(), json.optLong("lastUpdated")));
    }

    /**
     * Splits the row among the cover, top and bottom grids by media count: 0 hides all of them, 1
     * uses the cover grid alone at full width, 2 uses cover and top, and 3 or more use all three.
     */
    @Override
    public void bindCoverMedias(JSONArray coverMedias) {
        this.coverGrid.clearImages();
        this.topGrid.clearImages();
        this.bottomGrid.clearImages();
        // For a null array the three grids are only cleared; their visibility and the dividers
        // keep the state from the previous bind.
        if (coverMedias != null) {
            int mediaCount = coverMedias.length();
            int imageWidth = this.imageWidth;
            // An empty array removes all grids and both dividers from layout.
            if (mediaCount <= 0) {
                this.coverGrid.setVisibility(View.GONE);
                this.topGrid.setVisibility(View.GONE);
                this.bottomGrid.setVisibility(View.GONE);
                this.dividerTop.setVisibility(View.GONE);
                this.dividerBottom.setVisibility(View.GONE);
                return;
            }
            this.coverGrid.setVisibility(View.VISIBLE);
            // One media fills the cover grid at the full imageWidth.
            if (mediaCount == 1) {
                this.coverGrid.setImages(coverMedias, this.imageWidth, this.gridHeight);
                this.topGrid.setVisibility(View.GONE);
                this.bottomGrid.setVisibility(View.GONE);
                this.dividerTop.setVisibility(View.GONE);
                this.dividerBottom.setVisibility(View.GONE);
            } else if (mediaCount == 2) {
                this.dividerTop.setVisibility(View.VISIBLE);
                this.dividerBottom.setVisibility(View.GONE);
                this.topGrid.setVisibility(View.VISIBLE);
                this.bottomGrid.setVisibility(View.GONE);
                // Two columns share the width minus one divider: with imageWidth 300 and
                // dividerSpacing 10 each is (300 - 10) / 2 = 145.
                int width = (this.imageWidth - this.dividerSpacing) / 2;
                // Media 0 goes to the cover grid and media 1 to the top grid; any exception is
                // logged and the rest of the bind goes on.
                try {
                    JSONArray coverGridMedias = new JSONArray();
                    coverGridMedias.put(coverMedias.optJSONObject(0));
                    this.coverGrid.setImages(coverGridMedias, width, this.gridHeight);
                    JSONArray topGridMedias = new JSONArray();
                    topGridMedias.put(coverMedias.optJSONObject(1));
                    this.topGrid.setImages(topGridMedias, width, this.gridHeight);
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
            } else if (mediaCount >= 3) {
                this.dividerTop.setVisibility(View.VISIBLE);
                this.dividerBottom.setVisibility(View.VISIBLE);
                this.topGrid.setVisibility(View.VISIBLE);
                this.bottomGrid.setVisibility(View.VISIBLE);
                // Three columns share the width minus two dividers: with imageWidth 300 and
                // dividerSpacing 10 each is (300 - 20) / 3 = 93 after integer division.
                int width = (this.imageWidth - (this.dividerSpacing * 2)) / 3;
                JSONArray bottomGridMedias = new JSONArray();
                JSONArray topGridMedias = new JSONArray();
                JSONArray coverGridMedias = new JSONArray();
                // Index 0 goes to the bottom grid, 1 to top and 2 to cover; later indexes follow
                // the modulo rules below, e.g. five medias give cover [2, 3, 4], top [1] and
                // bottom [0].
                for (int i = 0; i < mediaCount; i++) {
                    if (i == 0) {
                        bottomGridMedias.put(coverMedias.optJSONObject(i));
                    } else if (i == 1) {
                        topGridMedias.put(coverMedias.optJSONObject(i));
                    } else if (i == 2) {
                        coverGridMedias.put(coverMedias.optJSONObject(i));
                    } else if (i % 3 == 0) {
                        coverGridMedias.put(coverMedias.optJSONObject(i));
                    } else if (i % 2 == 0) {
                        if (coverGridMedias.length() < 3) {
                            coverGridMedias.put(coverMedias.optJSONObject(i));
                        } else {
                            topGridMedias.put(coverMedias.optJSONObject(i));
                        }
                    } else if (i % 1 == 0) {
                        if (topGridMedias.length() < 3) {
                            topGridMedias.put(coverMedias.optJSONObject(i));
                        } else {
                            bottomGridMedias.put(coverMedias.optJSONObject(i));
                        }
                    }
                }
                // All three grids get the same column width and height.
                this.coverGrid.setImages(coverGridMedias, width, this.gridHeight);
                this.topGrid.setImages(topGridMedias, width, this.gridHeight);
                this.bottomGrid.setImages(bottomGridMedias, width, this.gridHeight);
            }
        }
    }

    /**
     * Shows a badge with the total user count and up to maxAvatars avatar views, each drawn from
     * the "user" object of one access entry; a null list hides the avatar container.
     */
    @Override
    public void bindAccessList(JSONArray accessList) {
        if (accessList != null) {
            int userCount = accessList.length();
            // The badge shows the full list length, e.g. 7 users show "7" even though at most 3
            // avatars are drawn.
            this.avatarsBadgeText.setText(String.valueOf(userCount));
            this.avatarsContainer.setVisibility(View.VISIBLE);
            int childCount = this.avatarsContainer.getChildCount();
            int index = 0;
            // At most maxAvatars avatars are drawn. Past the end of the list, optJSONObject
            // returns null and existing children at those indices are hidden. An entry without a
            // user also hides the child at its index.
            while (index < this.maxAvatars) {
                JSONObject access = accessList.optJSONObject(index);
                if (access != null) {
                    JSONObject user = access.optJSONObject("user");
                    if (user != null) {
                        CustomImageView v;
                        // A child already exists at this index when index is below childCount, so
                        // it is reused rather than added again.
                        if (index + 1 <= childCount) {
                            v = (CustomImageView) this.avatarsContainer.getChildAt(index);
                            // A reused avatar may have been hidden by an earlier bind
                            v.setVisibility(View.VISIBLE);
                        } else {
                            // New avatars are made non-clickable and non-focusable, so taps reach
                            // the row behind them.
                            v = new CustomImageView(this.itemView.getContext(), false);
                            v.setOnClickListener(null);
                            v.setFocusable(false);
                            v.setFocusableInTouchMode(false);
                            v.setClickable(false);
                            v.setBackgroundResource(R.drawable.user_rounded_picture_background);
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(this.avatarSize, this.avatarSize, Gravity.START);
                            // Each avatar is shifted by half an avatar per index so they overlap
                            // by half: with avatarSize 72 px the left margins are 0, 36 and 72.
                            if (index > 0) {
                                params.leftMargin = (this.avatarSize / 2) * index;
                            }
                            this.avatarsContainer.addView(v, params);
                        }
                        // The avatar is loaded at avatarSize on both sides, the same size its
                        // layout params were created with.
                        UserAvatarUtils.loadAvatar(v, user, this.avatarSize, this.avatarSize, true);
                    } else if (index + 1 <= childCount) {
                        this.avatarsContainer.getChildAt(index).setVisibility(View.GONE);
                    }
                } else if (index + 1 <= childCount) {
                    this.avatarsContainer.getChildAt(index).setVisibility(View.GONE);
                }
                index++;
            }
            return;
        }
        // Reached only when accessList is null.
        this.avatarsContainer.setVisibility(View.GONE);
    }
}
