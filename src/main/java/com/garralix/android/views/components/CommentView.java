/*
 * Renders one forum comment as a chat-style row: author avatar and name, relative date, message
 * text, media thumbnails, link attachments, reactions and, optionally, a block of sub-comment
 * previews with a reply prompt. setupViews looks up the child views once. bindComment, reached
 * through setComment and bind, then resets every per-comment field so the same view can be rebound
 * as a list recycles it. The message can show the original text, a forum-language translation from
 * the comment JSON, or a user-language translation fetched from the server on demand. Two toggle
 * links switch between these, and updateTranslationButtons relabels them from translationMode.
 * Taps, reactions and error retries go out through CommentRowViewListener and
 * ErrorButtonClickListener, and applyReaction toggles reactions inside the bound JSON.
 */
package com.garralix.android.views.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.annotation.DimenRes;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.IconFonts;
import com.garralix.android.common.ImageLoader;
import com.garralix.android.common.JsonUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.http.helper.ContextApiCallback;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.StringUtils;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.UiHelper;
import com.garralix.android.views.AvatarItem;
import com.garralix.android.views.SubcommentLineView;
import com.garralix.android.views.UserAvatarImageView;
import com.garralix.android.views.popups.AttachmentSearchPopup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A comment in a forum thread,
 * with its sub-comments, if there are any available.
 */
public class CommentView extends FrameLayout {

    private TextView messageTextView;
    private HorizontalImageListView imagesContainer;
    private UserAvatarImageView profilePicture;
    private IconTextView errorIcon;
    private ErrorButtonClickListener errorButtonClickListener;

    private View contentContainer;
    private View contentBackground;

    private TextView dateTextView;
    private TextView usernameTextView;

    private HorizontalScrollView reactionsScrollView;
    private ReactionsContainerView reactionsContainer;

    /**
     * Message sizes in pixels. emojiTextSize is three times textSizeSmall, so a 12 px xsmall icon
     * size gives 36 px. currentMessageTextSize holds the size last applied, so setMessage calls
     * setTextSize only when the wanted size changes.
     */
    int emojiTextSize;
    int currentMessageTextSize;
    int textSizeSmall;
    private float usernameTextSize;
    private float dateTextSize;
    private float messageTextSize;
    private int userThumbSize;
    private int spacingInsetQuarter;
    private int spacingInsetHalf;
    private int spacingInsetHalfAlt;
    /**
     * Author object of the bound comment. avatarClickListener reads this field when the tap
     * happens, so it opens the author of the latest bind, not of the bind that created the
     * listener.
     */
    JSONObject user;
    private LinearLayout replyContainer;
    private LinearLayout attachmentsContainer;

    private TextView placeholderMessageView;
    private View replyPlaceholderView;
    private View replyPlaceholderRow;
    private TextView replyTextView;

    /**
     * Two-layer cross-fading backgrounds: layer 0 is the normal bubble and layer 1 the highlight.
     * highlightBubble runs the transition on bubbleBackground.
     */
    private TransitionDrawable bubbleBackground;
    private TransitionDrawable rightBubbleBackground;

    private IconTextView invisibleIcon;

    private RelativeLayout commentRowContentContainer;

    private boolean alignAuthorRight = true;

    private boolean showSubComments = true;
    private boolean showReplyPlaceholder = false;
    private boolean showUserReplyPlaceholder = false;
    /**
     * These flags track whether the reply link is showing and whether replyPlaceholderRow is
     * currently a child of replyContainer, so adding or removing it twice has no effect.
     * bindSubComments resets both after it empties the container.
     */
    private boolean replyPlaceholderVisible = false;
    private boolean replyPlaceholderAdded = false;

    /**
     * The comment last bound. Translation callbacks compare against it by reference to notice that
     * the view was rebound to another comment while a request was in flight.
     */
    private JSONObject commentJson;
    private HorizontalImageListView.ItemClickListener mediaItemClickListener;
    /**
     * Set only through setParentId and handed to the error-button listener; binding a comment
     * leaves it unchanged.
     */
    long parentId;
    private SubCommentClickListener subCommentClickListener;
    private CommentRowViewListener commentRowViewListener;

    /**
     * Sub-comment rows added since bindSubComments last cleared it. unbindComments walks it to
     * release their avatars.
     */
    private List<SubcommentLineView> subCommentsList = new ArrayList<>();
    private int subCommentDisplayLimit = 3;

    private View showAllSubCommentsButton;
    private TextView showAllRepliesTextView;
    private boolean showAllSubCommentsAdded=false;

    private View contentLayout;

