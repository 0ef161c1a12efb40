/*
 * Builds a bottom sheet from a Builder that holds the context, the target container, the content
 * choice and the styling; build() passes it to the private constructor. The constructor inflates
 * one of two default layouts by mode, or a custom one, then fills the content area with a header
 * view, a ready adapter or an ItemAdapter over the items driven by an ItemBinder, checked in that
 * order. On the first global layout it measures popupHeight and parks the container that far down.
 * show() and hideAnimated() slide the container between 0 and popupHeight over animDuration,
 * guarded by showing, and ItemViewHolder caches view lookups by id.
 */
package com.garralix.android.views.popups;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.percent.PercentFrameLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.util.UiHelper;
import com.garralix.android.util.ViewAnimations;

import java.util.HashMap;
import java.util.List;

/**
 * Bottom popup listing items of type E, configured through Builder. It is measured while
 * INVISIBLE, then kept GONE and parked below its own height. showing is true while it is slid in.
 */
public class ItemPicker<E> {
    /**
     * Callbacks around the slide animations; onHideStart is called from show().
     */
    public interface PickerListener {
        void onHideStart();
        void onHidden();
    }

    public static class Builder<E> {
        Context context;
        ViewGroup container;
        ItemBinder<E> binder;
        RecyclerView.Adapter adapter;
        PickerListener listener;
        List<E> items;
        /**
         * Defaults to 0 and is always applied to the content container.
         */
        int backgroundColor;
        String title;
        boolean searchEnabled = false;
        /**
         * 0 means the layout is chosen by mode.
         */
        int layoutRes = 0;
        int animDuration = 300;
        /**
         * Columns of the binder list.
         */
        int spanCount = 1;
        /**
         * When set it takes the content area ahead of an adapter or a binder.
         */
        View headerView;
        /**
         * Applied only when mode is 0.
         */
        float heightPercent = 0.8f;
        /**
         * 0 selects the percent-height layout; any other value selects the fixed layout and turns
         * setExpanded into a no-op.
         */
        int mode = 0;

        public Builder(Context context, ViewGroup container) {
            this.context = context;
            this.container = container;
        }

        public Builder<E> setBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Builder<E> setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder<E> setAnimDuration(int animDuration) {
            this.animDuration = animDuration;
            return this;
        }




        public Builder<E> setSpanCount(int spanCount) {
            this.spanCount = spanCount;
            return this;
        }

        public Builder<E> setItems(List<E> items) {
            this.items = items;
            return this;
        }

        public Builder<E> setBinder(ItemBinder<E> binder) {
            this.binder = binder;
            return this;
        }

        public Builder<E> setListener(PickerListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder<E> setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder<E> setLayoutRes(int res) {
            this.layoutRes = res;
            return this;
        }

        /**
         * Construction already adds the popup to the container, so each build() call adds another
         * one.
         */
        public ItemPicker<E> build() {
            return new ItemPicker<E>(this);

        }
    }

    View root;
    ViewGroup popupContainer;
    ViewGroup contentContainer;
    View closeButton;
    Context context;
    TextView headerTitle;
    ItemAdapter<E> adapter;
    ItemBinder<E> binder;
    PickerListener listener;
    boolean showing;
    LayoutInflater inflater;
    List<E> items;
    int animDuration;
    private final int mode;

