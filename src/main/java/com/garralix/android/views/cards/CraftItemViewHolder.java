/*
 * Binds one JSON record into a list card showing the cover image, title, author or external-link
 * domain, draft-language status, reactions or an ingredient preview, and a favorite toggle. The
 * record can be a craft item, a new-card placeholder, or a reaction record that wraps a craft item
 * under "subject". The static factory methods inflate the layout chosen by the app's craft type
 * and construct the holder. The constructor looks up views and fills static values shared by every
 * holder; the static showReactions flag decides whether reaction views or the ingredient list are
 * used. bindItem picks the craft item and author and then calls bindDetails, which calls
 * showIngredients when reactions are off. bindCount grows on each bind so that ingredient-row
 * callbacks left over from an earlier bind hide their rows.
 */
package com.garralix.android.views.cards;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.AppCompatImageView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.ImageLoader;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.crafts.CraftType;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.fragments.CraftItemFragment;
import com.garralix.android.util.ContextUtils;
import com.garralix.android.util.CollectionFolderCache;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.ItemHelper;
import com.garralix.android.util.ReactionCache;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.StringUtils;
import com.garralix.android.util.UiHelper;
import com.garralix.android.views.ReusableListLinearLayout;
import com.garralix.android.views.ReusableViewHolder;
import com.garralix.android.views.adapters.PagedListAdapter;
import com.garralix.android.views.collections.ActionsView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.ReactionsContainerView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CraftItemViewHolder extends BaseExploreHolder {
    /**
     * Cap on ingredient rows, chosen on first construction from screen density and then shared by
     * all holders.
     */
    static Integer maxIngredients;
    /**
     * Loaded lazily by showIngredients and read by the static highlightMatch, so showIngredients
     * must have run before highlightMatch can color anything.
     */
    static Integer highlightColor;
    static Integer cornerRadius;
    Button getStartedButton;
    /**
     * Points at imageStub after a placeholder card is bound. Once a ViewStub has inflated, its
     * setVisibility calls go to the inflated view, so this reference can still show or hide the
     * placeholder image.
     */
    View placeholderView;

    public View getTouchFeedbackView() {
        return touchFeedbackView;
    }

    public CustomImageView getCoverImageView() {
        return coverImageView;
    }

    /**
     * Stays null unless setLanguage is called; StringResources lookups receive it as is, and
     * bindDetails uses the item's own locale for the "untitled" fallback when it is null.
     */
    protected CraftLocale language;

    public void showBottomDivider() {
        bottomDivider.setVisibility(View.VISIBLE);
    }

    protected ReusableListLinearLayout materialsLayout;

    /**
     * Created lazily on the first bindDetails call from the item view's context.
     */
    protected LayoutInflater inflater = null;

    String sourceKey;
    boolean localeRtl;
    int screenWidth;
    int screenHeight;
    private UiHelper.Size imageSize;
    /**
     * Increments on every bindItem call. Rows added by showIngredients capture the value at add
     * time and hide themselves if it has changed by the time they are bound.
     */
    private int bindCount;
    private TextView viewCountText;
    private final AppCompatImageView favoriteImageView;

    private final View favoriteContainer;


    /**
     * The collection popup reports back through this listener, and both toggle and dismiss redraw
     * the icon from the item it passes back.
     */
    private ActionsView.FavoriteSelectorListener favoriteSelectorListener = new ActionsView.FavoriteSelectorListener() {
        @Override
        public void onItemToggled(final JSONObject craftItemJSONObject, final JSONObject user, int requestCode) {
            updateFavoriteIcon(craftItemJSONObject);
        }

        @Override
        public void onDismissed(JSONObject craftItemJSONObject) {
            updateFavoriteIcon(craftItemJSONObject);
        }
    };

    /**
     * The icon follows CollectionFolderCache for the item's "rootId", which defaults to 0 when
     * absent. A null item leaves the current icon unchanged.
     */
    public void updateFavoriteIcon(JSONObject craftItemJSONObject) {
        if (craftItemJSONObject != null) {
            long rootId = craftItemJSONObject.optLong("rootId", 0l);
            if (CollectionFolderCache.isSavedRoot(rootId))
                favoriteImageView.setImageDrawable(getFavoriteOnIcon());
            else
                favoriteImageView.setImageDrawable(getFavoriteOffIcon());
        }
    }

    /**
     * These drawables are static and shared by every holder. They are built from
     * application-context resources, so they are not tied to any one activity.
     */
    private static Drawable favoriteOffIcon;
    private static Drawable favoriteOnIcon;

    /**
     * Created on the first call and reused after that.
     */
    public Drawable getFavoriteOffIcon() {
        if (favoriteOffIcon == null) {
            favoriteOffIcon = VectorDrawableCompat.create(itemView.getContext().getApplicationContext().getResources(), R.drawable.ic_favorite_off, null);
        }
        return favoriteOffIcon;
    }

    public Drawable getFavoriteOnIcon() {
        if (favoriteOnIcon == null) {
            favoriteOnIcon = VectorDrawableCompat.create(itemView.getContext().getApplicationContext().getResources(), R.drawable.ic_favorite_on, null);
        }
        return favoriteOnIcon;
    }

    /**
     * Found lazily on the first favorite click by walking up from the item view's context.
     */
    BaseActivity activity;

    private CustomImageView coverImageView;
    private TextView titleTextView;
    private TextView dateTextView;
    /**
     * Set once on the first construction: true unless the app's craft type name equals
     * INGREDIENTS_CRAFT. It decides which views the constructor looks up and which branches the
     * binding methods take.
     */
    private static Boolean showReactions;
    protected ReactionsContainerView reactionsContainer;
    private View touchFeedbackView;
    private boolean showStatus;
    private TextView userTextView;
    private TextView byTextView;
    private TextView statusTextView;
    private final TextView languagesTextView;
    public JSONObject item;
    private View topSpace;
    private View bottomDivider;
    private View reactionView;
    private TextView reactionTextView;
    private ViewStub reactionStub;
    private final ViewStub imageStub;

    /**
     * Looks up every child view once and sizes the cover. showStatus controls whether the
     * draft-language status is shown in reaction mode. sourceKey is passed to the collection
     * popup.
     */
    public CraftItemViewHolder(View itemView, boolean showStatus, ImageLoader viewTracker, String sourceKey) {
        super(itemView);
        this.sourceKey = sourceKey;
        // localeRtl only feeds the placement of the favorite icon in bindDetails.
        localeRtl = ContextUtils.isLocaleRtl(itemView.getContext());
        screenWidth = UiHelper.getPhotoWidth(itemView.getContext());
        screenHeight = UiHelper.getPhotoHeight(itemView.getContext());
        // The cover size comes from the photo width and a 4:3 aspect ratio, and the same size is
        // used later when loading the cover image.
        imageSize = UiHelper.computeSize(screenWidth, 4.0f / 3.0f);
        // The threshold is strict: a density of 2.0 gives 4 rows, while exactly 1.5 gives 3.
        if (maxIngredients == null) {
            if (itemView.getResources().getDisplayMetrics().density > 1.5) {
                maxIngredients = 4;
            } else {
                maxIngredients = 3;
            }
        }
        this.viewTracker = viewTracker;
        if (showReactions == null)
            showReactions = !CraftType.INGREDIENTS_CRAFT.equals(CraftApplication.getInstance().getCraftType().getCraftName());


        if (cornerRadius == null)
            cornerRadius = AppResources.getDimensionPixelSize(R.dimen.direction_image_corner_radius);

        // The layout params are set here, before the first layout, so every cover gets the
        // computed size whatever the XML declares.
        coverImageView = (CustomImageView) itemView.findViewById(R.id.image_view);
        coverImageView.removeTouchFeedbackView();
        coverImageView.getLayoutParams().width = imageSize.width;
        coverImageView.getLayoutParams().height = imageSize.height;

        // On tablets the image container also gets the cover size and is clipped to its outline.
        if (DeviceUtils.isTablet()) {
            View imageViewContainer = itemView.findViewById(R.id.image_view_container);
            imageViewContainer.setClipToOutline(true);
            imageViewContainer.getLayoutParams().width = imageSize.width;
            imageViewContainer.getLayoutParams().height = imageSize.height;
        }

        titleTextView = (TextView) itemView.findViewById(R.id.title_text_view);
        // Only one view set is looked up. In reaction mode dateTextView and reactionsContainer are
        // set and materialsLayout stays null; otherwise the reverse. Later code must check
        // showReactions or null before using them.
        if (showReactions) {
            dateTextView = (TextView) itemView.findViewById(R.id.date_text_view);
            reactionsContainer = (ReactionsContainerView) itemView.findViewById(R.id.reactions_container);
            reactionsContainer.setShowLikePlaceholder(false);
            reactionsContainer.setMaxReactions(3);
            reactionsContainer.setBtnAddNewReactionVisibility(View.GONE);
            // hasReactions returns true here, so the container starts out visible; it is an
            // overridable hook.
            if (hasReactions()) {
                reactionsContainer.setVisibility(View.VISIBLE);
            }
        } else {
            materialsLayout = (ReusableListLinearLayout) itemView.findViewById(R.id.materials_linear_layout);
        }
        touchFeedbackView = itemView.findViewById(R.id.touch_feedback_view);
        this.showStatus = showStatus;
        userTextView = (TextView) itemView.findViewById(R.id.user_text_view);
        byTextView = (TextView) itemView.findViewById(R.id.by_text_view);
        statusTextView = (TextView) itemView.findViewById(R.id.status_text_view);
        languagesTextView = (TextView) itemView.findViewById(R.id.status_text_view_languages);
        reactionStub = (ViewStub) itemView.findViewById(R.id.view_reaction_stub);
        topSpace = itemView.findViewById(R.id.top_space);
        bottomDivider = itemView.findViewById(R.id.bottom_divider_view);
        getStartedButton = (Button) itemView.findViewById(R.id.btn_get_started);
        imageStub = (ViewStub) itemView.findViewById(R.id.image_view_get_started_stub);
        favoriteContainer = itemView.findViewById(R.id.favorite_icon_container);
        favoriteImageView = (AppCompatImageView) itemView.findViewById(R.id.favorite_image_view);
        // -1 marks the static dimensions as not yet loaded, so they are read from resources only
        // once.
        if (flagSize == -1)
            flagSize = AppResources.getDimensionPixelSize(R.dimen.craft_item_row_flag_size);
        if (mediumSpacing == -1)
            mediumSpacing = AppResources.getDimensionPixelSize(R.dimen.spacing_medium);

    }


    /**
     * Shortcut that builds a holder with the draft status hidden in reaction mode.
     */
    public static CraftItemViewHolder create(ViewGroup parent, ImageLoader viewTracker, String sourceKey) {
        return createWithOwner(parent, false, viewTracker, sourceKey);
    }

    public static CraftItemViewHolder createWithOwner(ViewGroup parent, boolean showStatus, ImageLoader viewTracker, String sourceKey) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return createFromInflater(inflater, parent, showStatus, viewTracker, sourceKey);
    }

    /**
     * Inflates a fresh row and wraps it; the holder does not share views with other holders.
     */
    public static CraftItemViewHolder createFromInflater(LayoutInflater inflater, ViewGroup parent, boolean showStatus, ImageLoader viewTracker, String sourceKey) {
        final View row = inflateItemView(inflater, parent);
        return new CraftItemViewHolder(row, showStatus, viewTracker, sourceKey);
    }

    /**
     * The layout resource is chosen by the craft type from the R.layout class. The view is
     * inflated with the parent for layout params but is not attached to it.
     */
    public static View inflateItemView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(CraftApplication.getInstance().getCraftType().getListItemLayout(R.layout.class), parent, false);
    }


    /**
     * Static pixel sizes that hold the -1 sentinel until the first constructor loads them.
     */
    private static int flagSize = -1;
    private static int mediumSpacing = -1;
    private static int defaultRowCount = 4;


    ImageLoader viewTracker;

    /**
     * Binds without a long-click listener.
     */
    @Override
    public void bind(JSONObject itemJSONObject, int position, PagedListAdapter.OnItemClickListener listener) {
        bindItem(itemJSONObject, position, listener, null);
    }

    /**
     * The item is stored before anything else so callers can read it from the holder. In the
     * reaction branch the card is drawn on white, and the top space shows only for position 0.
     */
    public void bindItem(JSONObject itemJSONObject, int position, PagedListAdapter.OnItemClickListener listener, final PagedListAdapter.OnItemActionListener longClickListener) {
        bindCount++;
        item = itemJSONObject;
        JSONObject userJSONObject;
        // A missing "created" gives 0, which is passed on to the relative-date formatting in
        // setAuthor.
        long createdAt = itemJSONObject.optLong("created", 0);
        String reaction;
        JSONObject craftItem;
        // The "type" field chooses the branch. "craft_item" uses the record itself with its
        // "author". "new_card_placeholder" uses the record with the signed-in user as author. Any
        // other type is treated as a reaction record: the craft item is taken from "subject", and
        // its own "author" is used.
        String itemType = itemJSONObject.optString("type");
        boolean isNewCardPlaceholder = "new_card_placeholder".equals(itemType);
        if ("craft_item".equals(itemType)) {
            craftItem = resolveCraftItem(itemJSONObject);
            userJSONObject = itemJSONObject.optJSONObject("author");
            topSpace.setVisibility(View.GONE);
        } else if (isNewCardPlaceholder) {
            userJSONObject = SessionManager.getInstance().getUser();
            craftItem = itemJSONObject;
            topSpace.setVisibility(View.GONE);
        } else {
            reaction = itemJSONObject.optString("reaction");
            craftItem = resolveCraftItem(itemJSONObject.optJSONObject("subject"));
            // Shows the reaction chip for the reaction record's "reaction" string.
            updateReaction(craftItem, reaction);
            itemView.setBackgroundColor(Color.WHITE);
            if (showTopSpace() && position == 0) {
                topSpace.setVisibility(View.VISIBLE);
            } else {
                topSpace.setVisibility(View.GONE);
            }
            userJSONObject = craftItem.optJSONObject("author");
        }

        // Binds the image, title, status, clicks and favorite position before the author area,
        // which the next block fills.
        bindDetails(craftItem, position, listener, longClickListener);
        // External items show "from <domain>" in place of the author. The domain is cached in the
        // link JSON under "_externalLinkDomain", so later binds skip parsing.
        if (craftItem.optBoolean("external", false)) {
            JSONObject externalLink = craftItem.optJSONObject("externalLink");
            if (externalLink != null) {
                String externalLinkUrl = externalLink.optString("url");
                if (!TextUtils.isEmpty(externalLinkUrl)) {
                    String domain = "";
                    try {
                        domain = externalLink.optString("_externalLinkDomain", "");
                        byTextView.setText(StringResources.getLocalizedString(language, R.string.from));
                        byTextView.setVisibility(View.VISIBLE);
                        if (TextUtils.isEmpty(domain)) {
                            int domainStart = externalLinkUrl.indexOf("//") + 2;
                            int domainEnd = externalLinkUrl.indexOf('/', domainStart);
                            if (domainEnd == -1)
                                domainEnd = externalLinkUrl.length();
                            domain = externalLinkUrl.substring(domainStart, domainEnd);
                            if (!TextUtils.isEmpty(domain) && domain.contains("www.")) {
                                domain = domain.replace("www.", "");
                            }
                            externalLink.put("_externalLinkDomain", domain);
                        }
                    } catch (Exception e) {
                        CrashReporter.logException(e);
                    }
                    userTextView.setText(domain);
                    userTextView.setVisibility(View.VISIBLE);
                }
            }
        } else if (!showReactions || !craftItem.optBoolean("external", false)) {
            setAuthor(userJSONObject, createdAt, language);
        } else {
            byTextView.setVisibility(View.GONE);
            userTextView.setVisibility(View.GONE);
        }

        // The saved check uses "rootId" from the outer record, while updateFavoriteIcon below
        // reads "rootId" from the resolved craft item.
        long rootId = itemJSONObject.optLong("rootId", 0l);
        boolean isSavedRoot = CollectionFolderCache.isSavedRoot(rootId);
        if (hasReactions()) {

            if (!isNewCardPlaceholder) {
                // Reaction mode binds the full reaction counts. Ingredient mode instead shows a
                // single chip with the first reaction that ReactionCache gives for the item.
                if (showReactions) {
                    updateReactions(craftItem);
                } else {
                    reaction = ReactionCache.getFirstReaction(craftItem);
                    updateReaction(craftItem, reaction);
                }
            } else {
                if (reactionView != null) {
                    reactionView.setVisibility(View.GONE);
                }
            }
            // A saved, non-placeholder card turns a GONE container into INVISIBLE so it keeps its
            // space. Any other card turns a container that is not VISIBLE into GONE. When
            // reactionsContainer is null, as in ingredient mode, neither branch changes anything.
            if (!isNewCardPlaceholder && isSavedRoot) {
                if (reactionsContainer != null && reactionsContainer.getVisibility() != View.VISIBLE && reactionsContainer.getVisibility() != View.INVISIBLE)
                    reactionsContainer.setVisibility(View.INVISIBLE);
            } else if (reactionsContainer != null && reactionsContainer.getVisibility() != View.VISIBLE) {
                reactionsContainer.setVisibility(View.GONE);
            }
        }

        // The listener is replaced on every bind and captures this bind's craft item. A
        // HomeActivity gets the popup anchored on the favorite icon; any other BaseActivity gets
        // the plain popup. A context that is not a BaseActivity makes the click do nothing.
        if (favoriteContainer != null) {
            final JSONObject finalCraftItem = craftItem;
            favoriteContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity == null) {
                        Activity ctx = ContextUtils.findActivity(itemView.getContext());
                        if (ctx != null && BaseActivity.class.isInstance(ctx)) {
                            activity = (BaseActivity) ctx;
                        }
                    }
                    if (activity != null) {
                        if (HomeActivity.class.isInstance(activity)) {
                            ((HomeActivity) activity).showCollectionPopupForViewWithCallback(finalCraftItem, sourceKey, favoriteImageView, favoriteSelectorListener);
                        } else
                            activity.showCollectionPopupWithCallback(finalCraftItem, sourceKey, favoriteSelectorListener);
                    }
                }
            });
            // Draws the icon right away from the cache, so a recycled card does not keep the
            // previous item's state.
            updateFavoriteIcon(craftItem);

        }
    }

    /**
     * An empty reaction hides the chip. The first non-empty reaction inflates the stub once, and
     * later calls reuse the found views. The accent background is used when
     * ReactionCache.hasReaction is true for this item and reaction.
     */
    private void updateReaction(JSONObject craftItem, String reaction) {
        if (TextUtils.isEmpty(reaction)) {
            if (reactionView != null) {
                reactionView.setVisibility(View.GONE);
            }
        } else {
            if (reactionView == null) {
                reactionStub.setVisibility(View.VISIBLE);
                reactionView = itemView.findViewById(R.id.view_reaction);
                reactionTextView = (TextView) reactionView.findViewById(R.id.reaction_text_view);
            }
            boolean hasReactions = ReactionCache.hasReaction(craftItem, reaction);
            if (hasReactions)
                reactionView.setBackgroundResource(R.drawable.reaction_background_accent_bg_white);
            else
                reactionView.setBackgroundResource(R.drawable.reaction_background_bg_white);
            reactionTextView.setText(reaction);
        }
    }

    /**
     * Overridable hook. With true, a reaction record shows the top space only at position 0.
     */
    public boolean showTopSpace() {
        return true;
    }

    /**
     * The container is visible only when "reactionsCount" has at least one key, but it is rebound
     * either way so it always refers to the current item.
     */
    private void updateReactions(JSONObject craftItem) {
        JSONObject reactions = craftItem.optJSONObject("reactionsCount");
        if (reactions != null && reactions.length() > 0) {
            reactionsContainer.setVisibility(View.VISIBLE);
            reactionsContainer.bindReactions(craftItem, SessionManager.getInstance().getUserIdValue(), false, null, true, false);
        } else {
            reactionsContainer.setVisibility(View.GONE);
            reactionsContainer.bindReactions(craftItem, SessionManager.getInstance().getUserIdValue(), false, null, true, false);
        }
    }

    /**
     * Overridable hook that gates all reaction and saved-state visibility handling in bindItem.
     */
    public boolean hasReactions() {
        return true;
    }

    /**
     * Shows "by" plus the author's name with its first letter capitalized. The relative date
     * appears only in reaction mode, because dateTextView is looked up only then. A null user
     * hides the by, name and date views.
     */
    public void setAuthor(JSONObject userJSONObject, long createdAt, CraftLocale language) {
        if (userJSONObject != null) {
            String displayName = StringUtils.capitalizeFirst(userJSONObject.optString("name"));
            byTextView.setText(StringResources.getLocalizedString(language, R.string.by_str));
            userTextView.setText(displayName);
            userTextView.setVisibility(View.VISIBLE);
            byTextView.setVisibility(View.VISIBLE);

            if (showReactions) {
                String date = StringUtils.formatRelativeDateDefault(createdAt);
                dateTextView.setText(date);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else {
            userTextView.setVisibility(View.GONE);
            byTextView.setVisibility(View.GONE);
            if (showReactions)
                dateTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the language's name in that language, capitalized: if the tag maps to the French
     * locale the result is "Français". An empty tag, or any exception while resolving it, gives
     * "".
     */
    public String languageName(String languageCode) {
        if (!TextUtils.isEmpty(languageCode)) {
            try {
                CraftLocale craftLocale = CraftLocale.forLanguageTag(languageCode);
                Locale locale = craftLocale.getLocale();
                return StringUtils.capitalizeFirst(locale.getDisplayLanguage(locale));
            } catch (Exception ignored) {
                CrashReporter.logException(ignored);
            }
        }
        return "";
    }

    /**
     * Passes no search words, so ingredients are listed without highlighting.
     */
    public void bindIngredients(JSONObject craftItem) {
        showIngredients(craftItem, (ArrayList<String>) null);
    }

    public void bindDetails(final JSONObject craftItemJSONObject, final int index, final PagedListAdapter.OnItemClickListener onItemClickListener, final PagedListAdapter.OnItemActionListener longClickListener) {
        // A null item is reported and the card keeps whatever the previous bind drew.
        if (craftItemJSONObject == null) {
            CrashReporter.logException(new Exception("null craftItemJsonObject"));
            return;
        }
        final String itemType = craftItemJSONObject.optString("type");
        final boolean isNewCardPlaceholder = "new_card_placeholder".equals(itemType);
        if (inflater == null)
            inflater = LayoutInflater.from(itemView.getContext());
        // Only ingredient mode shows the view count and the ingredient preview; materialsLayout
        // exists only in that mode.
        if (!showReactions) {
            if (viewCountText != null) {
                final int viewCount = craftItemJSONObject.optInt("viewCount", 0);
                if (viewCount > 0) {
                    viewCountText.setVisibility(View.VISIBLE);
                    viewCountText.setText(StringResources.getLocalizedString(language, R.string.view_count, viewCount));
                } else {
                    viewCountText.setVisibility(View.GONE);
                }
            }
            bindIngredients(craftItemJSONObject);
        }
        // The item's own locale, from "languageTag", drives bindLocale and the favorite's RTL
        // placement.
        CraftLocale locale = CraftLocale.forLanguageTag(craftItemJSONObject.optString("languageTag"));
        bindLocale(locale);

        // A placeholder hides the cover and shows the stub image. Visibility is compared before
        // setting it, so unchanged views are not touched.
        if (isNewCardPlaceholder) {
            if (coverImageView.getVisibility() != View.GONE) {
                coverImageView.setVisibility(View.GONE);
            }
            if (imageStub != null) {
                imageStub.setVisibility(View.VISIBLE);
                placeholderView = imageStub;
            }
            if (placeholderView != null && placeholderView.getVisibility() != View.VISIBLE) {
                placeholderView.setVisibility(View.VISIBLE);
            }
        } else {
            if (coverImageView.getVisibility() != View.VISIBLE) {
                coverImageView.setVisibility(View.VISIBLE);
            }
            // A normal item hides any placeholder image inflated by an earlier placeholder bind of
            // this recycled holder.
            if (placeholderView != null && placeholderView.getVisibility() != View.GONE) {
                placeholderView.setVisibility(View.GONE);
            }
            coverImageView.clearAll();
            final JSONObject coverMedia = craftItemJSONObject.optJSONObject("coverMedia");
            if (coverMedia != null) {
                // The cover is requested at exactly the view's computed size.
                coverImageView.loadJson(coverMedia, imageSize.width, imageSize.height).loadWithoutCallback();
            }
        }

        // The holder's language wins; the item's locale is used only when no language was set.
        final CraftLocale languageToUse = (language != null) ? language : locale;
        String title = craftItemJSONObject.optString("title");

        if (TextUtils.isEmpty(title)) {
            title = StringResources.getLocalizedString(languageToUse, R.string.untitled);
        }
        titleTextView.setText(title);
        // This is equivalent to showing the status unless reaction mode is on and showStatus is
        // false.
        if (!showReactions || (showReactions && showStatus)) {
            final JSONObject languages = craftItemJSONObject.optJSONObject("languages");
            if (languages != null) {
                // Draft languages are joined as follows: one tag gives its name; two give "A and
                // B"; three or more give the first name, "and", and a count. For example, three
                // tags give "A and 2+". The local variable shadows the field, which is why the
                // localized strings use this.language.
                final JSONArray draftLanguages = languages.optJSONArray("draft");
                if (draftLanguages != null) {
                    final int draftLanguagesLength = draftLanguages.length();
                    if (draftLanguagesLength > 0) {
                        String language;
                        if (draftLanguagesLength == 1) {
                            language = languageName(draftLanguages.optString(0));
                        } else if (draftLanguagesLength == 2) {
                            language = languageName(draftLanguages.optString(0));
                            language += " " + StringResources.getLocalizedString(this.language, R.string.and) + " " + languageName(draftLanguages.optString(1));
                        } else {
                            language = languageName(draftLanguages.optString(0));
                            language += " " + StringResources.getLocalizedString(this.language, R.string.and) + " " + (draftLanguagesLength - 1) + "+";
                        }
                        languagesTextView.setVisibility(View.VISIBLE);
                        statusTextView.setVisibility(View.VISIBLE);
                        // The status label is formatted with an empty argument, and the language
                        // names go into a separate view beside it.
                        statusTextView.setText(StringResources.getLocalizedString(this.language, R.string.draft_in, ""));
                        languagesTextView.setText(language);
                    } else {
                        statusTextView.setVisibility(View.GONE);
                        languagesTextView.setVisibility(View.GONE);
                    }
                } else {
                    statusTextView.setVisibility(View.GONE);
                    languagesTextView.setVisibility(View.GONE);
                }
            } else {
                statusTextView.setVisibility(View.GONE);
                languagesTextView.setVisibility(View.GONE);
            }
        } else {
            statusTextView.setVisibility(View.GONE);
            languagesTextView.setVisibility(View.GONE);
        }
        // The click listener is replaced on every bind. It stores the loaded cover before
        // notifying the listener, so the item screen can show it at once.
        touchFeedbackView.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                saveCoverDrawable();
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(craftItemJSONObject, index, CraftItemViewHolder.this);
                }
            }
        });
        // A long-click listener is attached only when one is supplied.
        if (longClickListener != null) {
            touchFeedbackView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (longClickListener != null) {
                        longClickListener.onItemAction(craftItemJSONObject, index, CraftItemViewHolder.this);
                        return true;
                    }
                    return false;
                }
            });
        }
        // The favorite sits bottom-left for right-to-left locales and bottom-right otherwise. The
        // item locale decides, and the device flag is used when that locale is null. Nothing moves
        // unless the container's params are FrameLayout params.
        if (favoriteContainer != null) {
            final ViewGroup.LayoutParams layoutParams = favoriteContainer.getLayoutParams();
            if (layoutParams != null && layoutParams instanceof FrameLayout.LayoutParams) {
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) favoriteContainer.getLayoutParams();
                final boolean isRtl = (locale != null) ? locale.isRtl() : localeRtl;
                if (isRtl)
                    flp.gravity = Gravity.BOTTOM | Gravity.LEFT;
                else
                    flp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                favoriteContainer.setLayoutParams(flp);
            }

        }
    }

    /**
     * Hands the drawable to CraftItemFragment through a static field. If the cover has not loaded,
     * the previously cached drawable stays.
     */
    public void saveCoverDrawable() {
        if (coverImageView.isLoaded() && coverImageView.getDrawable() != null) {
            CraftItemFragment.cachedDrawable = coverImageView.getDrawable();
        }
    }


    public void setLanguage(CraftLocale language) {
        this.language = language;
    }

    /**
     * Fills materialsLayout with up to maxIngredients lowercased ingredient rows, walking groups
     * in order. With search words, matching ingredients are added highlighted as they are found,
     * and non-matching ones are saved and added afterwards while room is left. A "more" row can
     * follow. Rows are filled by index and bound later by materialsLayout, so each callback checks
     * the bind token.
     */
    public void showIngredients(final JSONObject craftItemJsonObject, ArrayList<String> searchWords) {
        int materialsAdded = 0;
        int materialsFound = 0;
        // The layout starts hidden and becomes visible only when at least one ingredient was
        // counted.
        materialsLayout.setVisibility(View.GONE);
        if (highlightColor == null) {
            highlightColor = AppResources.getColor(R.color.craft_item_row_ingredients_color_highlight);
        }
        boolean isCjk = ItemHelper.isCjkLanguage(craftItemJsonObject.optString("languageTag"));
        // rows bound for an older item are hidden once the holder is rebound
        final int bindToken = bindCount;
        ArrayList<CharSequence> textToAdd = new ArrayList<CharSequence>();
        if (craftItemJsonObject != null) {
            boolean noHighlight = true;

            // Highlighting is used only when the word list is non-null and non-empty.
            if (searchWords != null && searchWords.size() != 0) {
                noHighlight = false;
            }
            final JSONObject verticalDetail = craftItemJsonObject.optJSONObject("verticalDetail");
            if (verticalDetail != null) {
                JSONObject ingredientGroups = verticalDetail.optJSONObject("ingredientGroups");
                if (ingredientGroups != null) {
                    JSONArray groups = ingredientGroups.optJSONArray("list");
                    if (groups != null) {
                        int groupCount = groups.length();
                        for (int i = 0; i < groupCount; i++) {
                            // Stops walking groups once the cap is reached, so ingredients in
                            // later groups are not counted.
                            if (materialsAdded >= maxIngredients)
                                break;
                            JSONObject group = groups.optJSONObject(i);
                            if (group != null) {
                                JSONArray ingredients = group.optJSONArray("ingredients");
                                if (ingredients != null) {
                                    int length = ingredients.length();
                                    if (length > 0) {
                                        // Counts every ingredient in a reached group, including
                                        // ones skipped by the cap or with empty text. With a cap
                                        // of 3 and groups of 5 and 2, the first group fills the
                                        // cap, the count stays 5, and the "more" row says 2.
                                        materialsFound += length;
                                        for (int j = 0; j < length; j++) {
                                            if (materialsAdded >= maxIngredients)
                                                break;
                                            final JSONObject ingredient = ingredients.optJSONObject(j);
                                            if (ingredient != null) {
                                                final String text = ingredient.optString("text");
                                                if (text != null && text.length() > 0) {
                                                    final String lower = text.toLowerCase();
                                                    if (noHighlight) {
                                                        materialsLayout.addItem(materialsAdded++, viewTracker, R.layout.text_view_ingredient_description, new ReusableListLinearLayout.ItemBindListener() {
                                                            @Override
                                                            public void onBind(ReusableViewHolder holder, View rootView, int index) {
                                                                // A row bound after the holder moved on to another
                                                                // item hides itself instead of showing stale text.
                                                                if (bindToken != bindCount) {
                                                                    rootView.setVisibility(View.GONE);
                                                                } else {
                                                                    ((TextView) holder.root).setText(lower);
                                                                }
                                                            }
                                                        });
                                                    } else {
                                                        final SpannableStringBuilder result = highlightMatch(searchWords, lower, isCjk);
                                                        if (result != null)
                                                            materialsLayout.addItem(materialsAdded++, viewTracker, R.layout.text_view_ingredient_description, new ReusableListLinearLayout.ItemBindListener() {
                                                                @Override
                                                                public void onBind(ReusableViewHolder holder, View rootView, int index) {
                                                                    if (bindToken != bindCount) {
                                                                        rootView.setVisibility(View.GONE);
                                                                    } else {
                                                                        ((TextView) holder.root).setText(result);
                                                                        // The builder goes back to UiHelper's pool after its
                                                                        // text is set.
                                                                        UiHelper.recycleBuilder(result);
                                                                    }
                                                                }
                                                            });
                                                        else {
                                                            // Ingredients that match no search word wait here
                                                            // and fill any rows left after the matches.
                                                            textToAdd.add(lower);
                                                        }
                                                    }
                                                }

                                            }
                                        }

                                    }
                                }

                            }
                        }
                    }

                }
            }

            if (materialsFound > 0) {
                final int size = textToAdd.size();
                for (int i = 0;i < size && materialsAdded < maxIngredients; i++) {
                    final CharSequence text = textToAdd.get(i);
                    materialsLayout.addItem(materialsAdded++, viewTracker, R.layout.text_view_ingredient_description, new ReusableListLinearLayout.ItemBindListener() {
                        @Override
                        public void onBind(ReusableViewHolder holder, View rootView, int index) {
                            if (bindToken != bindCount) {
                                rootView.setVisibility(View.GONE);
                            } else {
                                ((TextView) holder.root).setText(text);
                            }
                        }
                    });
                }
                // The "more" row is added even when the cap is already full, so the list can hold
                // maxIngredients + 1 rows. With a cap of 4 and 7 counted, it reports 3.
                if (materialsFound > maxIngredients) {
                    int materialsLeft = materialsFound - maxIngredients;
                    final int finalMaterialsLeft = materialsLeft;
                    materialsLayout.addItem(materialsAdded++, viewTracker, R.layout.text_view_ingredient_description, new ReusableListLinearLayout.ItemBindListener() {
                        @Override
                        public void onBind(ReusableViewHolder holder, View rootView, int index) {
                            if (bindToken != bindCount) {
                                rootView.setVisibility(View.GONE);
                            } else {
                                ((TextView) holder.root).setText(StringResources.getLocalizedString(language, R.string.more_materials, finalMaterialsLeft));
                            }
                        }
                    });
                }
                materialsLayout.setVisibility(View.VISIBLE);
                // Hides rows left over from a longer list bound earlier into this reused layout.
                materialsLayout.hideViewsFrom(materialsAdded);

            }
        }
    }

    /**
     * Returns a pooled builder holding the text, colored from the first match of the first
     * matching search word up to the next space or the end of the text. The match must start the
     * text or follow a space, except for CJK text, where any position counts. Example: for "flour"
     * in "wheat flour mix", idx is 6, char 5 is a space, and the span covers 6 to 11. Returns null
     * when no word matches or the list is null.
     */
    public static SpannableStringBuilder highlightMatch(ArrayList<String> searchWords, String text, boolean isCjk) {
        SpannableStringBuilder result = null;
        if (searchWords != null) {
            try {
                int size = searchWords.size();
                for (int j = 0; j < size; j++) {
                    final String key = searchWords.get(j);
                    // Only the first occurrence of each word is checked, so a later occurrence
                    // that starts a word is not considered.
                    int idx = text.indexOf(key);
                    if (idx > -1 && (isCjk || idx <= 0 || text.charAt(idx - 1) == ' ')) {
                        if (result == null) {
                            result = UiHelper.obtainBuilder();
                            result.append(text);
                        } else {
                            result = null;
                        }

                        int wordEnd;
                        wordEnd = text.indexOf(" ", idx + key.length());
                        if (wordEnd == -1)
                            wordEnd = text.length();
                        result.setSpan(new ForegroundColorSpan(highlightColor), idx, wordEnd,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        return result;
                    }
                }
            } catch (Exception ex) {
                // Failures are reported, and whatever builder exists at that point is returned.
                CrashReporter.logException(ex);
                return result;
            }
        }
        return null;
    }


}
