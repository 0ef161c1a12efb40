/*
 * Shows an onboarding screen where the user taps categories to follow or unfollow them, with skip
 * and submit buttons to leave it. Each tap updates the shared followed-category set in
 * SessionManager while holding a lock on that set. It then calls updateSubmitButton, which slides
 * a bottom bar in with the follow count or slides it out when nothing is followed. Skip and submit
 * log an analytics event, then pass control to the NavigationListener if one is set, or finish the
 * activity otherwise. A broadcast receiver is registered on attach and unregistered on detach, and
 * it refreshes the list and bar only while the fragment is active.
 */
package com.garralix.android.fragments.onboarding;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.activities.ContentSettingsActivity;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.fragments.BaseFragment;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.BroadcastHelper;
import com.garralix.android.util.CategoryKeys;
import com.garralix.android.util.ClipboardUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.PendingRequests;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.VersionUtils;
import com.garralix.android.views.adapters.CategoryAdapter;

import java.util.LinkedList;

public class OnboardingLoginFollowFragment extends BaseFragment {

    private View rootView;
    private CoordinatorLayout contentContainer;
    private AppBarLayout appBarLayout6;
    View submitContainer;
    View submitButton;
    TextView submitTextView;
    RecyclerView recyclerView;
    /**
     * Queued work that onResume runs and removes in FIFO order, with the list itself as the lock.
     */
    LinkedList<Runnable> pendingActions = new LinkedList<>();
    CategoryAdapter adapter;
    /**
     * Nav bar size plus twice the large button size. It is used both as the bar's off-screen
     * translation and as the list's bottom padding while the bar shows.
     */
    int submitContainerHeight;
    private boolean active;
    /**
     * Guards show and hide, so a repeated call with the same state does not restart the slide or
     * reset padding.
     */
    boolean bottomBarVisible;
    BroadcastHelper.ActionReceiver receiver;
    View skipButton;
    /**
     * Each explicit exit (back, skip, submit) clears this, so onDestroy does not log a second skip
     * event for the same exit.
     */
    boolean skipTracked;
    private NavigationListener navigationListener;
    OnReadyListener readyListener;
    String source;

    /**
     * Clears skipTracked and logs a back-press skip before the base class handles the key.
     */
    @Override
    public boolean handleBackPressed() {
        skipTracked = false;
        initJoinPoints();
        return super.handleBackPressed();
    }

    public interface NavigationListener {
        void onSkip();

        void onCustomize();
    }

    public interface OnReadyListener {
        void onReady();
    }