    private ItemPicker(Builder<E> builder) {
        context = builder.context;
        inflater = LayoutInflater.from(context);
        binder = builder.binder;
        listener = builder.listener;
        mode = builder.mode;
        // A custom layout must still contain every id looked up below.
        if (builder.layoutRes == 0) {
            if (mode == 0) {
                root = inflater.inflate(R.layout.view_picker_default, null);
            } else {
                root = inflater.inflate(R.layout.view_picker_default_fixed, null);
            }
        } else {
            root = inflater.inflate(builder.layoutRes, null);
        }

        items = builder.items;

        animDuration = builder.animDuration;

        // INVISIBLE rather than GONE so the first layout pass measures the popup.
        root.setVisibility(View.INVISIBLE);
        root.setOnClickListener(v -> dismiss());

        View searchContainer = root.findViewById(R.id.view_picker_search_bar_container);
        // The search bar is always hidden here.
        searchContainer.setVisibility(View.GONE);


        popupContainer = (ViewGroup) root.findViewById(R.id.view_picker_container_view);
        contentContainer = (ViewGroup) root.findViewById(R.id.view_picker_content_container_view);
        contentContainer.setBackgroundColor(builder.backgroundColor);

        // Only the default mode uses a percent-based popup height
        if (mode == 0) {
            // Both branches assign the value; with the default 0.8 the percent stays 0.8, and any
            // other builder value replaces it.
            if (builder.heightPercent != 0.8f) {
                ((PercentFrameLayout.LayoutParams) popupContainer.getLayoutParams()).getPercentLayoutInfo().heightPercent = builder.heightPercent;
            } else {
                ((PercentFrameLayout.LayoutParams) popupContainer.getLayoutParams()).getPercentLayoutInfo().heightPercent = 0.8f;
            }
        }

        closeButton = root.findViewById(R.id.view_picker_search_btn_close);
        closeButton.setOnClickListener(v -> dismiss());

        headerTitle = (TextView) root.findViewById(R.id.view_picker_search_header_title);
        headerTitle.setText(builder.title);

        // Only the first of header view, external adapter and binder present is used; with none of
        // them the content area stays empty.
        if (builder.headerView != null) {
            contentContainer.addView(builder.headerView);
        } else if (builder.adapter != null) {
            RecyclerView recyclerView = new RecyclerView(context);
            recyclerView.setAdapter(builder.adapter);
            contentContainer.addView(recyclerView);
        } else if (binder != null) {
            RecyclerView recyclerView = new RecyclerView(context);
            adapter = new ItemAdapter<E>(items, inflater, binder);
            // spanCount columns; the default of 1 gives a single list.
            recyclerView.setLayoutManager(new GridLayoutManager(context, builder.spanCount));
            recyclerView.setHasFixedSize(false);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            contentContainer.addView(recyclerView);
        }

        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the measuring runs only once.
                UiHelper.removeLayoutListener(root, this);
                root.setVisibility(View.GONE);
                popupHeight = popupContainer.getMeasuredHeight();
                // Example: a container measured at 600 px is moved down by 600 px, out of view.
                popupContainer.setTranslationY(popupHeight);
            }
        });

        // Added last, after the layout listener is registered, so the listener is in place for the
        // first pass.
        builder.container.addView(root);
    }

    /**
     * No-op unless the binder-built adapter exists.
     */
    public void refreshItem(int position) {
        if (adapter != null) {
            adapter.notifyItemChanged(position);
        }
    }

    public void setExpanded(boolean expanded) {
        setExpandedAnimated(expanded, false);
    }

    /**
     * Only mode 0 has percent layout params; in other modes nothing changes.
     */
    public void setExpandedAnimated(boolean expanded, boolean animated) {
        if (mode == 0) {
            final PercentFrameLayout.LayoutParams params = (PercentFrameLayout.LayoutParams) popupContainer.getLayoutParams();
            if (animated) {
                if (heightAnimator != null && heightAnimator.isRunning()) {
                    heightAnimator.cancel();
                }

                float end = expanded ? 1f : 0.8f;
                // Starts from the current percent, so a collapse from 1.0 runs 1.0 to 0.8 over
                // animDuration.
                heightAnimator = ValueAnimator.ofFloat(params.getPercentLayoutInfo().heightPercent, end);
                heightAnimator.setDuration(animDuration);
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
                // A running animation is cancelled first so it does not overwrite the value set
                // below.
                if (heightAnimator != null && heightAnimator.isRunning()) {
                    heightAnimator.cancel();
                }
                if (expanded) {
                    params.getPercentLayoutInfo().heightPercent = 1.0f;
                } else {
                    params.getPercentLayoutInfo().heightPercent = 0.8f;
                }
                popupContainer.requestLayout();
            }
        }
    }

    /**
     * Reloads every row of the binder-built adapter from the same items list, so edits to that
     * list show up.
     */
    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    int popupHeight;
    ValueAnimator heightAnimator;
    /**
     * Slides the popup to translation 0, sets showing and reports onHideStart right away. Repeated
     * calls while showing do nothing, and there is no wait for the first layout.
     */
    public void show() {

        if (!showing) {
            setExpanded(false);
            showing = true;
            ViewAnimations.stopAnimations(root);
            // Unlike the popup's parked state, root is made visible through the fade helper after
            // any running animation is stopped.
            ViewAnimations.fadeIn(root);
            // setListener(null) drops the hide listener still held by this view's animator, so
            // this slide's end does not start the fade-out.
            popupContainer
                    .animate()
                    .setListener(null)
                    .setDuration(animDuration)
                    .setInterpolator(new DecelerateInterpolator())
                    .translationY(0);
            if (listener != null) {
                listener.onHideStart();
            }
        }
    }

    public void dismiss() {
        hideAnimated(null);
    }

    /**
     * Acts only while showing is true. It slides down by popupHeight, fades root for 200 ms, then
     * calls onHidden and endListener.
     */
    public void hideAnimated(final Animator.AnimatorListener endListener) {
        if (showing) {
            // Cleared at once, so a repeated dismiss during the slide does nothing.
            showing = false;
            popupContainer
                    .animate()
                    .setDuration(animDuration)
                    .setInterpolator(new AccelerateInterpolator())
                    .translationY(popupHeight)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {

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
     * Supplies the single row layout, binds each row and handles taps on it.
     */
    public interface ItemBinder<E> {
        void onBind(ItemViewHolder viewHolder, E item, int position);

        void onItemClick(ItemViewHolder viewHolder, E item, int position);

        int getLayoutRes();
    }

    /**
     * Every row uses one layout, read from the binder once at construction; with no binder
     * layoutRes stays 0.
     */
    public static class ItemAdapter<E> extends RecyclerView.Adapter {

        List<E> items;
        LayoutInflater inflater;
        ItemBinder binder;
        int layoutRes;

        public ItemAdapter(List<E> items, LayoutInflater inflater, ItemBinder<E> binder) {
            this.items = items;
            this.inflater = inflater;
            this.binder = binder;

            if (binder != null) {
                layoutRes = binder.getLayoutRes();
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((ItemViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public ItemViewHolder createHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(inflater.inflate(layoutRes, parent, false));
        }

        public void bindHolder(ItemViewHolder viewHolder, int position) {
            if (binder != null) {
                // The item and position are read at bind time and captured by the click listener
                // below.
                final E item = items.get(position);
                binder.onBind(viewHolder, item, position);
                viewHolder.itemView.setOnClickListener(v -> {
                    binder.onItemClick(viewHolder, item, position);
                });
            }
        }

        @Override
        public int getItemCount() {
            // The count comes from the items list given to the builder, so that list must be set.
            return items.size();
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * Lookups by view id, filled on first use.
         */
        HashMap<Integer, View> views = new HashMap<>();
        public ItemViewHolder(View itemView) {
            super(itemView);
        }

        public View findViewCached(int id) {
            // A miss stores null, so an id with no view is searched again on each call.
            View result = views.get(id);

            if (result == null) {
                result = itemView.findViewById(id);
                views.put(id, result);
            }

            return result;
        }

    }
}
