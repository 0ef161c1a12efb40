/*
 * View holder for a craft item card showing a 4:3 cover image, play icon, title, subtitle,
 * description, view and comment counters, a relative created date, the author and a reactions row.
 * The constructor sizes the image views from the given column width and wires the card, play icon
 * and reaction clicks; those handlers read itemObject, itemJson, position and listener, which only
 * bind sets, so they act on whatever item was bound last. bind takes its display fields from the
 * object returned by resolveCraftItem(json), but binds reactions from the raw json. The static
 * create inflates the grid item layout and builds a holder.
 */
package com.garralix.android.views.cards;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.Space;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.activities.VideoPlayerActivity;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.fragments.CraftItemFragment;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.ItemHelper;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.StringUtils;
import com.garralix.android.views.adapters.ItemActionListener;
import com.garralix.android.views.adapters.PagedListAdapter;
import com.garralix.android.views.UserAvatarImageView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.ReactionsContainerView;

import org.json.JSONObject;

public class CraftItemCardHolder extends BaseExploreHolder {
    Rect bounds;
    CardView cardView;
    int containerHeight;
    boolean bound;
    private boolean coverPending;
    private final int coverHeight;
    private final boolean showTopLine;
    JSONObject itemJson;
    boolean playable;
    View imageContainer;
    private final Drawable favoriteOffIcon;
    private final Drawable favoriteOnIcon;
    private CustomImageView coverImage;
    private final View reactionsGradient;
    private final ItemActionListener reactionHandler;
    private Space topLineSpacing;
    private TextView titleText;
    private TextView subtitleText;
    private TextView descriptionText;
    private TextView timeText;
    private TextView usernameText;
    private UserAvatarImageView avatarImage;
    private View titleContainer;
    private View userArea;
    private TextView commentsCountText;
    private View statsContainer;
    private TextView viewsCountText;
    private View viewCountDot;
    private RelativeLayout contentLayout;
    private ImageView flagImage;
    private ReactionsContainerView reactionsContainer;
    private View reactionsScrollView;
    private View separator;
    View playIcon;

    /**
     * Set by each bind and read later by the card and reaction click handlers.
     */
    JSONObject itemObject;
    PagedListAdapter.OnItemClickListener listener;
    public boolean selected;
    int position;

