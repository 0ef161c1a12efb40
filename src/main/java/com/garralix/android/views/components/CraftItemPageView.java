package com.garralix.android.views.components;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.activities.ForumThreadCommentsListActivity;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.emojicon.EmojiconGridView;
import com.garralix.android.emojicon.emoji.Emojicon;
import com.garralix.android.fragments.BaseFragment;
import com.garralix.android.fragments.CraftItemFragment;
import com.garralix.android.http.helper.ApiCallback;
import com.garralix.android.http.helper.ApiFailure;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiRequest;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.http.helper.ContextApiCallback;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CollectionFolderCache;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.ExperienceLauncher;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.ReactionCache;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.StringUtils;
import com.garralix.android.util.UiHelper;
import com.garralix.android.util.UserAvatarUtils;
import com.garralix.android.views.EmojiconDialog;
import com.garralix.android.views.ObservableScrollView;
import com.garralix.android.views.collections.ActionsView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One craft shown as a whole page: its cover media, title, author and counters, the reactions
 * strip with the favourite button, the description, materials and steps with their media, and
 * the first comments of the craft's thread. CraftItemFragment stacks one page for the craft it
 * opens (the cover page) and one for each full recommendation below it. The page draws the item
 * JSON as the API returns it and reports what the reader does, and where it lies in the scroll,
 * to its CraftItemPageViewListener.
 */
public class CraftItemPageView extends LinearLayout implements ActionsView.FavoriteSelectorListener {

    /**
     * Thread comments shown on the page. The rest are reached through the comments screen.
     */
    static final int MAX_COMMENTS = 3;

    /**
     * What the page needs from the screen that holds it, and the events it reports there.
     */
    public interface CraftItemPageViewListener {
        /**
         * A step (direction) of the item was drawn; index counts the steps from 0.
         */
        void onItemBound(JSONObject direction, JSONObject item, int index);

        /**
         * The title area of a page that is not the cover page was tapped.
         */
        void onItemOpened(JSONObject item);

        /**
         * A comment shown on the page was long-pressed.
         */
        void showCommentOptions(JSONObject comment, CommentView commentView, CraftItemPageView pageView);

        /**
         * The favourite button was tapped: the collections popup is to be shown for the item, with
         * the page as its FavoriteSelectorListener.
         */
        void showFavoriteSelector(JSONObject item, String tab, CraftItemPageView pageView);

        /**
         * The collections popup when it has been created, or null.
         */
        ActionsView getCollectionsPopup();

        EmojiconDialog getEmojiPopup();

        UiHelper.Size getModalImageSize();

        ModalContainerView getModalContainerView();

        ObservableScrollView getContentScrollView();

        /**
         * The media views of the page, after each bind.
         */
        void onPlayableViewsChanged(CraftItemPageView view, List<CraftItemFragment.ItemSlot> slots);

        Handler getHandler();

        /**
         * The page's top and bottom, measured as UiHelper.getAbsoluteTop does.
         */
        void onCoverBoundsChanged(CraftItemPageView view, int top, int bottom);

        /**
         * The page came under the toolbar while scrolling; text is its title.
         */
        void openSection(String text);

        Toolbar getToolbar();

        /**
         * True while the screen is busy or hidden; the page then skips its animations.
         */
        boolean isPageInBackground();
    }

    private CraftItemPageViewListener listener;
    private BaseActivity activity;
    private BaseFragment fragment;
    private LayoutInflater inflater;

    private JSONObject item;
    private CraftLocale locale;
    private boolean isCoverPage;
    private boolean bound;
    private boolean viewTracked;
    private boolean sectionShown;
    private String lastReaction;
    private final List<CraftItemFragment.ItemSlot> slots = new ArrayList<>();
    private BroadcastManagerHelper.ActionReceiver receiver;
    private Handler ownHandler;

    private View toolbarSpace;
    private CustomImageView coverImageView;
    private View titleArea;
    private TextView titleTextView;
    private CustomImageView avatarImageView;
    private TextView userTextView;
    private TextView dateTextView;
    private TextView viewsCountText;
    private View viewCountDot;
    private TextView commentsCountText;
    private ReactionsContainerView reactionsContainer;
    private View contentContainer;
    private TextView descriptionText;
    private TextView materialsTitle;
    private ViewGroup materialsLayout;
    private TextView stepsTitle;
    private ViewGroup directionsContainer;
    private View commentsContainer;
    private TextView commentsTitle;
    private ViewGroup commentsList;
    private TextView showAllCommentsButton;

