/*
 * Shows a row of reaction chips for one item described by a JSONObject, plus share, favorite,
 * WhatsApp and add-reaction buttons whose clicks are forwarded to a ReactionsListener.
 * bindReactions reads either member-id arrays under "reactions" or plain counts under
 * "reactionsCount". It orders them as the like key first, then reactions the current member made,
 * then the rest. It binds them onto child views of reactionsList, reusing children from earlier
 * binds and hiding the surplus. Whether the member reacted comes from the id arrays when present,
 * otherwise from ReactionCache keyed by item type and parent id. The placeholder objects,
 * thumbs-up span, text builder and text colors are static, filled by the first initView and shared
 * by every instance.
 */
package com.garralix.android.views.components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.common.AccessRoles;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.JsonUtils;
import com.garralix.android.util.CollectionFolderCache;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DeviceUtils2;
import com.garralix.android.util.ReactionCache;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.views.like.CircleView;
import com.garralix.android.views.like.DotsView;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReactionsContainerView extends FrameLayout {
    /**
     * Placeholder for members mode: the like key mapped to an empty array, bound when
     * showLikePlaceholder is on and the data has no reactions.
     */
    private static JSONObject emptyReactions;
    /**
     * Placeholder for counts mode: the like key mapped to -1; a like entry is shown even at zero
     * or below, drawn as thumbsUpSpan.
     */
    private static JSONObject emptyReactionsCount;
    /**
     * A single space carrying an ImageSpan of the gray thumbs-up icon, used as chip text wherever
     * a like has no positive count.
     */
    private static SpannableString thumbsUpSpan;

    /**
     * Reused for every button-layout chip label in all instances; it is emptied before each label
     * and copied out with toString.
     */
    static SpannableStringBuilder reactionTextBuilder = new SpannableStringBuilder();
    static AbsoluteSizeSpan countSizeSpan = new AbsoluteSizeSpan(10);
    /**
     * Zero means the colors are not loaded yet; initView fills this and reactedTextColor once from
     * resources.
     */
    static int reactionTextColor;
    static int reactedTextColor;

    public static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
    public static final AccelerateDecelerateInterpolator accelerateDecelerateInterpolator =
            new AccelerateDecelerateInterpolator();
    /**
     * A tension of 4 makes the icon scale swing past 1 before settling.
     */
    public static final OvershootInterpolator overshootInterpolator = new OvershootInterpolator(4);

    /**
     * Loaded lazily by the getters below and then cached for this instance.
     */
    private Drawable favoriteIconOffDrawable;
    private Drawable favoriteIconOnDrawable;
    /**
     * When true, bindReactions reserves one extra chip slot and substitutes a placeholder when the
     * data has no reactions.
     */
    private boolean showLikePlaceholder = false;
    /**
     * -1 means no limit; otherwise chip slots at index maxReactions and above are hidden, and the
     * placeholder slot counts toward the limit.
     */
    private int maxReactions = -1;
    private ReactionsListener reactionsListener;
    private LinearLayout reactionsList;
    private View shareButton;
    private View buttonsContainer;
    private View whatsappIcon;
    /**
     * One set per container, so starting a new chip animation cancels the one still running.
     */
    private AnimatorSet likeAnimatorSet;
    boolean isWhatsAppAvailable;
    /**
     * Read once in initView; when false, animateReactionSelection and playFavoriteAnimation do
     * nothing.
     */
    boolean animationsEnabled;
    private View favoriteContainer;
    private View addReactionButton;
    private DotsView favoriteDotsView;
    private TextView favoriteTextView;
    private CircleView favoriteCircleView;
    /**
     * Kept between calls so playFavoriteAnimation can hand the previous animator back to
     * ViewAnimations.playLikeAnimation.
     */
    AnimatorSet favoriteAnimator;
    private AppCompatImageView favoriteImageView;
    /**
     * Gates the favorite icon update in bindReactions; set from the layout attribute or by
     * setShowFavoriteButton.
     */
    boolean showFavoriteButton = false;

    /**
     * Receives clicks from the container; each click is dropped while no listener is set.
     */
    public interface ReactionsListener {
        void onShareClicked(View btn);

        /**
         * reaction is the key from the reactions JSON, or AccessRoles.likeKey when the thumbs-up
         * placeholder is tapped.
         */
        void onReactionClicked(View btn, String reaction);

        void onFavoriteClicked(View btn);

        void onAddReactionClicked(View btn);
    }

    /**
     * Loaded on first use and cached, so repeated favorite toggles reuse one drawable.
     */
    public Drawable getFavoriteIconOffDrawable() {
        if (favoriteIconOffDrawable == null) favoriteIconOffDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_favorite_off);
        return favoriteIconOffDrawable;
    }

    public Drawable getFavoriteIconOnDrawable() {
        if (favoriteIconOnDrawable == null) favoriteIconOnDrawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_favorite_on);
        return favoriteIconOnDrawable;
    }

    /**
     * Every constructor ends in initView; without attributes the favorite-button attribute is not
     * read and the buttons container keeps its layout visibility.
     */
    public ReactionsContainerView(Context context) {
        super(context);
        initView(context, null);
    }

    public ReactionsContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public ReactionsContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    /**
     * Inflates view_reactions_container into this view, looks up its children, wires click
     * listeners and fills the shared statics if still empty. The lookups must follow the inflate,
     * and the styled attribute is applied last because setShowFavoriteButton needs
     * buttonsContainer and whatsappIcon already found.
     */
    private void initView(Context context, AttributeSet attrs) {
        inflate(getContext(), R.layout.view_reactions_container, this);
        // Checked against zero because the statics outlive any one instance; only the first view
        // loads both colors.
        if (reactionTextColor == 0) {
            reactionTextColor = AppResources.getColor(R.color.reaction_text);
            reactedTextColor = AppResources.getColor(R.color.reaction_text_reacted);
        }

        animationsEnabled = DeviceUtils.supportsAnimations();
        buttonsContainer = findViewById(R.id.buttons_container);
        whatsappIcon = findViewById(R.id.whatsapp_icon);
        // Stored so setShowFavoriteButton can decide the WhatsApp icon without checking again.
        isWhatsAppAvailable = DeviceUtils2.hasWhatsApp(context);

        favoriteContainer = findViewById(R.id.btn_favorite_container);
        // Get DotsView and CircleView
        favoriteDotsView = (DotsView) findViewById(R.id.btn_favorite_dots_view);
        favoriteCircleView = (CircleView) findViewById(R.id.btn_favorite_circle_view);
        // Get favorite image container
        favoriteImageView = (AppCompatImageView) findViewById(R.id.favorite_image_view);

        favoriteTextView = (TextView) findViewById(R.id.btn_favorite_container_text_view);

        shareButton = findViewById(R.id.btn_share);
        // The null check lets the button be tapped before setReactionsContainerViewListener is
        // called.
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reactionsListener != null)
                    reactionsListener.onShareClicked(v);
            }
        });
        favoriteContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reactionsListener != null)
                    reactionsListener.onFavoriteClicked(v);
            }
        });

        // Each static is built only while null, so later instances reuse what the first built; a
        // failure is logged and the rest of initView still runs.
        try {
            if (emptyReactions == null) {
                emptyReactions = new JSONObject();
                emptyReactions.put(AccessRoles.likeKey, new JSONArray());
            }
            if (emptyReactionsCount == null) {
                emptyReactionsCount = new JSONObject();
                emptyReactionsCount.put(AccessRoles.likeKey, -1);
            }
            if (thumbsUpSpan == null) {
                Drawable d = AppResources.getDrawable(R.drawable.ic_thumbs_up_gray);
                int size = AppResources.getDimensionPixelSize(R.dimen.reaction_view_icon_size);
                // ImageSpan draws and measures the drawable by its bounds, so they are set to a
                // square of reaction_view_icon_size pixels.
                d.setBounds(0, 0, size, size);
                ImageSpan span = new ImageSpan(d);
                // The span needs one character to cover; on screen the space is replaced by the
                // icon.
                final String codePoint = " ";
                thumbsUpSpan = new SpannableString(codePoint);
                thumbsUpSpan.setSpan(span, 0, codePoint.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }

        addReactionButton = findViewById(R.id.btn_add_new_reaction);
        reactionsList = (LinearLayout) findViewById(R.id.reactions_container_list);

        addReactionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (reactionsListener != null)
                    reactionsListener.onAddReactionClicked(addReactionButton);
            }
        });

        if (attrs != null) {
            TypedArray a = null;
            try {
                // Index 0 is the first attribute of the ReactionsContainerView styleable; when
                // absent it defaults to false, which hides the buttons container.
                a = context.obtainStyledAttributes(attrs, R.styleable.ReactionsContainerView, 0, 0);
                showFavoriteButton = a.getBoolean(0, false);
                setShowFavoriteButton(showFavoriteButton);
            } catch(Exception e) {
                CrashReporter.logException(e);
            } finally {
                // Recycling in finally releases the TypedArray even when reading fails; it must
                // not be read afterwards.
                if (a!=null) {
                    a.recycle();
                }
            }
        }
    }

    /**
     * Takes effect on the next bindReactions call; -1 restores no limit.
     */
    public void setMaxReactions(int maxReactions) {
        this.maxReactions = maxReactions;
    }

    public void setShowLikePlaceholder(boolean value) {
        showLikePlaceholder = value;
    }

    public void setReactionsContainerViewListener(ReactionsListener listener) {
        this.reactionsListener = listener;
    }

    /**
     * Binds without emoji animation, with group-item filtering off and with the button chip
     * layout.
     */
    public boolean bindReactions(JSONObject data, long myMemberId) {
        return bindReactions(data, myMemberId, false, null);
    }

    public boolean bindReactions(JSONObject data, long myMemberId, boolean doEmojiAnimationIfAvailable, String currentEmojiReaction) {
        return bindReactions(data, myMemberId, doEmojiAnimationIfAvailable, currentEmojiReaction, false, true);
    }

    /**
     * Returns true once any slot was bound to the placeholder, to the like key or to a reaction
     * with a positive count, even when that chip was then hidden by the useGroupItemReaction
     * filter. Null data returns false and leaves the views as they are. Flags starting with an
     * underscore are read from data and written back cleared, so the caller's object changes and
     * each flag acts on one bind only.
     */
    public boolean bindReactions(JSONObject data, long myMemberId, boolean doEmojiAnimationIfAvailable, String currentEmojiReaction, boolean useGroupItemReaction, boolean useReactionButtonLayoutForReactionContainers) {
        boolean hasReactions = false;
        if (data != null) {
            try {
                long parentId;
                String type;
                JSONObject reactions = null;
                // Counts mode is assumed until a "reactions" object is found; it also picks the
                // counts placeholder when neither key exists.
                boolean useCounts = true;
                int reactionsLength = -1;

                if (showFavoriteButton) {
                    // A pending placeholder flag forces the filled icon for this bind and is
                    // cleared, so the next bind asks CollectionFolderCache instead.
                    if (data.optBoolean("_favoritePlaceholder")) {
                        data.put("_favoritePlaceholder", false);
                        updateFavoriteIcon(true);
                    } else {
                        boolean savedAlready = CollectionFolderCache.isSavedObject(data);
                        updateFavoriteIcon(savedAlready);
                    }
                    try {
                        // Cleared before playing so a rebind of the same data does not replay the
                        // animation.
                        if (data.optBoolean("_animateFavoriteIcon", false)) {
                            data.put("_animateFavoriteIcon", false);
                            playFavoriteAnimation();
                        }
                    } catch (Exception e) {
                        CrashReporter.logException(e);
                    }
                }

                type = data.optString("type");
                // Craft items are looked up in ReactionCache by their rootId under the type
                // craft_item_root; every other type uses its own id. Both values are only used to
                // ask ReactionCache, which happens in counts mode.
                if ("craft_item".equals(type)) {
                    parentId = data.optLong("rootId");
                    type = "craft_item_root";
                } else {
                    parentId = data.optLong("id");
                }
                // "reactions" wins when both keys exist; optJSONObject gives null for a value that
                // is not an object, which is then treated as no reactions.
                if (data.has("reactions")) {
                    useCounts = false;
                    reactions = data.optJSONObject("reactions");
                } else if (data.has("reactionsCount")) {
                    reactions = data.optJSONObject("reactionsCount");
                }
                if (reactions != null) {
                    reactionsLength = reactions.length();
                }
                // The placeholder holds only the like key, so hasLikes becomes true and the like
                // chip is bound from it by the normal branch, not by the slot-0 placeholder
                // branch.
                if (showLikePlaceholder && (reactions == null || (reactions != null && reactionsLength <= 0))) {
                    reactions = useCounts ? emptyReactionsCount : emptyReactions;
                }

                if (reactions != null) {
                    // names() is null for an object with no keys, which skips binding entirely.
                    JSONArray reactionArray = reactions.names();
                    if (reactionArray != null) {
                        int reactionLength = reactionArray.length();
                        boolean hasLikes = reactions.has(AccessRoles.likeKey);
                        JSONArray memberIds = null;

                        // Each map keeps the JSON key order; reacted and unreacted entries are
                        // gathered apart and then put into sortedReactions after the like key. The
                        // array maps stay null in counts mode.
                        LinkedHashMap<String, Integer> unreactedReactions = new LinkedHashMap<>();
                        LinkedHashMap<String, JSONArray> unreactedArrays = null;
                        LinkedHashMap<String, Integer> reactedReactions = null;
                        LinkedHashMap<String, JSONArray> reactedArrays = null;

                        JSONObject sortedReactions = new JSONObject();
                        // The like key is placed first whatever its value and whether or not the
                        // member liked it.
                        if (hasLikes) {
                            if (useCounts) {
                                sortedReactions.put(AccessRoles.likeKey, reactions.optInt(AccessRoles.likeKey));
                            } else {
                                memberIds = reactions.optJSONArray(AccessRoles.likeKey);
                                sortedReactions.put(AccessRoles.likeKey, memberIds);
                            }
                        }

                        Iterator<String> sortedIter = null;

                        Iterator<String> iterator = reactions.keys();
                        while (iterator.hasNext()) {
                            String currentKey = iterator.next();
                            // Already placed first in sortedReactions.
                            if (AccessRoles.likeKey.equals(currentKey)) continue;

                            // reactionLength includes the like key, so with {like, a} and a at 0
                            // the entry a is dropped, while {a} alone at 0 is kept. Dropped
                            // entries never reach sortedReactions or any chip.
                            Object currentObj = null;
                            int currentCount = 0;
                            if (useCounts) {
                                currentCount = reactions.optInt(currentKey);
                                // an empty reaction is kept only when it is the only one
                                if (reactionLength == 1 && currentCount <= 0 || currentCount > 0) currentObj = currentCount;
                            } else {
                                // memberIds now holds this reaction's array and is read again by
                                // the isReacted check below.
                                memberIds = reactions.optJSONArray(currentKey);
                                if (memberIds != null) {
                                    currentCount = memberIds.length();
                                    if (reactionLength == 1 || memberIds.length() > 0) {
                                        currentObj = memberIds;
                                    }
                                }
                            }

                            if (currentObj != null) {
                                // Counts carry no ids, so ReactionCache decides; members mode
                                // looks for myMemberId in this reaction's array.
                                boolean isReacted = useCounts ? ReactionCache.isReacted(type, parentId, currentKey) : JsonUtils.containsId(memberIds, myMemberId);
                                if (isReacted) {
                                    if (reactedReactions == null) {
                                        reactedReactions = new LinkedHashMap<>();
                                        if (!useCounts) {
                                            reactedArrays = new LinkedHashMap<>();
                                        }
                                    }
                                    // The maps hold counts in both modes; members mode also keeps
                                    // the arrays, since sortedReactions stores arrays there.
                                    reactedReactions.put(currentKey, currentCount);
                                    if (!useCounts) {
                                        reactedArrays.put(currentKey, memberIds);
                                    }
                                } else {
                                    unreactedReactions.put(currentKey, currentCount);
                                    if (!useCounts) {
                                        if (unreactedArrays == null) {
                                            unreactedArrays = new LinkedHashMap<>();
                                        }
                                        unreactedArrays.put(currentKey, memberIds);
                                    }
                                }
                            }
                        }

                        // reactions of the current member come first
                        if (reactedReactions != null) {
                            Iterator<Map.Entry<String, Integer>> reactedIter = reactedReactions.entrySet().iterator();
                            while (reactedIter.hasNext()) {
                                Map.Entry<String, Integer> entry = reactedIter.next();
                                if (useCounts) {
                                    sortedReactions.put(entry.getKey(), entry.getValue());
                                } else {
                                    sortedReactions.put(entry.getKey(), reactedArrays.get(entry.getKey()));
                                }
                            }
                        }
                        Iterator<Map.Entry<String, Integer>> unreactedIter = unreactedReactions.entrySet().iterator();
                        while (unreactedIter.hasNext()) {
                            Map.Entry<String, Integer> entry = unreactedIter.next();
                            if (useCounts) {
                                sortedReactions.put(entry.getKey(), entry.getValue());
                            } else {
                                sortedReactions.put(entry.getKey(), unreactedArrays.get(entry.getKey()));
                            }
                        }

                        // sortedNames is null when no entry survived filtering.
                        JSONArray sortedNames = sortedReactions.names();
                        int dataLength;
                        if (sortedNames != null) {
                            dataLength = sortedNames.length();
                        } else {
                            dataLength = 0;
                        }
                        // The extra slot holds the thumbs-up placeholder; when the data already
                        // has a like entry it goes unused and is hidden once sortedIter runs out.
                        if (showLikePlaceholder) dataLength++;
                        // Returns false before any child view is touched.
                        if (dataLength <= 0) {
                            return hasReactions;
                        }

                        int viewHolderLength = reactionsList.getChildCount();
                        // Looping to the larger count also visits children left from an earlier,
                        // longer bind so they end up hidden. Example: 5 existing children and 3
                        // entries give 5 passes, with slots 3 and 4 set to GONE.
                        int loopTo = viewHolderLength > dataLength ? viewHolderLength : dataLength;
                        // Starts from the caller's choice; a request flag in data can switch it on
                        // below.
                        boolean doEmojiAnimation = doEmojiAnimationIfAvailable;
                        String emojiToAnimate = currentEmojiReaction;

                        sortedIter = sortedReactions.keys();
                        View emojiView;
                        TextView emojiTextView;
                        ReactionTag reactionsViewHolder;
                        for (int i=0; i<loopTo; i++) {

                            // Same as i >= viewHolderLength; new chips are appended in order, so
                            // the child index always equals i.
                            if (viewHolderLength == 0 || (viewHolderLength > 0 && i > viewHolderLength - 1)) {
                                // ViewHolder (child) view not available, so construct it and initialize it
                                reactionsViewHolder = new ReactionTag();
                                // Button chips later show the reaction with its count and a
                                // reacted color; plain chips show only the reaction.
                                if (useReactionButtonLayoutForReactionContainers) {
                                    emojiView = LayoutInflater.from(getContext()).inflate(R.layout.view_reaction_button, reactionsList, false);
                                } else {
                                    emojiView = LayoutInflater.from(getContext()).inflate(R.layout.view_reaction, reactionsList, false);
                                }
                                reactionsViewHolder.textView = (TextView) emojiView.findViewById(R.id.reaction_text_view);
                                reactionsViewHolder.dotsView = (DotsView) emojiView.findViewById(R.id.dots_view);
                                reactionsViewHolder.circleView = (CircleView) emojiView.findViewById(R.id.circle_view);
                                emojiTextView = reactionsViewHolder.textView;
                                // The holder rides on the view tag so later binds reuse its
                                // subviews without new lookups.
                                emojiView.setTag(reactionsViewHolder);
                                reactionsList.addView(emojiView);
                            } else {
                                // ViewHolder (child) available, so get it
                                emojiView = reactionsList.getChildAt(i);
                                reactionsViewHolder = (ReactionTag)emojiView.getTag();
                                emojiTextView = reactionsViewHolder.textView;
                            }

                            // By convention when there are no reactions we display one tiny thumbs up
                            if (showLikePlaceholder && !hasLikes && i == 0) {
                                // Slot 0 goes to the placeholder without advancing sortedIter, so
                                // every real reaction moves one slot right.
                                emojiTextView.setText(thumbsUpSpan);
                                emojiView.setVisibility(View.VISIBLE);
                                // Final copies let the click listener reach this chip's holder and
                                // view.
                                final ReactionTag boundHolder = reactionsViewHolder;
                                final View boundView = emojiView;
                                emojiView.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        animateReactionSelection(boundHolder);
                                        if (reactionsListener != null)
                                            reactionsListener.onReactionClicked(boundView, AccessRoles.likeKey);
                                    }
                                });
                                if (hasReactions == false) hasReactions = true;
                            } else if (sortedIter.hasNext() && (maxReactions == -1 || i < maxReactions)) {
                                final String emojiReaction = sortedIter.next();
                                JSONArray array = null;
                                Object reactionObj = sortedReactions.opt(emojiReaction);
                                if (reactionObj != null) {
                                    int value = 0;
                                    if (useCounts) {
                                        // Counts come back as Integer because they were put as int
                                        // values; members mode counts the array instead.
                                        value = (Integer) reactionObj;
                                    } else {
                                        array = (JSONArray) reactionObj;
                                        value = array.length();
                                    }
                                    // Non-like entries at zero or below are hidden; the like entry
                                    // stays visible even at 0 or -1 and is drawn as thumbsUpSpan
                                    // below.
                                    if (
                                            value <= 0 && !AccessRoles.likeKey.equals(emojiReaction)) {
                                        emojiView.setVisibility(View.GONE);
                                    } else {
                                        // Show individual reaction if there are reactions

                                        final boolean reacted;
                                        // Chosen by the stored value's type; in counts mode it
                                        // asks ReactionCache with the type and parentId derived
                                        // above.
                                        if (reactionObj instanceof JSONArray) {
                                            reacted = JsonUtils.containsId(array, myMemberId);
                                        } else {
                                            reacted = ReactionCache.isReacted(type, parentId, emojiReaction);
                                        }
                                        // With useGroupItemReaction only the member's own
                                        // reactions are shown; otherwise every entry is shown and
                                        // styled by whether it is reacted.
                                        if (reacted || !useGroupItemReaction) {
                                            // Show reacted background if reacted
                                            emojiView.setBackgroundResource(reacted ? R.drawable.reaction_background_accent : R.drawable.reaction_background);

                                            if (value > 0) {
                                                if (useReactionButtonLayoutForReactionContainers) {
                                                    // The builder is static and shared, so it is emptied
                                                    // before each label. Example: reaction r with value
                                                    // 3 becomes "r 3".
                                                    reactionTextBuilder.replace(0, reactionTextBuilder.length(), "");
                                                    reactionTextBuilder.append(emojiReaction);
                                                    reactionTextBuilder.append(" ").append(String.valueOf(value));
                                                    emojiTextView.setText(reactionTextBuilder.toString());
                                                    emojiTextView.setTextColor(reacted ? reactedTextColor : reactionTextColor);
                                                } else {
                                                    emojiTextView.setText(emojiReaction);
                                                }

                                                try {
                                                    // a reaction requested through the data is consumed once and animated
                                                    String emojiFromRequest = data.optString("_currentEmojiReaction", null);
                                                    if (!TextUtils.isEmpty(emojiFromRequest) && emojiReaction.equals(emojiFromRequest)) {
                                                        emojiToAnimate = emojiFromRequest;
                                                        // Putting null removes the key, so the request is
                                                        // consumed by this bind; doEmojiAnimation then stays
                                                        // true for the remaining slots of the loop.
                                                        data.put("_currentEmojiReaction", null);
                                                        doEmojiAnimation = true;
                                                    }
                                                } catch (Exception e) {
                                                    CrashReporter.logException(e);
                                                }
                                                // Plays only at a count of exactly 1; the same
                                                // reaction at 2 or more is bound without animation.
                                                if (doEmojiAnimation && value == 1 && emojiReaction.equals(emojiToAnimate)) {
                                                    animateReactionSelection(reactionsViewHolder);
                                                }
                                            } else if (AccessRoles.likeKey.equals(emojiReaction)) {
                                                // A like without a positive count shows the icon
                                                // span in place of text.
                                                emojiTextView.setText(thumbsUpSpan);

                                            } else {
                                                emojiTextView.setText(emojiReaction);
                                            }
                                            emojiView.setVisibility(View.VISIBLE);
                                            final ReactionTag boundHolder = reactionsViewHolder;
                                            final View boundView = emojiView;
                                            emojiView.setOnClickListener(new OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // reacted was captured at bind time; tapping a chip
                                                    // already reacted skips the animation but still
                                                    // notifies the listener.
                                                    if (!reacted) {
                                                        animateReactionSelection(boundHolder);
                                                    }
                                                    if (reactionsListener != null)
                                                        reactionsListener.onReactionClicked(boundView, emojiReaction);
                                                }
                                            });
                                        } else {
                                            // don't show cause not reacted, we show only reacted icons
                                            emojiView.setVisibility(View.GONE);
                                        }
                                        // Set even when the chip was hidden by the
                                        // useGroupItemReaction filter.
                                        if (hasReactions == false) hasReactions = true;
                                    }
                                } else {
                                    emojiView.setVisibility(View.GONE);
                                }
                            } else {
                                // hide extra reactionViews if maxCount or reaction counts reached
                                emojiView.setVisibility(View.GONE);
                            }
                        }// for loop
                    }// if reactionArray != null
                }// if reactions != null
            } catch (Exception e) {
                // A failure stops binding where it was; chips bound so far stay and the flag
                // reached so far is returned.
                CrashReporter.logException(e);
            }
        }// if data != null
        return hasReactions;
    }

    /**
     * Plays the selection effect on one chip's text, circle and dots views, using the shared
     * interpolators.
     */
    private void animateReactionSelection(ReactionTag reactionsViewHolder) {
        if (animationsEnabled) {
            final View likeIcon = reactionsViewHolder.textView;
            final CircleView circleView = reactionsViewHolder.circleView;
            final DotsView dotsView = reactionsViewHolder.dotsView;

            // Cancelling fires the previous set's cancel listener, which puts that chip back at
            // full scale with its circle and dots cleared, so switching chips never leaves one
            // half animated.
            if (likeAnimatorSet != null) {
                likeAnimatorSet.cancel();
            }

            // Also stops any property animation on the text so it cannot fight the scale
            // animators.
            likeIcon.animate().cancel();

            // Zero scale and progress hide the icon, circle and dots until their animators begin.
            likeIcon.setScaleX(0);
            likeIcon.setScaleY(0);
            circleView.setInnerCircleRadiusProgress(0);
            circleView.setOuterCircleRadiusProgress(0);
            dotsView.setCurrentProgress(0);

            likeAnimatorSet = new AnimatorSet();

            // Outer radius goes from 0.1 to 1 between 0 and 250 ms. Inner radius follows between
            // 200 and 400 ms, the icon scales from 250 to 600 ms, and the dots run from 50 to 950
            // ms.
            ObjectAnimator outerCircleAnimator = ObjectAnimator.ofFloat(circleView, CircleView.OUTER_CIRCLE_RADIUS_PROGRESS,
                    0.1f, 1.0f);
            outerCircleAnimator.setDuration(250);
            outerCircleAnimator.setInterpolator(decelerateInterpolator);

            ObjectAnimator innerCircleAnimator = ObjectAnimator.ofFloat(circleView, CircleView.INNER_CIRCLE_RADIUS_PROGRESS,
                    0.1f, 1.0f);
            innerCircleAnimator.setDuration(200);
            innerCircleAnimator.setStartDelay(200);
            innerCircleAnimator.setInterpolator(decelerateInterpolator);

            ObjectAnimator starScaleYAnimator = ObjectAnimator.ofFloat(likeIcon, ImageView.SCALE_Y, 0.2f, 1f);
            starScaleYAnimator.setDuration(350);
            starScaleYAnimator.setStartDelay(250);
            starScaleYAnimator.setInterpolator(overshootInterpolator);

            ObjectAnimator starScaleXAnimator = ObjectAnimator.ofFloat(likeIcon, ImageView.SCALE_X, 0.2f, 1f);
            starScaleXAnimator.setDuration(350);
            starScaleXAnimator.setStartDelay(250);
            starScaleXAnimator.setInterpolator(overshootInterpolator);

            ObjectAnimator dotsAnimator = ObjectAnimator.ofFloat(dotsView, DotsView.DOTS_PROGRESS, 0, 1);
            dotsAnimator.setDuration(900);
            dotsAnimator.setStartDelay(50);
            dotsAnimator.setInterpolator(accelerateDecelerateInterpolator);

            likeAnimatorSet.playTogether(
                    outerCircleAnimator,
                    innerCircleAnimator,
                    starScaleYAnimator,
                    starScaleXAnimator,
                    dotsAnimator
            );

            // Only cancel is handled: it returns the chip to its resting look.
            likeAnimatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    circleView.setInnerCircleRadiusProgress(0);
                    circleView.setOuterCircleRadiusProgress(0);
                    dotsView.setCurrentProgress(0);
                    likeIcon.setScaleX(1);
                    likeIcon.setScaleY(1);
                }
            });

            likeAnimatorSet.start();
        }
    }

    /**
     * Expects View.VISIBLE, INVISIBLE or GONE.
     */
    public void setBtnAddNewReactionVisibility(int visibility) {
        addReactionButton.setVisibility(visibility);
    }

    /**
     * Shows or hides the whole buttons container; the WhatsApp icon is shown only when the
     * container is shown and WhatsApp was detected in initView.
     */
    public void setShowFavoriteButton(boolean value) {
        showFavoriteButton = value;
        buttonsContainer.setVisibility(value ? VISIBLE : GONE);
        if (isWhatsAppAvailable && value) {
            whatsappIcon.setVisibility(VISIBLE);
        } else {
            whatsappIcon.setVisibility(GONE);
        }
    }

    /**
     * Swaps between the cached on and off drawables.
     */
    public void updateFavoriteIcon(boolean on) {
        if (favoriteImageView != null) {// prevent crash
            if (on) {
                favoriteImageView.setImageDrawable(getFavoriteIconOnDrawable());
            } else {
                favoriteImageView.setImageDrawable(getFavoriteIconOffDrawable());
            }
        }
    }

    public AppCompatImageView getBtnFavoriteIconImageView() {
        return favoriteImageView;
    }

    /**
     * The previous animator is handed to ViewAnimations.playLikeAnimation and the returned one
     * kept for the next call; it starts after a 400 ms delay.
     */
    public void playFavoriteAnimation() {
        if (animationsEnabled) {
            favoriteAnimator = ViewAnimations.playLikeAnimation(favoriteAnimator, favoriteCircleView, favoriteDotsView);
            favoriteAnimator.setStartDelay(400);
            favoriteAnimator.start();
        }
    }

    /**
     * Holds a chip's subviews and is stored as that chip's view tag.
     */
    private static class ReactionTag {
        TextView textView;
        DotsView dotsView;
        CircleView circleView;
    }
}
