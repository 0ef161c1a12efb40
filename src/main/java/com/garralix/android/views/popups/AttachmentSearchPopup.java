/*
 * Shows a bottom sheet where the user types a query, browses paged search results and turns a
 * tapped result into an attachment JSON object plus a ready preview view for the listener. The
 * constructor inflates the layout into the parent, replacing any earlier children, and wires the
 * text field straight to the adapter's search. Measurement is left to the first global layout
 * pass, which records popupHeight and parks the container that far down. show() and hideAnimated()
 * then slide translationY between 0 and popupHeight, with the showing and pendingShow flags
 * keeping repeated calls from stacking. Static helpers build and bind the preview row and size its
 * image from one lazily computed size.
 */
package com.garralix.android.views.popups;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.percent.PercentFrameLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.UiHelper;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.views.adapters.PagedListAdapter;
import com.garralix.android.views.adapters.SearchResultsAdapter;
import com.garralix.android.views.components.CustomImageView;

import org.json.JSONObject;

/**
 * Bottom popup for searching items to attach. It is measured once while INVISIBLE, then kept GONE
 * and parked below its own height until show() slides it in. The showing flag is true while it is
 * slid in, and hideAnimated() acts only then.
 */
public class AttachmentSearchPopup {
    /**
     * Shared by every instance; filled on the first getImageSize() call and reused after that.
     */
    private static UiHelper.Size cachedSize = null;
    protected FrameLayout root;
    protected Context context;
    protected RelativeLayout popupContainer;
    protected RecyclerView recyclerView;
    protected EditText searchEditText;
    protected LayoutInflater inflater;
    protected SearchResultsAdapter searchAdapter;
    TextView headerTitle;
    /**
     * When true the constructor hands the session user's id to the adapter, otherwise 0.
     */
    boolean showSelected = false;
    /**
     * Non-null only while a show() made before the first layout waits to be replayed; while set it
     * also blocks further show() calls.
     */
    Runnable pendingShow;
    /**
     * Set only after the first layout pass has measured popupHeight; show() waits for it.
     */
    boolean layoutReady;
    protected boolean showing;
    /**
     * Measured height of popupContainer from the first layout; used as the off-screen translationY
     * both when parking and when hiding.
     */
    protected int popupHeight;
    /**
     * Kept so a running height animation can be cancelled before a new one starts; otherwise two
     * animators would write heightPercent in turn.
     */
    ValueAnimator heightAnimator;

    /**
     * May be null; every callback site checks it before calling.
     */
    protected AttachmentSearchListener listener;

    /**
     * Same as the full form with showSelected false.
     */
    public AttachmentSearchPopup(Context context, View parent, long attachmentId, long categoryId) {
        this(context, parent, attachmentId, categoryId, false);
    }


    /**
     * Writes to views found in the constructor, and takes text from the given locale rather than
     * from the context's resources.
     */
    public void localize(CraftLocale locale) {
        headerTitle.setText(StringResources.getLocalizedString(locale, R.string.add_attachment));
        searchEditText.setHint(StringResources.getLocalizedString(locale, R.string.search_placeholder));
    }

    /**
     * The parent must contain a ViewGroup with the fixed container id; the popup goes into that
     * view, not into parent itself.
     */
    public AttachmentSearchPopup(Context context, View parent, long attachmentId, long categoryId, boolean showSelected) {
        this(context, (ViewGroup) parent.findViewById(R.id.attachment_search_view_container), attachmentId, categoryId, showSelected);
    }

    public AttachmentSearchPopup(Context context, ViewGroup parent, long attachmentId, long categoryId, boolean showSelected) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // Inflated with attachToRoot false so it gets layout params from parent, and added later,
        // once all listeners are set.
        root = (FrameLayout) inflater.inflate(R.layout.view_attachment_search, parent, false);
        // INVISIBLE rather than GONE so the first layout pass still measures the popup.
        root.setVisibility(View.INVISIBLE);
        // Taps that reach root, outside the popup's own views, close it.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        popupContainer = (RelativeLayout) root.findViewById(R.id.view_attachment_search_popup_container_view);