    /**
     * Stops the cover video; posted by stopPlayback and taken back when playback resumes.
     */
    private final Runnable stopTask = new Runnable() {
        @Override
        public void run() {
            if (coverImageView != null && coverImageView.hasVideoUri()) {
                coverImageView.stop();
            }
        }
    };

    public CraftItemPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        toolbarSpace = findViewById(R.id.toolbar_space);
        coverImageView = (CustomImageView) findViewById(R.id.cover_media_image_view);
        titleArea = findViewById(R.id.title_area);
        titleTextView = (TextView) findViewById(R.id.title_text_view);
        avatarImageView = (CustomImageView) findViewById(R.id.user_avatar);
        userTextView = (TextView) findViewById(R.id.user_text_view);
        dateTextView = (TextView) findViewById(R.id.date_text_view);
        viewsCountText = (TextView) findViewById(R.id.views_count_text_view);
        viewCountDot = findViewById(R.id.view_count_dot_text_view);
        commentsCountText = (TextView) findViewById(R.id.comments_count_text_view);
        reactionsContainer = (ReactionsContainerView) findViewById(R.id.reactions_container);
        contentContainer = findViewById(R.id.content_container);
        descriptionText = (TextView) findViewById(R.id.description_text_view);
        materialsTitle = (TextView) findViewById(R.id.materials_title_text_view);
        materialsLayout = (ViewGroup) findViewById(R.id.materials_linear_layout);
        stepsTitle = (TextView) findViewById(R.id.steps_title_text_view);
        directionsContainer = (ViewGroup) findViewById(R.id.directions_container);
        commentsContainer = findViewById(R.id.comments_container);
        commentsTitle = (TextView) findViewById(R.id.comments_title_text_view);
        commentsList = (ViewGroup) findViewById(R.id.comments_list);
        showAllCommentsButton = (TextView) findViewById(R.id.btn_show_all_comments);