    /**
     * Logs the skip event with method "backPressed", sending the pending "search_query" request
     * count as profilefollowings.
     */
    public void initJoinPoints() {
        AnalyticsHelper.track("Onboard Follow Skip",
                "Type", this.source,
                "profilefollowings", PendingRequests.getCount("search_query"),
                "Method", "backPressed");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstanceState) {
        this.rootView = layoutInflater.inflate(R.layout.fragment_onboarding_follow, viewGroup, false /* attachToRoot */);

        appBarLayout6 = (AppBarLayout) rootView.findViewById(R.id.app_bar_layout);
        contentContainer = (CoordinatorLayout) rootView.findViewById(R.id.main_content_container);
        // Full opacity is set here only on non-legacy versions; legacy versions keep whatever
        // alpha the layout gives.
        if (!VersionUtils.isLegacyVersion()) {
            contentContainer.setAlpha(1f);
        }
        // bind diet
        View textViewDiet = rootView.findViewById(R.id.text_view_diet);
        // The diet link is shown only when the diet setting is on; otherwise it is GONE and takes
        // no space.
        boolean dietEnabled = CraftApplication.get(getActivity()).getSettings().isDietEnabled();
        if (dietEnabled) {
            textViewDiet.setVisibility(View.VISIBLE);
            textViewDiet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Settings open only through BaseActivity.runWhenReady. If the host is another
                    // activity type, the click does nothing.
                    if (getActivity() instanceof BaseActivity) {
                        ((BaseActivity) getActivity()).runWhenReady(new Runnable() {
                            @Override
                            public void run() {
                                ContentSettingsActivity.start(getActivity());
                            }
                        });
                    }
                }
            });
        } else {
            textViewDiet.setVisibility(View.GONE);
        }

        this.skipButton = rootView.findViewById(R.id.btn_skip);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                skipTracked = false;
                AnalyticsHelper.track("Onboard Follow Skip",
                        "Type", source,
                        "profilefollowings", PendingRequests.getCount("search_query"),
                        "Method", "topButton");

                // Without a listener, skipping just finishes the host activity.
                if (navigationListener != null) {
                    navigationListener.onSkip();
                } else {
                    finishActivity();
                }
            }
        });
        this.submitContainer = rootView.findViewById(R.id.btn_submit_container);
        this.submitButton = rootView.findViewById(R.id.btn_submit);
        this.submitButton.setOnClickListener(view -> {
            skipTracked = false;
            AnalyticsHelper.track("Onboard Follow Customize",
                    "Type", source,
                    "profilefollowings", PendingRequests.getCount("search_query"));

            if (navigationListener != null) {
                navigationListener.onCustomize();
            } else {
                finishActivity();
            }
        });
        this.submitTextView = (TextView) rootView.findViewById(R.id.btn_submit_text_view);

        this.recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        // Must be set before the adapter is built, because the adapter receives it and every
        // analytics event sends it as "Type".
        this.source = "onboardingsquare";
        this.adapter =
                new CategoryAdapter(
                        recyclerView,
                        source,
                        true);
        this.adapter.setOnItemToggleListener((item, position, holder) -> {

            // Checking membership and then adding or removing happen under one lock on the set, so
            // other code that synchronizes on the same set cannot change it between the two steps.
            synchronized (SessionManager.getInstance().getFollowedCategories()) {
                final boolean selected = SessionManager.getInstance().getFollowedCategories().contains(item);
                ((CategoryAdapter.ItemHolder) holder).setSelected(!selected);

                final String key = CategoryKeys.keyOf(item);
                if (selected) {
                    SessionManager.getInstance().removeCategory(key);
                } else {
                    SessionManager.getInstance().addCategory(key);
                }
            }

            // Called after the lock is released, so the bar reflects the updated count.
            updateSubmitButton();
        });

        int sizeNormal = ResourceUtils.getDimensionPixelSize(R.dimen.bottom_bar_navigation_size);
        // Example: with a 56 px nav size and 48 px large buttons, the height is 56 + 48 * 2 = 152
        // px.
        submitContainerHeight = sizeNormal + ResourceUtils.getDimensionPixelSize(R.dimen.button_size_larger) * 2;
        // The bar starts pushed fully below its resting place and GONE. showSubmitContainer slides
        // it back to zero, and the bottom padding keeps its content above the nav bar.
        this.submitContainer.setTranslationY(submitContainerHeight);
        this.submitContainer.setVisibility(View.GONE);
        this.submitContainer.setPadding(0, 0, 0, sizeNormal);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Actions queued while paused run here in insertion order. poll removes each action before
        // it runs.
        synchronized (pendingActions) {
            if (pendingActions.size() > 0) {
                while (!pendingActions.isEmpty()) {
                    pendingActions.poll().run();
                }
            }
        }
    }

    /**
     * Zero follows hides the bar. Exactly one picks the singular string, and any higher count
     * picks the plural with the count inserted, e.g. "3".
     */
    private void updateSubmitButton() {
        int count = SessionManager.getInstance().getFollowedCategories().size();
        if (count > 0) {
            showSubmitContainer();
            String str;
            if (count == 1) {
                str = StringResources.getString(R.string.follow_n_categoriy, String.valueOf(count));
            } else {
                str = StringResources.getString(R.string.follow_n_categories, String.valueOf(count));
            }
            submitTextView.setText(str);
        } else {
            hideSubmitContainer();
        }
    }

    @Override
    public BroadcastHelper.ActionReceiver createListener() {
        // Listens for the follow-toggle and followings-update broadcasts, so changes made
        // elsewhere show in this list.
        return new BroadcastHelper.ActionReceiver(
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ON_TOGGLE_FOLLOW",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_FOLLOWINGS_UPDATE"
        ) {
            @Override
            public void onReceive(Intent intent) {
                // Broadcasts are ignored unless the fragment is active.
                if (active) {
                    adapter.notifyDataSetChanged();
                    updateSubmitButton();
                }
            }
        };
    }

    public void showSubmitContainer() {
        if (!this.bottomBarVisible) {
            this.bottomBarVisible = true;
            // Bottom padding equal to the bar height keeps the last rows from sitting under the
            // bar.
            this.recyclerView.setPadding(0, 0, 0, submitContainerHeight);
            this.submitContainer.setVisibility(View.VISIBLE);
            // Any running slide is cancelled and its listener cleared before the bar slides to
            // zero over 200 ms.
            this.submitContainer.animate().cancel();
            this.submitContainer.animate().setListener(null);
            this.submitContainer.animate().translationY(0).setDuration(200);
        }
    }

    public void hideSubmitContainer() {
        if (this.bottomBarVisible) {
            this.bottomBarVisible = false;
            // Padding is removed at once, while the bar keeps sliding down for 200 ms.
            this.recyclerView.setPadding(0, 0, 0, 0);
            this.submitContainer.animate().cancel();
            this.submitContainer.animate().setListener(null);
            // The bar becomes GONE only when the slide ends or is cancelled, so it stays drawn
            // while it moves.
            this.submitContainer.animate().translationY(submitContainerHeight).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    submitContainer.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    submitContainer.setVisibility(View.GONE);
                }
            }).setDuration(200);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The ready callback fires once the host activity is created, so the listener can rely on
        // the activity being set up.
        if (readyListener != null) {
            readyListener.onReady();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Registration failures are logged rather than thrown, so attaching still completes.
        try {
            BroadcastHelper.register(
                    activity,
                    this.receiver,
                    new String[]{});
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public void onDestroy() {
        // A skip is logged on destroy only if the fragment is active and no explicit exit has
        // cleared skipTracked.
        if (active && skipTracked) {
            AnalyticsHelper.track("Onboard Follow Skip",
                    "Type", source,
                    "profilefollowings", PendingRequests.getCount("search_query"),
                    "Method", "onDestroy");
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only on tablets: the adapter is reset and fully redrawn after a configuration change.
        if (adapter != null && ClipboardUtils.isTablet(getActivity())) {
            adapter.reset();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDetach() {
        // Mirrors the registration in onAttach, and any failure is logged so detach still reaches
        // super.
        try {
            BroadcastHelper.unregister(getActivity(), receiver);
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        super.onDetach();
    }
}