        View closeBtn = root.findViewById(R.id.view_attachment_search_btn_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        recyclerView = (RecyclerView) root.findViewById(R.id.view_attachment_search_recycler_view);

        this.showSelected = showSelected;
        // 0 stands for no user when showSelected is false.
        long currentUserId = showSelected ? SessionManager.getInstance().getUserIdValue() : 0;

        headerTitle = (TextView) root.findViewById(R.id.view_attachment_search_header_title);

        searchAdapter = new SearchResultsAdapter(recyclerView, attachmentId, categoryId, currentUserId);
        searchAdapter.setItemClickListener(new PagedListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(JSONObject item, int position, RecyclerView.ViewHolder holder) {
                // With no listener set, a tap on a result has no effect.
                if (listener != null) {

                    try {
                        // optLong and optString give 0 and "" for missing keys, so a result
                        // without an id or title still produces an attachment, with id 0 or an
                        // empty title.
                        JSONObject attachment = new JSONObject();
                        attachment.put("id", item.optLong("id"));
                        attachment.put("title", item.optString("title"));
                        attachment.put("type", "craft_item");
                        attachment.put("description", item.optString("description"));

                        // The result carries a relative path that is prefixed with a fixed site
                        // origin; an empty or missing path leaves the url key out.
                        String itemPath = item.optString("url");
                        if (!TextUtils.isEmpty(itemPath)) {
                            String itemUrl = "https://site.example" + itemPath;
                            attachment.put("url", itemUrl);
                        }

                        // previewImage is set only when the result has a coverMedia object.
                        JSONObject coverMedia = item.optJSONObject("coverMedia");
                        if (coverMedia != null) {
                            attachment.put("previewImage", coverMedia.optString("url"));
                        }


                        // Built with the same static helper used for stored attachments, so the
                        // listener receives a view that can be inserted as is.
                        View attachmentView = createItemView(context, inflater, attachment);


                        listener.onItemSelected(attachment, item, attachmentView);
                    } catch (Exception e) {
                        // Any exception from building the object or from the listener is logged
                        // here and the tap is dropped.
                        CrashReporter.logException(e);
                    }
                }
            }
        });