        coverImageView.removeTouchFeedbackView();
        coverImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (item != null) {
                    openMedia(item.optJSONObject("coverMedia"), coverImageView);
                }
            }
        });

        // Only a recommended craft opens from its title; the cover page already shows its own.
        titleArea.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isCoverPage && item != null && listener != null) {
                    listener.onItemOpened(item);
                }
            }
        });

        OnClickListener authorClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject author = item != null ? item.optJSONObject("author") : null;
                if (author != null) {
                    IntentLauncher.openUserProfile(getContext(), author, 0, avatarImageView);
                }
            }
        };
        avatarImageView.setOnClickListener(authorClick);
        userTextView.setOnClickListener(authorClick);

        // The comment counter jumps to the comments at the end of the page.
        commentsCountText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ObservableScrollView scrollView = listener != null ? listener.getContentScrollView() : null;
                if (scrollView != null) {
                    scrollView.smoothScrollTo(0, UiHelper.getAbsoluteTop(commentsContainer));
                }
            }
        });

        showAllCommentsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                openComments();
            }
        });

        reactionsContainer.setReactionsContainerViewListener(new ReactionsContainerView.ReactionsListener() {
            @Override
            public void onShareClicked(View btn) {
                if (item != null) {
                    ExperienceLauncher.shareItem(getContext(), item, null);
                }
            }

            @Override
            public void onReactionClicked(View btn, final String reaction) {
                runSignedIn(new Runnable() {
                    @Override
                    public void run() {
                        react(reaction);
                    }
                });
            }

            @Override
            public void onFavoriteClicked(View btn) {
                toggleFavoriteSelector();
            }

            @Override
            public void onAddReactionClicked(View btn) {
                showEmojiPicker();
            }
        });
    }

    public void setCraftItemPageViewListener(CraftItemPageViewListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the item for the page. It is drawn by attach, or by the five-argument setItem on a
     * page that is already bound.
     */
    public void setItem(JSONObject item, boolean isRefreshing, boolean refreshUI, boolean filterToAuthor) {
        this.item = item;
        locale = CraftLocale.fromJson(item);
    }

    /**
     * Sets the item and draws it on an attached page when refreshUI is set. isRefreshing keeps the
     * shown cover until the new one has loaded, and isUilLoadingImage leaves a cover of the same
     * URL as it is, because its image is already on its way. filterToAuthor is false from every
     * caller; the page has no filtered form.
     */
    public void setItem(JSONObject item, boolean isRefreshing, boolean refreshUI, boolean filterToAuthor, boolean isUilLoadingImage) {
        setItem(item, isRefreshing, refreshUI, filterToAuthor);
        if (activity != null && refreshUI) {
            bind(isRefreshing, isUilLoadingImage);
        }
    }

    public void setIsCoverCraftItemPageView(boolean isCoverPage) {
        this.isCoverPage = isCoverPage;
    }

    public boolean isCoverPageMode() {
        return isCoverPage;
    }

    /**
     * Joins the page to its screen and draws the item. A null inflater takes the context's.
     */
    public void attach(BaseActivity activity, BaseFragment fragment, LayoutInflater inflater) {
        this.activity = activity;
        this.fragment = fragment;
        this.inflater = inflater != null ? inflater : LayoutInflater.from(getContext());
        bind(false, false);
    }

    public boolean isBound() {
        return bound;
    }

    public void setViewTracked(boolean viewTracked) {
        this.viewTracked = viewTracked;
    }

    public boolean isViewTracked() {
        return viewTracked;
    }

    /**
     * Counts one view of the item on the server, once per bind of a recommended craft (the
     * fragment counts the craft it opens itself).
     */
    public void trackView() {
        viewTracked = true;
        if (item != null && item.optLong("id", -1L) > 0L) {
            ApiHelper.post("/api/item/view.json", "craftRootId", item.optLong("rootId"),
                    "craftItemId", item.optLong("id")).submit(new ContextApiCallback() {
            });
        }
    }

    public void setToolbarSpaceVisibility(int visibility) {
        toolbarSpace.setVisibility(visibility);
    }

    public CustomImageView getCoverMediaImageView() {
        return coverImageView;
    }

    public View getTitleArea() {
        return titleArea;
    }

    public View getContentContainerLayout() {
        return contentContainer;
    }

    public ReactionsContainerView getReactionsContainerView() {
        return reactionsContainer;
    }

    public int getCoverPhotoImageViewBottom() {
        return coverImageView.getBottom();
    }

    /**
     * The receiver the screen registers for this page: reactions toggled anywhere in the app and
     * collection changes update the reactions strip and the favourite button.
     */
    public BroadcastManagerHelper.ActionReceiver getCraftBroadcastReceiver() {
        if (receiver == null) {
            receiver = new BroadcastManagerHelper.ActionReceiver(
                    "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ON_TOGGLE_REACTION",
                    "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_COLLECTIONS_UPDATE") {

                @Override
                public void onToggleReaction(Intent intent, JSONObject subject, String emoji, boolean isDeleted) {
                    if (!bound || item == null || subject == null) {
                        return;
                    }
                    if (subject.optLong("id") == item.optLong("id") && subject.optLong("rootId") == item.optLong("rootId")) {
                        // A toggle made on another copy of the same craft brings its counts here.
                        if (subject != item) {
                            try {
                                item.putOpt("reactions", subject.opt("reactions"));
                                item.putOpt("reactionsCount", subject.opt("reactionsCount"));
                            } catch (Exception e) {
                                CrashReporter.logException(e);
                            }
                        }
                        bindReactions(false);
                    }
                }

                @Override
                public void onCollectionsUpdate(Intent intent) {
                    updateFavoriteIcon();
                }
            };
        }
        return receiver;
    }

    /**
     * Called once the screen has drawn the item: the page reports where it lies.
     */
    public void onItemRendered() {
        post(new Runnable() {
            @Override
            public void run() {
                reportBounds();
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed && bound) {
            reportBounds();
        }
    }

    private void reportBounds() {
        if (listener != null && bound) {
            int top = UiHelper.getAbsoluteTop(this);
            listener.onCoverBoundsChanged(this, top, top + getHeight());
        }
    }

    /**
     * scrollY is the scroll past the page's top (the cover page gets the whole scroll, other pages
     * 0 until they are reached). The page under the toolbar gives its title to the screen, and the
     * cover video plays while at least half of it is in view.
     */
    public void onScroll(int scrollY, int dy, int viewportHeight, int toolbarTranslation) {
        if (!bound || listener == null) {
            return;
        }
        Toolbar toolbar = listener.getToolbar();
        int toolbarBottom = (toolbar != null ? toolbar.getHeight() : 0) - toolbarTranslation;
        boolean reached = isCoverPage || scrollY > 0;
        boolean underToolbar = reached && scrollY + toolbarBottom < getHeight();
        if (underToolbar && !sectionShown) {
            listener.openSection(item.optString("title"));
        }
        sectionShown = underToolbar;

        boolean coverInView = reached && scrollY < coverImageView.getBottom() - coverImageView.getHeight() / 2;
        if (coverInView) {
            resumeCoverPlayback();
        } else if (coverImageView.isPlaying()) {
            coverImageView.pause();
        }
    }

    /**
     * Plays the cover video, if the cover is one, and takes back a pending stop.
     */
    public void resumeCoverPlayback() {
        getPlaybackHandler().removeCallbacks(stopTask);
        if (bound && coverImageView.hasVideoUri() && !coverImageView.isPlaying()) {
            coverImageView.play();
        }
    }

    /**
     * Pauses the cover video; the next scroll that finds the cover in view plays it again.
     */
    public void pauseCoverPlayback() {
        if (coverImageView.isPlaying()) {
            coverImageView.pause();
        }
    }

    /**
     * Stops the cover video after delay milliseconds, at once for 0.
     */
    public void stopPlayback(long delay) {
        Handler handler = getPlaybackHandler();
        handler.removeCallbacks(stopTask);
        if (delay <= 0L) {
            stopTask.run();
        } else {
            handler.postDelayed(stopTask, delay);
        }
    }

    /**
     * Stops playback and forgets the scroll state, before the page is drawn for another item.
     */
    public void resetState() {
        stopPlayback(0L);
        coverImageView.resetState();
        sectionShown = false;
    }

    /**
     * The screen's handler, or the page's own on the main thread before it has a listener.
     */
    private Handler getPlaybackHandler() {
        Handler handler = listener != null ? listener.getHandler() : null;
        if (handler == null) {
            if (ownHandler == null) {
                ownHandler = new Handler(Looper.getMainLooper());
            }
            handler = ownHandler;
        }
        return handler;
    }

    private void bind(boolean isRefreshing, boolean isUilLoadingImage) {
        if (item == null) {
            return;
        }
        bound = true;
        slots.clear();
        bindCover(isRefreshing, isUilLoadingImage);
        bindTitleArea();
        bindReactions(false);
        bindContent();
        bindComments();
        if (listener != null) {
            listener.onPlayableViewsChanged(this, slots);
        }
    }

    /**
     * The cover fills the page's width at 4:3. The cover page shows the card's image handed over
     * in CraftItemFragment.cachedDrawable while its own loads.
     */
    private void bindCover(boolean isRefreshing, boolean isUilLoadingImage) {
        JSONObject coverMedia = item.optJSONObject("coverMedia");
        if (coverMedia == null || TextUtils.isEmpty(coverMedia.optString("url"))) {
            coverImageView.clearAll();
            coverImageView.setVisibility(GONE);
            return;
        }
        coverImageView.setVisibility(VISIBLE);
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = Math.round(width / 1.3333334F);
        coverImageView.getLayoutParams().height = height;

        JSONObject shown = coverImageView.json;
        boolean sameCover = shown != null && coverMedia.optString("url").equals(shown.optString("url"));
        if (!(isUilLoadingImage && sameCover)) {
            if (!isRefreshing) {
                coverImageView.clearAll();
            }
            coverImageView.loadJson(coverMedia, width, height, isCoverPage ? CraftItemFragment.cachedDrawable : null, true)
                    .loadWithoutCallback();
        }
        addSlot(coverImageView, coverMedia);
    }

    private void bindTitleArea() {
        String title = item.optString("title");
        if (TextUtils.isEmpty(title)) {
            title = StringResources.getLocalizedString(locale, R.string.untitled);
        }
        titleTextView.setText(title);

        JSONObject author = item.optJSONObject("author");
        avatarImageView.clearAll();
        if (author != null) {
            UserAvatarUtils.loadAvatar(avatarImageView, author, avatarImageView.getLayoutParams().width,
                    avatarImageView.getLayoutParams().height, true);
            userTextView.setText(StringResources.getLocalizedString(locale, R.string.by_user, author.optString("name")));
            avatarImageView.setVisibility(VISIBLE);
            userTextView.setVisibility(VISIBLE);
        } else {
            avatarImageView.setVisibility(GONE);
            userTextView.setVisibility(GONE);
        }

        long created = item.optLong("created");
        if (created > 0L) {
            dateTextView.setText(StringUtils.formatRelativeDate(locale, created));
            dateTextView.setVisibility(VISIBLE);
        } else {
            dateTextView.setVisibility(GONE);
        }
        CraftItemFragment.bindCounters(item, viewsCountText, commentsCountText, viewCountDot, null);
    }

    private void bindReactions(boolean animate) {
        reactionsContainer.bindReactions(item, SessionManager.getInstance().getUserIdValue(),
                animate && listener != null && !listener.isPageInBackground(), lastReaction);
        updateFavoriteIcon();
    }

    private void updateFavoriteIcon() {
        if (item != null) {
            reactionsContainer.updateFavoriteIcon(CollectionFolderCache.isSavedRoot(item.optLong("rootId", 0L)));
        }
    }

    /**
     * Description, then the materials of each ingredient group, then the steps of each direction
     * group (verticalDetail.ingredientGroups / directionGroups, as the editor saves them). A named
     * group shows its name above its entries.
     */
    private void bindContent() {
        String description = item.optString("description");
        descriptionText.setText(description);
        descriptionText.setVisibility(TextUtils.isEmpty(description) ? GONE : VISIBLE);

        JSONObject verticalDetail = item.optJSONObject("verticalDetail");

        materialsLayout.removeAllViews();
        JSONArray ingredientGroups = groupList(verticalDetail, "ingredientGroups");
        for (int i = 0; i < ingredientGroups.length(); i++) {
            JSONObject group = ingredientGroups.optJSONObject(i);
            if (group == null) {
                continue;
            }
            if (!TextUtils.isEmpty(group.optString("name"))) {
                addMaterialRow(group.optString("name"));
            }
            JSONArray ingredients = group.optJSONArray("ingredients");
            for (int j = 0; ingredients != null && j < ingredients.length(); j++) {
                JSONObject ingredient = ingredients.optJSONObject(j);
                if (ingredient != null && !TextUtils.isEmpty(ingredient.optString("text"))) {
                    addMaterialRow(ingredient.optString("text"));
                }
            }
        }
        boolean hasMaterials = materialsLayout.getChildCount() > 0;
        materialsTitle.setText(StringResources.getLocalizedString(locale, R.string.header_materials));
        materialsTitle.setVisibility(hasMaterials ? VISIBLE : GONE);
        materialsLayout.setVisibility(hasMaterials ? VISIBLE : GONE);

        directionsContainer.removeAllViews();
        int stepIndex = 0;
        JSONArray directionGroups = groupList(verticalDetail, "directionGroups");
        for (int i = 0; i < directionGroups.length(); i++) {
            JSONObject group = directionGroups.optJSONObject(i);
            if (group == null) {
                continue;
            }
            if (!TextUtils.isEmpty(group.optString("name"))) {
                TextView header = newTextView(group.optString("name"));
                header.setTypeface(header.getTypeface(), android.graphics.Typeface.BOLD);
                directionsContainer.addView(header);
            }
            JSONArray directions = group.optJSONArray("directions");
            for (int j = 0; directions != null && j < directions.length(); j++) {
                JSONObject direction = directions.optJSONObject(j);
                if (direction != null) {
                    directionsContainer.addView(createDirectionView(direction, stepIndex + 1));
                    if (listener != null) {
                        listener.onItemBound(direction, item, stepIndex);
                    }
                    stepIndex++;
                }
            }
        }
        stepsTitle.setText(StringResources.getLocalizedString(locale, R.string.header_steps));
        stepsTitle.setVisibility(stepIndex > 0 ? VISIBLE : GONE);
        directionsContainer.setVisibility(directionsContainer.getChildCount() > 0 ? VISIBLE : GONE);
    }

    private static JSONArray groupList(JSONObject verticalDetail, String key) {
        JSONObject groups = verticalDetail != null ? verticalDetail.optJSONObject(key) : null;
        JSONArray list = groups != null ? groups.optJSONArray("list") : null;
        return list != null ? list : new JSONArray();
    }

    private void addMaterialRow(String text) {
        TextView row = (TextView) inflater.inflate(R.layout.text_view_ingredient_description, materialsLayout, false);
        row.setText(text);
        materialsLayout.addView(row);
    }

    private TextView newTextView(CharSequence text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setPadding(0, DisplayUtils.dpToPx(getContext(), 8), 0, 0);
        return view;
    }

    /**
     * A step: "Step n", its title and text, then its media at the content width, each at its own
     * aspect ratio when the media gives one (4:3 otherwise). Tapping a media opens it in the
     * screen's modal view.
     */
    private View createDirectionView(JSONObject direction, int number) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(VERTICAL);

        TextView numberView = newTextView(StringResources.getLocalizedString(locale, R.string.direction_number, number));
        numberView.setTypeface(numberView.getTypeface(), android.graphics.Typeface.BOLD);
        row.addView(numberView);

        String title = direction.optString("title");
        if (!TextUtils.isEmpty(title)) {
            row.addView(newTextView(title));
        }
        String text = direction.optString("text");
        if (!TextUtils.isEmpty(text)) {
            row.addView(newTextView(text));
        }

        JSONArray medias = direction.optJSONArray("medias");
        int width = getResources().getDisplayMetrics().widthPixels
                - contentContainer.getPaddingLeft() - contentContainer.getPaddingRight();
        for (int i = 0; medias != null && i < medias.length(); i++) {
            final JSONObject media = medias.optJSONObject(i);
            if (media == null || TextUtils.isEmpty(media.optString("url"))) {
                continue;
            }
            int originalWidth = media.optInt("originalWidth", -1);
            int originalHeight = media.optInt("originalHeight", -1);
            int height = originalWidth > 0 && originalHeight > 0
                    ? Math.round(width * (originalHeight / (float) originalWidth))
                    : Math.round(width / 1.3333334F);

            final CustomImageView mediaView = new CustomImageView(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            params.topMargin = DisplayUtils.dpToPx(getContext(), 8);
            row.addView(mediaView, params);
            mediaView.loadJson(media, width, height, true).loadWithoutCallback();
            mediaView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openMedia(media, mediaView);
                }
            });
            addSlot(mediaView, media);
        }
        return row;
    }

    private void addSlot(CustomImageView view, JSONObject media) {
        CraftItemFragment.ItemSlot slot = new CraftItemFragment.ItemSlot();
        slot.image = view;
        slot.isVideo = media.optBoolean("isVideo") || CustomImageView.isVideoUrl(media.optString("url"));
        slots.add(slot);
    }

    /**
     * Opens the media full size in the screen's modal view, growing out of the tapped view, and
     * closes it back onto that view.
     */
    private void openMedia(JSONObject media, CustomImageView source) {
        if (media == null || listener == null) {
            return;
        }
        final ModalContainerView modal = listener.getModalContainerView();
        UiHelper.Size size = listener.getModalImageSize();
        if (modal == null || size == null) {
            return;
        }
        final ModalContainerView.PreviewListener closed = new ModalContainerView.PreviewListener() {
            @Override
            public void onHidden() {
            }

            @Override
            public void onHiddenWithImage(CustomImageView imageView) {
                modal.setVisibility(INVISIBLE);
            }
        };
        modal.setVisibility(VISIBLE);
        modal.loadMediaObject(media, size, source.getDrawable());
        modal.showPreview(source, null, closed, null, new OnClickListener() {
            @Override
            public void onClick(View v) {
                modal.hidePreview(closed);
            }
        });
    }

    /**
     * The first comments of the craft's thread (threadReference), and a button to all of them,
     * which also leads to writing the first one.
     */
    private void bindComments() {
        final JSONObject thread = item.optJSONObject("threadReference");
        commentsList.removeAllViews();
        if (thread == null) {
            commentsContainer.setVisibility(GONE);
            return;
        }
        commentsContainer.setVisibility(VISIBLE);
        commentsTitle.setText(StringResources.getLocalizedString(locale, R.string.comments));

        long userId = SessionManager.getInstance().getUserIdValue();
        JSONArray comments = thread.optJSONArray("comments");
        int shown = 0;
        for (int i = 0; comments != null && i < comments.length() && shown < MAX_COMMENTS; i++) {
            final JSONObject comment = comments.optJSONObject(i);
            if (comment == null) {
                continue;
            }
            final CommentView commentView = new CommentView(getContext());
            commentView.bind(comment, null, userId, null);
            commentView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null) {
                        listener.showCommentOptions(comment, commentView, CraftItemPageView.this);
                    }
                    return true;
                }
            });
            commentsList.addView(commentView);
            shown++;
        }

        int count = thread.optInt("commentCount", shown);
        showAllCommentsButton.setText(count > shown
                ? StringResources.getLocalizedString(locale, R.string.show_all_comments, count)
                : StringResources.getLocalizedString(locale, R.string.comments));
    }

    /**
     * The thread opens from the screen's fragment, which is told when it comes back.
     */
    private void openComments() {
        JSONObject thread = item != null ? item.optJSONObject("threadReference") : null;
        if (thread != null && fragment != null) {
            ForumThreadCommentsListActivity.startFromFragment(fragment, thread, -1L, item.optString("languageTag"), true, false);
        }
    }

    private void runSignedIn(Runnable action) {
        if (activity != null) {
            activity.runAfterLogin(action);
        }
    }

    /**
     * The collections popup opens from the favourite button and closes when tapped again.
     */
    private void toggleFavoriteSelector() {
        if (listener == null || item == null) {
            return;
        }
        ActionsView popup = listener.getCollectionsPopup();
        if (popup != null && popup.isVisible()) {
            popup.hide();
        } else {
            listener.showFavoriteSelector(item, "craftitem", this);
        }
    }

    private void showEmojiPicker() {
        if (listener == null) {
            return;
        }
        final EmojiconDialog dialog = listener.getEmojiPopup();
        dialog.setEmojiconListener(new EmojiconGridView.EmojiSelectListener() {
            @Override
            public void onEmojiSelected(final Emojicon emojicon) {
                dialog.dismiss();
                runSignedIn(new Runnable() {
                    @Override
                    public void run() {
                        react(emojicon.getEmoji());
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Toggles the reader's reaction at once on the page, then on the server; a failed request
     * toggles it back and shows the error.
     */
    private void react(final String emoji) {
        if (item == null) {
            return;
        }
        final JSONObject reacted = item;
        final long userId = SessionManager.getInstance().getUserIdValue();
        final boolean wasReacted = ReactionCache.applyReaction(reacted, userId, emoji);
        lastReaction = emoji;
        bindReactions(!wasReacted);

        ApiHelper.reactTo(reacted, emoji, wasReacted).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                if (response.getFailure() != null) {
                    revert(response.getFailure());
                }
            }

            @Override
            public void onError(ApiResponse response) {
                revert(response.getFailure());
            }

            @Override
            public void onStart(ApiRequest request) {
            }

            private void revert(final ApiFailure failure) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        ReactionCache.applyReaction(reacted, userId, emoji);
                        if (reacted == item) {
                            bindReactions(false);
                        }
                        if (failure != null) {
                            DialogHelper.showResponseError(getContext(), failure);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onItemToggled(JSONObject object, JSONObject folder, int type) {
        updateFavoriteIcon();
        if (item != null && CollectionFolderCache.isSavedRoot(item.optLong("rootId", 0L))
                && listener != null && !listener.isPageInBackground()) {
            reactionsContainer.playFavoriteAnimation();
        }
    }

    @Override
    public void onDismissed(JSONObject object) {
        updateFavoriteIcon();
    }
}