    /**
     * Opens the author's profile only when the view sits in an Activity context, passing the
     * avatar view and its layout width to the launcher.
     */
    View.OnClickListener avatarClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getContext() instanceof Activity) {
                IntentLauncher.openUserProfile(getContext(), user, profilePicture.getLayoutParams().width, profilePicture);
            }
        }
    };

    /**
     * Localized labels for the translation links and the reply and loading texts. They are
     * resolved once in setupViews, so later locale changes do not update them.
     */
    private String seeOriginalText;
    private String closeOriginalText;
    private String seeTranslationText;
    private String closeTranslationText;
    private String loadingText;
    private String replyText;
    private TextView originalToggleView;
    private TextView translateToggleView;
    /**
     * message is the original text. displayTranslation is text in the user's language, read from
     * translations or fetched. forumTranslation is the text in the forum's language and may be an
     * empty string when the translations map lacks that key.
     */
    private String message;
    private String displayTranslation;
    private String forumTranslation;
    private String pendingLanguage;
    private String commentLanguage;
    private String userLanguage;
    private CraftLocale userLocale;
    private CraftLocale displayLocale;

    /**
     * Which text is on screen: 0 for a comment without a server id (the links are not relabelled),
     * 1 for the original, 2 for the forum translation, 3 for the user-language translation.
     */
    private int translationMode = 0;
    /**
     * The three flags are inputs to shouldHideTranslateButton. They are recomputed on every
     * bindComment.
     */
    private boolean forumLanguageAvailable = false;
    private boolean commentInUserLanguage = false;
    private boolean sameAsUserLanguage = true;
    private boolean noTranslationNeeded = true;
    /**
     * 1 while the forum translation is the preferred text and 0 after the original link switched
     * back to the original. The translate link's return path reads it to pick between the two.
     */
    private int forumTranslationState;
    /**
     * 1 means the next tap on the translate link shows the user-language translation, fetching it
     * if needed. 0 means that translation is showing and the next tap returns to the original or
     * the forum text.
     */
    private int translationToggleState;
    private CraftLocale forumLocale;
    /**
     * Language code to translated text, taken from the comment JSON. A fetched translation is put
     * into this same object and written back into the comment.
     */
    private JSONObject translations;

    /**
     * Server id of the bound comment. It is 0 when the comment has no id; setupViews leaves it
     * alone.
     */
    private long commentId;

    /**
     * Bounding size for attachment preview images.
     */
    static UiHelper.Size defaultThumbMediaSize;

    /**
     * With inflate false, nothing is inflated or looked up. The caller must inflate the layout and
     * call setupViews before any bind, because binding dereferences the looked-up views.
     */
    public CommentView(Context context, boolean inflate) {
        super(context);
        if (inflate) {
            initView();
        }
    }

    public CommentView(Context context) {
        super(context);
        initView();
    }

    public UserAvatarImageView getProfilePicture() {
        return profilePicture;
    }

    private void initView() {
        inflate(getContext(), R.layout.list_item_forum_thread_comment, this);
        setupViews();
    }

    /**
     * Hands inflation of the comment layout into this view to the ImageLoader with the given row
     * binder. This method itself does not call setupViews.
     */
    public void inflateCommentLayout(ImageLoader imageLoader, ImageLoader.RowBinder rowBinder) {
        imageLoader.inflate(R.layout.list_item_forum_thread_comment, this, rowBinder);
    }

    /**
     * Must run once after the layout is inflated and before binding. It caches view references,
     * text sizes and spacings, localizes labels, and builds the hidden reply placeholder row that
     * addReplyPlaceholder inserts later.
     */
    public void setupViews() {
        textSizeSmall = AppResources.getDimensionPixelSize(R.dimen.text_size_xsmall_icon);
        emojiTextSize = textSizeSmall * 3;
        currentMessageTextSize = textSizeSmall;
        rootView = findViewById(R.id.root);
        invisibleIcon = (IconTextView) findViewById(R.id.invisible_icon);
        bottomDividerView = findViewById(R.id.bottom_divider_view);
        bottomDividerMediumView = findViewById(R.id.bottom_divider_medium_view);
        commentRowContentContainer = (RelativeLayout) findViewById(R.id.comment_row_content_container);
        originalToggleView = (TextView) findViewById(R.id.text_view_translation);
        translateToggleView = (TextView) findViewById(R.id.text_view_translate);
        userLocale = CraftApplication.getInstance().getLocale();
        // Falls back to the session's current locale when the application has no locale or its
        // wrapped Locale is null. The language read on the next lines needs a non-null inner
        // Locale.
        if (userLocale == null || (userLocale != null && userLocale.getLocale() == null)) {
            userLocale = SessionManager.getInstance().getCurrentLocale();
        }
        // displayLocale only affects these labels if setDisplayLocale was called before setupViews
        // runs; otherwise the user's locale is used.
        CraftLocale craftLocale = (displayLocale != null ? displayLocale : userLocale);
        userLanguage = userLocale.getLocale().getLanguage();
        seeOriginalText = StringResources.getLocalizedString(craftLocale, R.string.see_original);
        seeTranslationText = StringResources.getLocalizedString(craftLocale, R.string.see_translation);
        closeOriginalText = StringResources.getLocalizedString(craftLocale, R.string.close_original_message);
        closeTranslationText = StringResources.getLocalizedString(craftLocale, R.string.close_translation);
        seeTranslationText = StringResources.getLocalizedString(craftLocale, R.string.see_translation);
        replyText = StringResources.getLocalizedString(craftLocale, R.string.reply);
        loadingText = StringResources.getLocalizedString(craftLocale, R.string.loading);
        reactionsScrollView = (HorizontalScrollView) findViewById(R.id.reactions_container_scroll_view);
        reactionsContainer = (ReactionsContainerView) findViewById(R.id.reactions_container);
        // Share and favourite taps are ignored by this row. The add-reaction and per-reaction taps
        // are forwarded to commentRowViewListener with the bound comment and this view, and are
        // dropped when no listener is set.
        reactionsContainer.setReactionsContainerViewListener(new ReactionsContainerView.ReactionsListener() {
            @Override
            public void onShareClicked(View view) {

            }

            @Override
            public void onFavoriteClicked(View view) {

            }

            // The add-reaction button reports through onAddReactionClicked, not
            // onReactionClicked.
            @Override
            public void onAddReactionClicked(View view) {
                if (commentRowViewListener != null) {
                    commentRowViewListener.onAddReactionClicked(commentJson, CommentView.this);
                }
            }

            @Override
            public void onReactionClicked(View view, String reaction) {
                if (commentRowViewListener != null) {
                    commentRowViewListener.onReactionClicked(commentJson, CommentView.this, reaction);
                }
            }
        });
        // The error icon hands the comment, the parent id and this view to the error listener, for
        // example to retry a failed post. Its visibility is driven only by showErrorButton and
        // hideErrorButton.
        errorIcon = (IconTextView) findViewById(R.id.btn_icon_error);
        errorIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (errorButtonClickListener != null) {
                    errorButtonClickListener.onErrorButtonClicked(commentJson, parentId, CommentView.this);
                }
            }
        });
        // Cross-fade makes the highlight layer fade in while the normal layer fades out, instead
        // of drawing the highlight over it.
        bubbleBackground = new TransitionDrawable(new Drawable[]{
                getResources().getDrawable(R.drawable.bubble_chat_background),
                getResources().getDrawable(R.drawable.bubble_chat_background_highlight)});
        bubbleBackground.setCrossFadeEnabled(true);
        rightBubbleBackground = new TransitionDrawable(new Drawable[]{
                getResources().getDrawable(R.drawable.bubble_chat_right_background),
                getResources().getDrawable(R.drawable.bubble_chat_right_background_highlight)});
        rightBubbleBackground.setCrossFadeEnabled(true);
        //
        // Message area
        //
        imagesContainer = (HorizontalImageListView) findViewById(R.id.images_container);
        contentContainer = findViewById(R.id.content_container);
        contentBackground = findViewById(R.id.content_background);
        dateTextView = (TextView) findViewById(R.id.comment_date);
        profilePicture = (UserAvatarImageView) findViewById(R.id.profile_picture);
        messageTextView = (TextView) findViewById(R.id.comment_text_view);
        usernameTextView = (TextView) findViewById(R.id.comment_username);
        commentRowContentContainer.setVisibility(View.VISIBLE);
        profilePicture.setOnClickListener(avatarClickListener);
        messageTextView.setTypeface(IconFonts.getRegularTypeface(getContext()));
        usernameTextView.setTypeface(IconFonts.getBoldTypeface(getContext()));
        dateTextSize = dateTextView.getTextSize();
        usernameTextSize = usernameTextView.getTextSize();
        messageTextSize = messageTextView.getTextSize();
        userThumbSize = AppResources.getDimensionPixelSize(R.dimen.card_full_user_thumb_size);
        spacingInsetHalf = AppResources.getDimensionPixelOffset(R.dimen.spacing_inset_half);
        spacingInsetQuarter = AppResources.getDimensionPixelOffset(R.dimen.spacing_inset_quarter);
        spacingInsetHalfAlt = AppResources.getDimensionPixelOffset(R.dimen.spacing_inset_half);
        replyContainer = (LinearLayout) findViewById(R.id.reply_container);
        attachmentsContainer = (LinearLayout) findViewById(R.id.attachments_container);
        // Computed by the first instance that runs setupViews and then shared by every
        // CommentView, because the field is static.
        if (defaultThumbMediaSize == null) {
            defaultThumbMediaSize = AttachmentSearchPopup.getImageSize();
        }
        final JSONObject currentUser = SessionManager.getInstance().getUser();
        replyTextView = ((TextView) findViewById(R.id.text_view_reply));
        replyTextView.setText(replyText);
        // replyPlaceholderView and replyTextView are the same view, so showReplyPlaceholder and
        // hideReplyPlaceholder toggle the reply link.
        replyPlaceholderView = replyTextView;
        // A second copy of the comment layout, not attached to any parent, dressed as a prompt for
        // the signed-in user to write a reply. Its icon, reply link and date are hidden, the
        // message is a grey write-reply hint, and the name and avatar are the current user's.
        replyPlaceholderRow = LayoutInflater.from(getContext()).inflate(R.layout.list_item_forum_thread_comment, null);
        replyPlaceholderRow.findViewById(R.id.invisible_icon).setVisibility(View.GONE);
        replyPlaceholderRow.findViewById(R.id.text_view_reply).setVisibility(View.GONE);
        placeholderMessageView = ((TextView) replyPlaceholderRow.findViewById(R.id.comment_text_view));
        placeholderMessageView.setTypeface(IconFonts.getRegularTypeface(getContext()));
        placeholderMessageView.setText(R.string.write_reply);
        placeholderMessageView.setTextColor(getResources().getColor(R.color.medium_lighter_gray));
        TextView username = (TextView) replyPlaceholderRow.findViewById(R.id.comment_username);
        username.setTypeface(IconFonts.getBoldTypeface(getContext()));
        // With no signed-in user, the name is blank and the avatar is left as the layout provides
        // it.
        if (currentUser != null) {
            username.setText(currentUser.optString("name"));
        } else {
            username.setText("");
        }
        replyPlaceholderRow.findViewById(R.id.comment_date).setVisibility(View.GONE);
        final UserAvatarImageView profileImageView = ((UserAvatarImageView) replyPlaceholderRow.findViewById(R.id.profile_picture));
        if (currentUser != null) {
            profileImageView.setUser(currentUser, profileImageView.getLayoutParams().width, profileImageView.getLayoutParams().height, true).clearTransformation();
        }
        // Opens the signed-in user's profile captured at setup time, not the comment author's.
        // Both the placeholder avatar and the placeholder name use it.
        OnClickListener onClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (getContext() instanceof Activity) {
                    IntentLauncher.openUserProfile(getContext(), currentUser, profileImageView.getLayoutParams().width, profileImageView);
                }
            }
        };
        profileImageView.setOnClickListener(onClickListener);
        username.setOnClickListener(onClickListener);
        RelativeLayout backgroundContainer = (RelativeLayout) replyPlaceholderRow.findViewById(R.id.content_background);
        // The copy is built from the generic LayoutParams type, so only width and height carry
        // over. The four margins are then set explicitly, leaving a half inset above the bubble.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(backgroundContainer.getLayoutParams());
        layoutParams.bottomMargin = 0;
        layoutParams.topMargin = spacingInsetHalf;
        layoutParams.leftMargin = 0;
        layoutParams.rightMargin = 0;
        backgroundContainer.setLayoutParams(layoutParams);
    }

    /**
     * Apply a new bounding size to any media thumbnails shown within the image list view
     *
     * @param newSize the new bounding size
     */
    public void setThumbSize(UiHelper.Size newSize) {
        // Forwards to the image list view; it has the same effect as setImageListThumbMediaSize.
        imagesContainer.setThumbMediaSize(newSize);
    }

    /**
     * Binds without avatar items, with user id -1 and with no media click listener, while still
     * allowing sub-comments.
     */
    public void setComment(JSONObject comment) {
        bind(comment, null, -1, null);
    }

    /**
     * Always asks for sub-comments, but bindComment still skips them when
     * setShowSubComments(false) was called.
     */
    public void bind(JSONObject comment, List<AvatarItem> avatarItems, long userId, HorizontalImageListView.ItemClickListener onItemClickListener) {
        bindComment(comment, avatarItems, userId, onItemClickListener, true);
    }

    /**
     * Rebinds every visible part from the comment JSON and resets all translation state. The order
     * matters: the translation fields must be computed before the toggle listeners and
     * updateTranslationButtons read them. comment must be non-null, because it is dereferenced
     * just below whatever commentJson holds.
     */
    public void bindComment(final JSONObject comment, List<AvatarItem> avatarItems, final long userId, HorizontalImageListView.ItemClickListener onItemClickListener, boolean showSubComments) {
        commentJson = comment;
        if (commentJson != null) {
            commentId = commentJson.optLong("id");
        } else {
            commentId = 0;
        }
        // Clears the previous avatar first so a recycled row never flashes the old author while
        // the new image loads.
        profilePicture.clearImage();
        // A comment without an id, such as one still being posted, is drawn at 30% opacity. An
        // explicit id of 0 still counts as present here.
        if (comment.optLong("id", -1) != -1) {
            messageTextView.setAlpha(1.0f);
        } else {
            messageTextView.setAlpha(0.3f);
        }
        // A created value of 0 or less, including a missing one, hides the date instead of showing
        // a relative time.
        long timestamp = comment.optLong("created");
        if (timestamp > 0) {
            String relativeTime = StringUtils.formatRelativeTimeShort(CraftLocale.getDefault(), timestamp);
            dateTextView.setText(relativeTime.toLowerCase());
            dateTextView.setVisibility(VISIBLE);
        } else {
            dateTextView.setVisibility(GONE);
        }
        invisibleIcon.setVisibility(comment.optBoolean("invisible") ? View.VISIBLE : View.GONE);
        // The listener is set again here because the branch below removes it for comments that
        // have no user.
        user = comment.optJSONObject("user");
        if (user != null) {
            usernameTextView.setText(user.optString("name"));
            profilePicture.setOnClickListener(avatarClickListener);
            profilePicture.setUser(user, profilePicture.getLayoutParams().width, profilePicture.getLayoutParams().height, true).clearTransformation();
        } else {
            profilePicture.setOnClickListener(null);
            profilePicture.showDefaultAvatar();
        }
        // The user id passed to bind is used when binding reactions; setComment passes -1.
        updateReactions(comment, userId);
        // Avatar items, when given, replace the comment's medias array. An empty list hides the
        // strip. Only the medias path installs the item click listener.
        if (avatarItems != null) {
            if (avatarItems.size() > 0) {
                imagesContainer.setVisibility(View.VISIBLE);
                imagesContainer.setViews(avatarItems);
            } else {
                imagesContainer.setVisibility(View.GONE);
            }
        } else {
            JSONArray medias = comment.optJSONArray("medias");
            if (medias != null && medias.length() > 0) {
                imagesContainer.setImages(medias);
                imagesContainer.setVisibility(View.VISIBLE);
                imagesContainer.setOnItemClickListener(onItemClickListener);
            } else {
                imagesContainer.setVisibility(View.GONE);
                imagesContainer.setOnItemClickListener(null);
            }
        }
        // Reset the whole translation state so nothing carries over from the previously bound
        // comment.
        forumTranslationState = 0;
        translationToggleState = 1;
        translateToggleView.setEnabled(true);
        noTranslationNeeded = true;
        forumTranslation = null;
        displayTranslation = null;
        message = comment.optString("message", "");
        pendingLanguage = null;
        commentLanguage = null;
        forumLocale = null;
        translationMode = 0;
        translations = comment.optJSONObject("translations");
        sameAsUserLanguage = true;
        forumLanguageAvailable = false;
        // An explicit forum language tag wins. Otherwise, when the comment is not in any of the
        // user's languages, the user's locale stands in as the forum locale.
        String forumLang = comment.optString("forumLanguageTag", null);
        final SessionManager sessionManager = SessionManager.getInstance();
        commentLanguage = comment.optString("language", "");
        // True when the comment language equals the user's language or appears among the session's
        // locale languages. An empty language only becomes true in the fallback branch below.
        commentInUserLanguage = commentLanguage.equals(userLanguage) || sessionManager.getLocaleLanguages().contains(commentLanguage);
        // Example: comment in "de", user "en", session languages ["en"], no forum tag. The
        // fallback sets forumLocale to the user's locale. sameAsUserLanguage becomes false, since
        // "de" is not "en".
        if (forumLang != null) {
            forumLocale = CraftLocale.forLanguageTag(forumLang);
        } else if (userLanguage != null && !commentInUserLanguage) {
            forumLocale = userLocale;
            sameAsUserLanguage = commentLanguage.equals(forumLocale.getLocale().getLanguage());
            if (TextUtils.isEmpty(commentLanguage)) {
                commentInUserLanguage = true;
            }
        }
        String forumLanguage = null;

        // When the forum language differs from the comment's and a translations map exists, the
        // forum translation is picked up. It becomes the initial text if non-empty, and
        // forumLanguageAvailable records whether the user also reads that language.
        if (forumLocale != null) {
            forumLanguage = forumLocale.getLocale().getLanguage();
            if (!forumLanguage.equals(commentLanguage) && translations != null) {
                forumTranslation = translations.optString(forumLanguage);
                sameAsUserLanguage = false;
                forumTranslationState = 1;
                forumLanguageAvailable = sessionManager.getLocaleLanguages().contains(forumLanguage);
            }
        }
        // When the forum language is not among the user's languages, a user-language translation
        // is needed. Any stored translation for userLanguage is preloaded so the translate link
        // can show it without a request. Exceptions are logged and binding goes on without it.
        try {
            if (forumLocale != null && !sessionManager.getLocaleLanguages().contains(forumLanguage)) {
                noTranslationNeeded = false;
                String userLangTranslation = translations != null ? translations.optString(userLanguage) : null;
                if (!TextUtils.isEmpty(userLangTranslation)) {
                    displayTranslation = userLangTranslation;
                } else if (userLanguage != null && userLanguage.equals(commentLanguage)) {
                    displayTranslation = message;
                }
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }

        // Each tap flips translationToggleState and swaps the message. The listener closes over
        // this bind's comment, which the request callbacks use for their staleness check.
        translateToggleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving the user-language translation. Go back to the forum translation only if
                // one exists and the original link had not switched away from it; otherwise show
                // the original.
                if (translationToggleState == 0) {
                    translationToggleState = 1;
                    if (TextUtils.isEmpty(forumTranslation) || (!TextUtils.isEmpty(forumTranslation) && forumTranslationState == 0)) {
                        translationMode = 1;
                        setMessage(message);
                    } else if (forumTranslationState == 1) {
                        translationMode = 2;
                        setMessage(forumTranslation);
                    }
                    updateTranslationButtons();
                } else {
                    // Show the user-language translation, or fetch it when none is cached. While
                    // the request runs, the link shows the loading text and is disabled so it
                    // cannot be tapped twice.
                    translationToggleState = 0;
                    if (!TextUtils.isEmpty(displayTranslation)) {
                        translationMode = 3;
                        setMessage(displayTranslation);
                        updateTranslationButtons();
                    } else {
                        translateToggleView.setText(loadingText);
                        translateToggleView.setEnabled(false);
                        // Asks the translation endpoint to translate this comment, identified by
                        // its type and id, into the user's locale tag.
                        ApiHelper.post("/api/translation/translate.json",
                                "subjectType", comment.optString("type"),
                                "subjectId", comment.optLong("id"),
                                "outputLanguageTag", userLocale.toString()
                        ).enqueue(new ContextApiCallback() {
                            @Override
                            public void onSuccess(ApiResponse response) {
                                // The view may have been rebound while the request ran. In that
                                // case the result must not overwrite the new comment's text or
                                // state.
                                if (comment != commentJson) {
                                    return;
                                }
                                translateToggleView.setEnabled(true);
                                try {
                                    JSONObject jsonObject = response.getResult();
                                    displayTranslation = jsonObject.optString("text");

                                    translationMode = 3;
                                    if (translations == null) {
                                        translations = new JSONObject();
                                    }
                                    // The result is stored under the language the server reports
                                    // and written back into the comment JSON, so the translation
                                    // stays with that comment object.
                                    translations.put(jsonObject.optString("language"), displayTranslation);
                                    comment.put("translations", translations);
                                    updateTranslationButtons();
                                    setMessage(displayTranslation);
                                } catch (Exception e) {
                                    ToastUtils.showToast(getContext(), e.getLocalizedMessage());
                                }
                            }

                            @Override
                            public void onError(ApiResponse response) {
                                // The toast shows even for a stale view. Only a still-current view
                                // re-enables the link and resets the state to 1, so the next tap
                                // retries the request.
                                ToastUtils.showErrorToast(getContext(), response.getFailure());
                                if (comment != commentJson) {
                                    return;
                                }
                                translateToggleView.setEnabled(true);
                                translationToggleState = 1;
                                updateTranslationButtons();
                            }
                        });
                    }
                }

            }
        });
        // Switches between the original and the forum translation. With forumTranslationState 1
        // the original is shown; otherwise the forum translation is shown.
        originalToggleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (forumTranslationState == 1) {
                    forumTranslationState = 0;
                    translationMode = 1;
                    setMessage(message);
                } else {
                    forumTranslationState = 1;
                    translationMode = 2;
                    setMessage(forumTranslation);
                }
                updateTranslationButtons();
            }
        });

        // A comment without a positive id always shows its original text in mode 0. Otherwise a
        // non-empty forum translation is preferred (mode 2), falling back to the original (mode
        // 1).
        String messageToShow;
        if (commentId <= 0) {
            messageToShow = message;
            translationMode = 0;
        } else if (!TextUtils.isEmpty(forumTranslation)) {
            messageToShow = forumTranslation;
            translationMode = 2;
        } else {
            messageToShow = message;
            translationMode = 1;
        }
        updateTranslationButtons();
        setMessage(messageToShow);
        // Attachment rows are reused across binds. Example: 2 attachments with 4 existing children
        // reuse children 0 and 1 and hide 2 and 3. 5 attachments with 4 children reuse all four
        // and inflate one more.
        JSONArray attachments = comment.optJSONArray("attachments");
        int attachmentCount = attachments != null ? attachments.length() : 0;
        if (attachmentCount > 0) {
            int usedChildren = attachmentsContainer.getChildCount();
            int i;
            for (i = 0; i < attachmentCount; i++) {
                View attachmentView;
                if (i < usedChildren) {
                    attachmentView = attachmentsContainer.getChildAt(i);
                    attachmentView.setVisibility(View.VISIBLE);
                } else {
                    attachmentView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_attachment, null);
                    // Newly inflated rows get the shared attachment image size; reused rows
                    // already have it.
                    AttachmentSearchPopup.applyImageSize(attachmentView);
                    attachmentsContainer.addView(attachmentView);
                }
                JSONObject attachment = attachments.optJSONObject(i);
                if (attachment != null) {
                    bindAttachment(attachmentView, attachment);
                }
            }
            // i now equals attachmentCount, so this hides only the surplus children left from an
            // earlier, longer bind.
            for (; i < usedChildren; i++) {
                attachmentsContainer.getChildAt(i).setVisibility(View.GONE);
            }
            attachmentsContainer.setVisibility(View.VISIBLE);
        } else {
            attachmentsContainer.setVisibility(View.GONE);
        }

        // Both the instance setting and the argument must allow sub-comments. When either forbids
        // them, the reply block is hidden and the show-all button taken out.
        if (this.showSubComments && showSubComments) {
            mediaItemClickListener = onItemClickListener;
            bindSubComments(userId);
        } else {
            replyContainer.setVisibility(View.GONE);
            removeShowAllButton();
        }
    }

    /**
     * Rebuilds the reply block from scratch out of the comment's subComments array. The container
     * is emptied first, which is why the placeholder flags are reset with it. The argument is not
     * read in this method.
     */
    public void bindSubComments(long parentId) {
        // A comment whose own parentId is positive is itself a reply, so it never gets a reply
        // link or placeholder.
        boolean isSubComment = commentJson.optLong("parentId", -1) > 0;
        JSONArray subComments = commentJson.optJSONArray("subComments");
        subCommentsList.clear();
        replyPlaceholderVisible = false;
        replyPlaceholderAdded = false;
        replyContainer.removeAllViews();
        int subCommentCount = subComments != null ? subComments.length() : 0;
        if (subCommentCount > 0) {
            int totalSubCommentCount = commentJson.optInt("subCommentCount");
            // The JSON may carry only a few previews. Example: 3 previews with subCommentCount 10
            // puts the see-all-replies button, with the count 10, above the three lines.
            if (totalSubCommentCount > subCommentCount) {
                showAllSubComments();
                showAllRepliesTextView.setText(StringResources.getString(R.string.see_all_replies, totalSubCommentCount));
            }
            // Show sub-comment previews
            for (int i = 0; i < subCommentCount; i++) {
                JSONObject subComment = subComments.optJSONObject(i);
                if (subComment != null) {
                    addSubComment(subComment);
                }
            }
            replyContainer.setVisibility(View.VISIBLE);
        } else {
            removeShowAllButton();
        }
        // The reply link shows for top-level comments when enabled. With no replies and the
        // user-placeholder option on, the placeholder row is added instead and the link is hidden
        // in favour of it.
        if (showReplyPlaceholder && !isSubComment) {
            showReplyPlaceholder();
            if (subCommentCount <= 0 && showUserReplyPlaceholder) {
                addReplyPlaceholder();
                replyContainer.setVisibility(View.VISIBLE);
                replyTextView.setVisibility(View.GONE);
            }
        } else {
            hideReplyPlaceholder();
        }
        // Drop the reply placeholder if we have any real subcomments
        if (subCommentCount > 0) {
            // Real replies and the user's placeholder row never appear together.
            removeReplyPlaceholder();
        }
        // Taps on the reply block that no child consumes report the parent comment as the row
        // click.
        final View.OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (commentRowViewListener != null) {
                    commentRowViewListener.onRowClicked(commentJson);
                }
            }
        };
        replyContainer.setClickable(true);
        replyContainer.setFocusable(true);
        replyContainer.setOnClickListener(clickListener);
    }

    /**
     * The translate link hides in three cases: no translation needed and the comment matches the
     * user's language; no forum translation while the comment is already in one of the user's
     * languages; or a forum translation exists in a language the user reads. In the de/en example
     * the third case holds, so only the original link shows.
     */
    private boolean shouldHideTranslateButton() {
        return (noTranslationNeeded && sameAsUserLanguage) || (TextUtils.isEmpty(forumTranslation) && sameAsUserLanguage && commentInUserLanguage) || (forumLanguageAvailable && !TextUtils.isEmpty(forumTranslation));
    }

    /**
     * Fills a reused or new attachment row: title, falling back to the attachment id, description,
     * preview image and favicon. Tapping the row opens the attachment's details.
     */
    public void bindAttachment(View attachmentView, final JSONObject attachment) {
        UiHelper.setTextFromJson(attachmentView, R.id.title_text_view, attachment, "title", attachment.optString("id"));
        UiHelper.setTextFromJson(attachmentView, R.id.description_text_view, attachment, "description", "");
        String previewImage = attachment.optString("previewImage");
        CustomImageView imageView = (CustomImageView) attachmentView.findViewById(R.id.image_view);
        // Clearing first keeps a recycled row from showing the previous attachment's image when
        // this one has none.
        imageView.clearAll();
        if (previewImage != null && previewImage.length() > 0) {
            imageView.load(previewImage, defaultThumbMediaSize).loadWithoutCallback();
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
        String faviconUrl = attachment.optString("faviconUrl");
        imageView = (CustomImageView) attachmentView.findViewById(R.id.favicon);
        imageView.clearAll();
        if (faviconUrl != null && faviconUrl.length() > 0) {
            imageView.load(faviconUrl).loadWithoutCallback();
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
        attachmentView.findViewById(R.id.touch_feedback_view).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentLauncher.openItemDetails(getContext(), attachment);
            }
        });
    }

    /**
     * The original link shows only when a forum translation is non-empty, and the translate link's
     * visibility follows shouldHideTranslateButton. The labels then follow translationMode; mode 0
     * leaves them as they were.
     */
    private void updateTranslationButtons() {
        //original button
        if (TextUtils.isEmpty(forumTranslation)) {
            originalToggleView.setVisibility(View.GONE);
        } else {
            originalToggleView.setVisibility(View.VISIBLE);
        }

        if (shouldHideTranslateButton()) {
            translateToggleView.setVisibility(View.GONE);
        } else {
            translateToggleView.setVisibility(View.VISIBLE);
        }

        if (translationMode == 1) {
            if (!shouldHideTranslateButton()) {
                if (TextUtils.isEmpty(forumTranslation) && (!TextUtils.isEmpty(forumTranslation) || (noTranslationNeeded && sameAsUserLanguage))) {
                    translateToggleView.setText(closeTranslationText);
                } else {
                    translateToggleView.setText(seeTranslationText);
                }
            }
            originalToggleView.setText(closeOriginalText);
        } else if (translationMode == 2) {
            // While the forum translation is on screen, the translate link offers the
            // user-language version and the original link offers the original.
            if (!shouldHideTranslateButton()) {
                translateToggleView.setText(seeTranslationText);
            }
            originalToggleView.setText(seeOriginalText);
        } else if (translationMode == 3) {
            // In mode 3 the original link is relabelled only when it is visible, that is, when a
            // forum translation exists.
            if (!TextUtils.isEmpty(forumTranslation)) {
                originalToggleView.setText(seeOriginalText);
            }
            translateToggleView.setText(closeTranslationText);
        }
    }

    /**
     * An empty or null message hides the text view. Otherwise the view is shown at the size chosen
     * below.
     */
    private void setMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            messageTextView.setVisibility(View.GONE);
        } else {
            int messageTextSize;
            // A two-character message matching the character ranges in this pattern is drawn at
            // emojiTextSize. Anything else uses the message size read from the layout in
            // setupViews.
            messageTextSize = (message.length() == 2 &&
                    message.matches("([\\u20a0-\\u32ff\\ud83c\\udc00-\\ud83d\\udeff\\udbb9\\udce5-\\udbb9\\udcee])")) ?
                    emojiTextSize : (int) this.messageTextSize;
            if (messageTextSize != currentMessageTextSize) {
                currentMessageTextSize = messageTextSize;
                setMessageTextViewPxSize(currentMessageTextSize);
            }
            messageTextView.setVisibility(View.VISIBLE);
        }
        // The text is set even when hidden, so an empty message also clears the previous comment's
        // text.
        messageTextView.setText(message);
    }

    /**
     * Clicks go to the bubble background and the message text instead of the whole frame, so taps
     * on the avatar, reactions or replies keep their own handlers. Long clicks below are routed
     * the same way.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        contentBackground.setOnClickListener(listener);
        messageTextView.setOnClickListener(listener);
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener listener) {
        contentBackground.setOnLongClickListener(listener);
        messageTextView.setOnLongClickListener(listener);
    }

    public void setAlignAuthorRight(boolean alignAuthorRight) {
        this.alignAuthorRight = alignAuthorRight;
    }

    public void setReplyContainerVisibility(int visibility) {
        replyContainer.setVisibility(visibility);
    }

    /**
     * Posted so it runs after pending layout. It swaps in the transition background, fades to the
     * highlight over 600 ms, then after 600 ms fades back over another 600 ms.
     */
    public void highlightBubble() {
        contentBackground.post(new Runnable() {
            @Override
            public void run() {
                contentBackground.setBackgroundDrawable(bubbleBackground);
                bubbleBackground.startTransition(600);
                contentBackground.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bubbleBackground.reverseTransition(600);
                    }
                }, 600);
            }
        });
    }

    /**
     * The button is inflated once and reused across binds. It is added only when it is not already
     * a child of replyContainer, so repeated calls do not duplicate it.
     */
    public void showAllSubComments() {
        if (showAllSubCommentsButton == null) {
            showAllSubCommentsButton = LayoutInflater.from(getContext()).inflate(R.layout.view_btn_show_all_subcomments, null);
            showAllRepliesTextView = (TextView) showAllSubCommentsButton.findViewById(R.id.btn_show_all_subcomments);
        }
        if (replyContainer.indexOfChild(showAllSubCommentsButton) == -1) {
            replyContainer.addView(showAllSubCommentsButton);
            showAllSubCommentsAdded = true;
        }
    }

    /**
     * No-op when the row is already added; removeReplyPlaceholder mirrors this check.
     */
    public void addReplyPlaceholder() {
        if (replyPlaceholderRow != null) {
            if (!replyPlaceholderAdded) {
                replyContainer.addView(replyPlaceholderRow);
                replyPlaceholderAdded = true;
            }
        }
    }

    public void removeReplyPlaceholder() {
        if (replyPlaceholderRow != null) {
            if (replyPlaceholderAdded) {
                replyContainer.removeView(replyPlaceholderRow);
                replyPlaceholderAdded = false;
            }
        }
    }

    public void removeShowAllButton() {
        if (showAllSubCommentsButton != null) {
            if (replyContainer.indexOfChild(showAllSubCommentsButton) != -1) {
                replyContainer.removeView(showAllSubCommentsButton);
                showAllSubCommentsAdded = false;
            }
        }
    }

    public void showReplyPlaceholder() {
        if (replyPlaceholderView.getVisibility() != View.VISIBLE) {
            replyPlaceholderView.setVisibility(View.VISIBLE);
            replyPlaceholderVisible = true;
        }
    }

    public void hideReplyPlaceholder() {
        if (replyPlaceholderView.getVisibility() != View.GONE) {
            replyPlaceholderView.setVisibility(View.GONE);
            replyPlaceholderVisible = false;
        }
    }

    /**
     * The same listener serves the reply link and the placeholder row; replyTextView and
     * replyPlaceholderView are one view.
     */
    public void setReplyPlaceholderViewClickListener(OnClickListener listener) {
        replyTextView.setOnClickListener(listener);
        replyPlaceholderView.setOnClickListener(listener);
        replyPlaceholderRow.setOnClickListener(listener);
    }

    /**
     * Appends one reply line after any existing children, so lines appear in call order. The
     * placeholder is dropped first, because a real reply replaces the prompt. Both the line and
     * its message report the reply's own JSON, not the parent's, as the row click.
     */
    public SubcommentLineView addSubComment(final JSONObject comment) {
        removeReplyPlaceholder();
        SubcommentLineView subCommentLine = new SubcommentLineView(getContext());
        // The line's parent id comes from this comment's id, which is 0 when the comment has none.
        subCommentLine.setParentId(commentId);
        subCommentLine.setComment(comment);
        subCommentLine.messageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (commentRowViewListener != null) {
                    commentRowViewListener.onRowClicked(comment);
                }
            }
        });
        subCommentLine.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (commentRowViewListener != null) {
                    commentRowViewListener.onRowClicked(comment);
                }
            }
        });
        replyContainer.addView(subCommentLine);
        subCommentsList.add(subCommentLine);
        return subCommentLine;
    }


    private View rootView;

    public JSONObject getCommentJsonObject() {
        return commentJson;
    }

    public long getCommentId() {
        return commentId;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public void setShowReplyPlaceholderView(boolean showReplyPlaceholderView) {
        showReplyPlaceholder = showReplyPlaceholderView;
    }

    public void setShowSubComments(boolean showSubComments) {
        this.showSubComments = showSubComments;
    }

    public void setOnSubCommentClickListener(SubCommentClickListener subCommentClickListener) {
        this.subCommentClickListener = subCommentClickListener;
    }

    public void setOnErrorButtonClickListener(ErrorButtonClickListener buttonClickListener) {
        this.errorButtonClickListener = buttonClickListener;
    }

    public void showErrorButton() {
        errorIcon.setVisibility(VISIBLE);
    }

    public void hideErrorButton() {
        errorIcon.setVisibility(GONE);
    }

    public void setImageListThumbMediaSize(UiHelper.Size thumbSize) {
        imagesContainer.setThumbMediaSize(thumbSize);
    }

    public void setImageListThumbsPerRow(int thumbsPerRow) {
        imagesContainer.setThumbsPerRow(thumbsPerRow);
    }

    /**
     * Set the font size of the item username from a dimension resource.
     *
     * @param dimenResId the resource id of a dimension.
     */
    public void setUsernameTextViewResSize(@DimenRes int dimenResId) {
        setUsernameTextViewPxSize(getContext().getResources().getDimensionPixelSize(dimenResId));
    }

    /**
     * Set the font size of the item username in pixels.
     *
     * @param px the raw pixels to set the size to.
     */
    public void setUsernameTextViewPxSize(int px) {
        usernameTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
    }

    /**
     * Set the font size of the item date from a dimension resource.
     *
     * @param dimenResId the resource id of a dimension.
     */
    public void setDateTextViewResSize(@DimenRes int dimenResId) {
        setDateTextViewPxSize(getContext().getResources().getDimensionPixelSize(dimenResId));
    }

    /**
     * Set the font size of the item date in pixels.
     *
     * @param px the raw pixels to set the size to.
     */
    public void setDateTextViewPxSize(int px) {
        dateTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
    }

    /**
     * Set the font size of the item message from a dimension resource.
     *
     * @param dimenResId the resource id of a dimension.
     */
    public void setMessageTextViewResSize(@DimenRes int dimenResId) {
        setMessageTextViewPxSize(getContext().getResources().getDimensionPixelSize(dimenResId));
    }

    /**
     * Set the font size of the item message in pixels.
     *
     * @param px the raw pixels to set the size to.
     */
    public void setMessageTextViewPxSize(int px) {
        messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
    }

    private View bottomDividerView;
    private View bottomDividerMediumView;

    /**
     * Mutates the existing layout params in place, so the new top and bottom margins take effect
     * on the next layout pass.
     */
    public void setVerticalMargins(int topMarginPx, int bottomMarginPx) {
        MarginLayoutParams rootParams = (MarginLayoutParams) rootView.getLayoutParams();
        rootParams.topMargin = topMarginPx;
        MarginLayoutParams contentParams = (MarginLayoutParams) commentRowContentContainer.getLayoutParams();
        contentParams.bottomMargin = bottomMarginPx;
    }

    public void setCommentRowViewListener(CommentRowViewListener commentRowViewListener) {
        this.commentRowViewListener = commentRowViewListener;
    }

    public boolean applyReaction(String reaction, long userId) {
        return applyReaction(reaction, userId, false);
    }

    /**
     * Toggles the reaction for userId in the bound JSON, then redraws the reactions and highlights
     * the toggled one. Returns false without touching the view when nothing is bound; otherwise it
     * returns whatever JsonUtils.toggleReaction reports.
     */
    public boolean applyReaction(String reaction, long userId, boolean inThreadContext) {
        boolean result = false;
        if (commentJson != null) {
            result = JsonUtils.toggleReaction(commentJson, userId, reaction);
            updateReactionsView(commentJson, userId, inThreadContext, reaction);
        }
        return result;
    }

    public void updateReactions(JSONObject comment, long userId) {
        updateReactionsView(comment, userId, false, null);
    }

    /**
     * The reactions strip is hidden whenever bindReactions reports that there is nothing to show.
     */
    public void updateReactionsView(JSONObject comment, long userId, boolean inThreadContext, String reactionToHighlight) {
        if (reactionsContainer.bindReactions(comment, userId, inThreadContext, reactionToHighlight)) {
            reactionsScrollView.setVisibility(View.VISIBLE);
        } else {
            reactionsScrollView.setVisibility(View.GONE);
        }
    }

    public int getSubCommentListCount() {
        return subCommentsList.size();
    }

    public List<SubcommentLineView> getSubCommentsList() {
        return subCommentsList;
    }

    public void setShowUserReplyPlaceholderView(boolean showUserReplyPlaceholderView) {
        showUserReplyPlaceholder = showUserReplyPlaceholderView;
    }

    public void setBottomDividerViewVisibility(int visibility) {
        bottomDividerView.setVisibility(visibility);
    }

    public void setBottomDividerMediumViewVisibility(int visibility) {
        bottomDividerMediumView.setVisibility(visibility);
    }

    /**
     * Releases the avatar images of each view and of its reply lines, for example before the views
     * are discarded. A null collection is ignored.
     */
    public static void unbindComments(Collection<CommentView> comments) {
        if (comments != null) {
            for (CommentView commentView : comments) {
                if (commentView.getProfilePicture() != null) {
                    commentView.getProfilePicture().clearImage();
                }

                if (commentView.getSubCommentsList() != null) {
                    for (SubcommentLineView subcommentLineView : commentView.getSubCommentsList()) {
                        subcommentLineView.clearAvatar();
                    }
                }
            }
        }
    }

    public CraftLocale getDisplayLocale() {
        return displayLocale;
    }

    /**
     * Only affects the localized labels if set before setupViews runs, since they are resolved
     * there.
     */
    public void setDisplayLocale(CraftLocale displayLocale) {
        this.displayLocale = displayLocale;
    }

    public interface SubCommentClickListener {

    }

    /**
     * Notified when the error icon is tapped, with the bound comment, the parent id set through
     * setParentId, and the view itself.
     */
    public interface ErrorButtonClickListener {
        void onErrorButtonClicked(JSONObject commentJson, long parentId , CommentView commentView);
    }

    /**
     * Receives row taps, including taps on reply lines, which pass the reply's JSON, and both
     * kinds of reaction taps. Every call site checks for null, so leaving it unset just drops
     * these events.
     */
    public interface CommentRowViewListener {
        void onRowClicked(JSONObject commentJson);
        void onAddReactionClicked(JSONObject commentJson, CommentView commentView);
        void onReactionClicked(JSONObject commentJson, CommentView commentView, String reaction);
    }

}