        searchEditText = (EditText) root.findViewById(R.id.view_attachment_search_edit_text);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs on every edit, including the reset to an empty string in show().
                searchAdapter.search(searchEditText.getText().toString());
            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                boolean handled = false;
                // Only the search action is consumed; any other action returns false so the
                // default handling still runs.
                if (i == EditorInfo.IME_ACTION_SEARCH) {
                    if (listener != null) {
                        listener.onSearchSubmitted();
                    }
                    handled = true;
                }
                return handled;
            }
        });

        // Children already in the container, such as a popup from an earlier instance, are removed
        // so it holds only this one.
        if (parent.getChildCount() > 0) {
            parent.removeAllViews();
        }

        parent.addView(root);

        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the body runs once, on the first layout only.
                UiHelper.removeLayoutListener(root, this);
                searchAdapter.loadIfEmpty();
                // Hidden after measuring; the measured height from this pass stays readable below.
                root.setVisibility(View.GONE);
                popupHeight = popupContainer.getMeasuredHeight();
                // Example: a container measured at 800 px is moved down by 800 px, fully out of
                // its resting place.
                popupContainer.setTranslationY(popupHeight);
                layoutReady = true;

                // Replays a show() that was requested before layout.
                if (pendingShow != null) {
                    // Runs the queued show(), which clears pendingShow before calling show()
                    // again.
                    pendingShow.run();
                }
            }
        });

    }

    public void setListener(AttachmentSearchListener listener) {
        this.listener = listener;
    }


    /**
     * Slides the popup to translation 0 and sets showing to true. Before the first layout the call
     * is queued once. Repeated calls while it is queued or already showing do nothing.
     */
    public void show() {

        if (!showing && pendingShow == null) {
            if (layoutReady) {
                // Each show starts collapsed at the 80 percent height.
                setExpanded(false);
                // Clearing the text fires afterTextChanged, so the adapter is asked to search for
                // an empty query.
                searchEditText.setText("");
                searchAdapter.loadIfEmpty();
                showing = true;
                // Stops a fade left from a hide in progress; alpha is set back to 1 in case that
                // fade had lowered it.
                ViewAnimations.stopAnimations(root);
                root.setAlpha(1f);
                root.setVisibility(View.VISIBLE);
                // setListener(null) drops the hide listener still held by this view's animator, so
                // the end of this slide does not start the fade-out chain.
                popupContainer
                        .animate()
                        .setListener(null)
                        .setDuration(300)
                        .setInterpolator(new DecelerateInterpolator())
                        .translationY(0);
            } else {
                // Layout not measured yet: run again once the global layout pass is done
                pendingShow = new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before calling show() so the pendingShow guard lets the replay
                        // through.
                        pendingShow = null;
                        show();
                    }
                };
            }
        }
    }

    /**
     * A hide with no extra end callback.
     */
    public void dismiss() {
        hideAnimated(null);
    }

    /**
     * Acts only while showing is true. The order is: slide down by popupHeight, onHideStart, a 200
     * ms fade of root, onHidden, then endListener with the fade animator.
     */
    public void hideAnimated(final Animator.AnimatorListener endListener) {
        if (showing) {
            // Cleared when the hide starts, so a second dismiss during the animation does nothing
            // and show() may begin again before the slide ends.
            showing = false;
            popupContainer
                    .animate()
                    .setDuration(300)
                    .setInterpolator(new AccelerateInterpolator())
                    .translationY(popupHeight)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            if (listener != null) {
                                listener.onHideStart();
                            }
                            ViewAnimations.fadeOut(root, 200, new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    if (listener != null) {
                                        listener.onHidden();
                                    }
                                    if (endListener != null) {
                                        endListener.onAnimationEnd(animator);
                                    }
                                }
                            });
                        }
                    });
        }
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * onItemSelected receives the built attachment, the raw search result and the preview view
     * from createItemView.
     */
    public interface AttachmentSearchListener {
        void onItemSelected(JSONObject attachment, JSONObject originalItem, View view);
        void onSearchSubmitted();

        void onHideStart();

        void onHidden();
    }

    /**
     * Inflates the row without a parent; the caller decides where it goes.
     */
    public static View createItemView(Context context, LayoutInflater inflater, JSONObject attachment) {
        View view = inflater.inflate(R.layout.list_item_attachment_editor, null);
        applyImageSize(view);
        bindItem(context, view, attachment);
        return view;
    }

    /**
     * The width comes from a dimension resource and the ratio passed is 4/3; the result is
     * computed once and cached.
     */
    public static UiHelper.Size getImageSize() {
        if (cachedSize == null) {
            cachedSize = UiHelper.computeSize(AppResources.getDimensionPixelSize(R.dimen.attachment_view_holder_image_width), 4f / 3f);
        }
        return cachedSize;
    }

    /**
     * A null view is ignored; the image and its container get the same size, and the container is
     * looked up under two ids so layouts using either one are handled.
     */
    public static void applyImageSize(View view) {
        if (view != null) {
            CustomImageView imageView = (CustomImageView) view.findViewById(R.id.image_view);
            UiHelper.Size size = getImageSize();
            if (imageView != null) {
                imageView.getLayoutParams().width = size.width;
                imageView.getLayoutParams().height = size.height;
            }
            View imageContainer = view.findViewById(R.id.image_view_container);

            // Falls back to the second id only when the first finds nothing.
            if (imageContainer == null) {
                imageContainer = view.findViewById(R.id.image_container);
            }

            if (imageContainer != null) {
                imageContainer.getLayoutParams().width = size.width;
                imageContainer.getLayoutParams().height = size.height;
            }
        }
    }

    /**
     * Types other than craft_item get a link-colored title; an empty title shows the untitled
     * string.
     */
    public static void bindItem(Context context, View view, JSONObject attachment) {
        CustomImageView imageView = (CustomImageView) view.findViewById(R.id.image_view);
        TextView descriptionText = (TextView) view.findViewById(R.id.description_text_view);
        TextView titleText = (TextView) view.findViewById(R.id.title_text_view);
        if (!"craft_item".equals(attachment.optString("type"))) {
            titleText.setTextColor(ContextCompat.getColor(context, R.color.link_blue));
        }
        // Loads at the size in the image's layout params, so applyImageSize should run first for
        // the load to use the computed size.
        imageView.load(attachment.optString("previewImage"), imageView.getLayoutParams().width, imageView.getLayoutParams().height).loadWithoutCallback();
        descriptionText.setText(attachment.optString("description"));

        String title = attachment.optString("title");

        if (TextUtils.isEmpty(title)) {
            titleText.setText(R.string.untitled);
        } else {
            titleText.setText(title);
        }
    }

    public void setExpanded(boolean expanded) {
        setExpandedAnimated(expanded, false);
    }

    /**
     * expanded means 100 percent of the PercentFrameLayout parent's height, collapsed means 80
     * percent; the animated path goes from the current percent over 300 ms and asks for a layout
     * on every frame.
     */
    public void setExpandedAnimated(boolean expanded, boolean animated) {
        final PercentFrameLayout.LayoutParams params = (PercentFrameLayout.LayoutParams) popupContainer.getLayoutParams();
        if (animated) {
            // A running animation is cancelled so its updates stop overwriting the new target.
            if (heightAnimator != null && heightAnimator.isRunning()) {
                heightAnimator.cancel();
            }

            float end = expanded ? 1f : 0.8f;
            heightAnimator = ValueAnimator.ofFloat(params.getPercentLayoutInfo().heightPercent, end);
            heightAnimator.setDuration(300l);
            heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    params.getPercentLayoutInfo().heightPercent = value;
                    popupContainer.requestLayout();
                }
            });
            heightAnimator.start();

        } else {
            // Sets the value at once and asks for a layout so the new percent takes effect.
            if (expanded) {
                params.getPercentLayoutInfo().heightPercent = 1.0f;
            } else {
                params.getPercentLayoutInfo().heightPercent = 0.8f;
            }
            popupContainer.requestLayout();
        }
    }
}