    /**
     * width sets the pixel width of the image container and cover image; columns above 1 switch
     * the card to a small elevated, rounded style.
     */
    public CraftItemCardHolder(final View view, int width, int columns, boolean showTopLine, final ItemActionListener reactionHandler) {
        super(view);
        this.selected = false;
        this.coverPending = false;
        this.bounds = new Rect();
        this.playable = true;
        this.bound = false;
        this.favoriteOffIcon = ContextCompat.getDrawable(view.getContext(), R.drawable.ic_favorite_off);
        this.favoriteOnIcon = ContextCompat.getDrawable(view.getContext(), R.drawable.ic_favorite_on);
        this.reactionHandler = reactionHandler;
        this.topLineSpacing = (Space) view.findViewById(R.id.top_line_spacing);
        this.showTopLine = showTopLine;
        this.cardView = (CardView) view.findViewById(R.id.card_view);
        // In multi-column grids the card gets a 2 dp elevation and corner radius, and the
        // full-card divider is hidden while still keeping its space.
        if (columns > 1) {
            float radius = DisplayUtils.dpToPx(view.getContext(), 2);
            this.cardView.setCardElevation(radius);
            this.cardView.setRadius(radius);
            view.findViewById(R.id.fullcard_divider).setVisibility(View.INVISIBLE);
        }
        this.reactionsGradient = view.findViewById(R.id.reactions_scroll_gradient);
        // Cover height keeps a 4:3 ratio to the width: a width of 400 gives round(400 / 1.3333334)
        // = 300.
        this.coverHeight = Math.round(width / 1.3333334f);
        // The container height is a fixed 160 dp, independent of the cover height computed above.
        this.containerHeight = DisplayUtils.dpToPx(view.getContext(), 160);
        this.imageContainer = view.findViewById(R.id.image_view_container);
        this.imageContainer.getLayoutParams().width = width;
        this.imageContainer.getLayoutParams().height = this.containerHeight;
        this.coverImage = (CustomImageView) view.findViewById(R.id.image_view);
        this.coverImage.removeTouchFeedbackView();
        this.coverImage.getLayoutParams().width = width;
        this.coverImage.getLayoutParams().height = this.coverHeight;
        this.playIcon = view.findViewById(R.id.cover_photo_icon_play);
        this.titleText = (TextView) view.findViewById(R.id.title_text_view);
        this.subtitleText = (TextView) view.findViewById(R.id.text_view_subtitle);
        this.descriptionText = (TextView) view.findViewById(R.id.text_view_description);
        // Reads the listener field at click time, so the listener from the most recent bind is
        // used; a null listener makes the click a no-op.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CraftItemCardHolder.this.listener != null) {
                    CraftItemCardHolder.this.listener.onItemClick(CraftItemCardHolder.this.itemObject, CraftItemCardHolder.this.position, CraftItemCardHolder.this);
                }
            }
        };
        this.cardView.setOnClickListener(listener);
        this.timeText = (TextView) view.findViewById(R.id.time);
        this.usernameText = (TextView) view.findViewById(R.id.username);
        this.avatarImage = (UserAvatarImageView) view.findViewById(R.id.user_avatar);
        this.avatarImage.removeTouchFeedback();
        this.titleContainer = view.findViewById(R.id.title_container);
        this.userArea = view.findViewById(R.id.user_area);
        this.commentsCountText = (TextView) view.findViewById(R.id.comments_count_text_view);
        this.statsContainer = view.findViewById(R.id.stats_container);
        this.viewsCountText = (TextView) view.findViewById(R.id.views_count_text_view);
        this.viewCountDot = view.findViewById(R.id.view_count_dot_text_view);
        this.contentLayout = (RelativeLayout) view.findViewById(R.id.content_layout);
        this.flagImage = (ImageView) view.findViewById(R.id.image_view_flag);
        this.reactionsContainer = (ReactionsContainerView) view.findViewById(R.id.reactions_container);
        this.reactionsContainer.setShowLikePlaceholder(true);
        this.reactionsScrollView = view.findViewById(R.id.reactions_container_scroll_view);
        // Only the add-reaction and reaction taps are forwarded, to reactionHandler with the bound
        // item and position; share and favorite taps do nothing here.
        this.reactionsContainer.setReactionsContainerViewListener(new ReactionsContainerView.ReactionsListener() {
            @Override
            public void onShareClicked(View v) {
            }

            @Override
            public void onFavoriteClicked(View v) {
            }

            @Override
            public void onAddReactionClicked(View v) {
                if (reactionHandler != null) {
                    reactionHandler.onItemTap(CraftItemCardHolder.this.itemObject, CraftItemCardHolder.this.position);
                }
            }

            // The tapped emoticon is passed on as the tag so the handler knows which reaction was
            // chosen.
            @Override
            public void onReactionClicked(View v, String emoticon) {
                if (reactionHandler != null) {
                    reactionHandler.onItemTapWithTag(CraftItemCardHolder.this.itemObject, CraftItemCardHolder.this.position, emoticon);
                }
            }
        });
        this.separator = view.findViewById(R.id.separator);
        // Opens the player with the raw itemJson after setting VideoPlayerActivity.sharedPlayerView to
        // null.
        this.playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.logEventAsync("Experience Play", new Object[]{"From", "Home"});
                VideoPlayerActivity.sharedPlayerView = null;
                VideoPlayerActivity.start(view.getContext(), CraftItemCardHolder.this.itemJson, null);
            }
        });
    }

    /**
     * Inflates with attachToRoot false so the parent only supplies layout params; the caller adds
     * the view.
     */
    public static CraftItemCardHolder create(ViewGroup parent, int gridItemWidth, int columns, boolean showTopLine, ItemActionListener reactionHandler) {
        return new CraftItemCardHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_craft_item_grid, parent, false), gridItemWidth, columns, showTopLine, reactionHandler);
    }

    /**
     * Resets the cover image and per-item state, then fills every field from the resolved item;
     * visibility is set on both branches for each optional field so nothing carries over from an
     * earlier bind.
     */
    @Override
    public void bind(JSONObject json, int position, PagedListAdapter.OnItemClickListener listener) {
        // Clearing the cover and its pending request keeps an earlier item's image from showing on
        // this card.
        this.coverImage.clearAll();
        this.listener = listener;
        // With showTopLine set, only the first position drops the top spacing; without it the
        // spacing is never touched.
        if (this.showTopLine) {
            if (position == 0) {
                this.topLineSpacing.setVisibility(View.GONE);
            } else {
                this.topLineSpacing.setVisibility(View.VISIBLE);
            }
        }
        this.bound = true;
        this.itemJson = json;
        this.coverImage.clearRequest();
        // Display fields come from this resolved object, while itemJson keeps the raw json for the
        // play action.
        this.itemObject = resolveCraftItem(json);
        this.position = position;
        // The play icon is shown only when ItemHelper.canEdit returns true for the item.
        this.playable = ItemHelper.canEdit(this.itemObject);
        if (this.playable) {
            this.playIcon.setVisibility(View.VISIBLE);
        } else {
            this.playIcon.setVisibility(View.GONE);
        }
        JSONObject item = this.itemObject;
        // Localized strings below, such as untitled and by_user, use the item's languageTag rather
        // than the device locale.
        CraftLocale locale = CraftLocale.forLanguageTag(item.optString("languageTag"));
        bindLocale(locale);
        this.coverPending = false;
        JSONObject coverMedia = item.optJSONObject("coverMedia");
        // Without coverMedia the cover stays cleared from the start of bind.
        if (coverMedia != null) {
            int width = this.coverImage.getLayoutParams().width;
            this.coverImage.loadJson(coverMedia, width, this.coverHeight).loadWithoutCallback();
        }
        String title = item.optString("title");
        if (TextUtils.isEmpty(title)) {
            title = StringResources.getLocalizedString(locale, R.string.untitled, new Object[0]);
        }
        this.titleText.setText(title);
        // Passing null as the default makes a missing key read as empty, so the subtitle is
        // hidden; a present subtitle is shown lowercased.
        String subtitle = item.optString("subtitle", null);
        if (TextUtils.isEmpty(subtitle)) {
            this.subtitleText.setVisibility(View.GONE);
        } else {
            this.subtitleText.setText(subtitle.toLowerCase());
            this.subtitleText.setVisibility(View.VISIBLE);
        }
        String description = item.optString("description", null);
        if (TextUtils.isEmpty(description)) {
            this.descriptionText.setVisibility(View.GONE);
        } else {
            // Double newlines are replaced first so a paragraph break becomes one separator:
            // "a\n\nb\nc" shows as "a ~ b ~ c".
            this.descriptionText.setText(description.replace("\n\n", " ~ ").replace("\n", " ~ "));
            this.descriptionText.setVisibility(View.VISIBLE);
        }
        // Counter views are filled by the same static helper used by the fragment.
        CraftItemFragment.bindCounters(item, this.viewsCountText, this.commentsCountText, this.viewCountDot, this.statsContainer);
        long timestamp = item.optLong("created");
        // optLong returns 0 for a missing "created", which hides the time text.
        if (timestamp > 0) {
            this.timeText.setVisibility(View.VISIBLE);
            this.timeText.setText(StringUtils.formatRelativeDate(locale, timestamp));
        } else {
            this.timeText.setVisibility(View.GONE);
        }
        JSONObject author = item.optJSONObject("author");
        // The avatar is cleared before any load so an item without an author shows no stale
        // picture.
        this.avatarImage.clearImage();
        if (author != null) {
            int avatarWidth = this.avatarImage.getLayoutParams().width;
            int avatarHeight = this.avatarImage.getLayoutParams().height;
            this.avatarImage.setUser(author, avatarWidth, avatarHeight, true);
            this.usernameText.setText(StringResources.getLocalizedString(locale, R.string.by_user, new Object[]{author.optString("name")}));
            this.userArea.setVisibility(View.VISIBLE);
        } else {
            this.usernameText.setText("");
            this.userArea.setVisibility(View.GONE);
        }
        // Reactions come from the raw json along with the current session's user id.
        this.reactionsContainer.bindReactions(json, SessionManager.getInstance().getUserIdValue());
    }

    /**
     * Rebinds only the reactions row from json with the current user id, leaving the rest of the
     * card unchanged.
     */
    public void bindReactions(JSONObject json) {
        this.reactionsContainer.bindReactions(json, SessionManager.getInstance().getUserIdValue());
    }
}
