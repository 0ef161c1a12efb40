/*
 * Runs the onboarding step where the user picks accounts to follow and shows a submit bar with the
 * running count. List taps add or remove ids in SessionManager's followed set, and a deselected
 * row with a pending search_query request is undone through toggleFollow. updateSubmitBar adds
 * followed ids and pending requests together to decide whether the bar slides in and which plural
 * string it uses. The host reveals and hides the content with showContent and hideContent. Calls
 * that arrive before onCreateView are stored in pendingActions or pendingRunnable and replayed
 * once the views exist. Skip, submit and back each log an analytics event and go to an optional
 * NavigationListener or finish the activity. onDestroy logs a skip only when the screen was
 * visible and none of those was used.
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
import android.widget.FrameLayout;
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
import com.garralix.android.util.ClipboardUtils;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.ItemKeys;
import com.garralix.android.util.KeyboardUtils;
import com.garralix.android.util.PendingRequests;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.VersionUtils;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.FeedAdapter;
import com.garralix.android.views.adapters.FollowAdapter;
import com.garralix.android.views.holders.HeaderHolder;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONObject;

public class OnboardingFollowFragment extends BaseFragment {

    View submitContainer;
    View submitButton;
    View skipButton;
    TextView submitText;

    RecyclerView recyclerView;

    FeedAdapter.CheckboxViewFactory checkboxHelper;
    FollowAdapter adapter;

    /**
     * Static, so a value set through setScreenType is seen by every instance. It tags every
     * analytics event, the adapter and PendingRequests calls.
     */
    public static String screenType;

    private View rootView;

    public static OnboardingFollowFragment initJoinPoints() {
        return new OnboardingFollowFragment();
    }

    static {
        screenType = "onboardingsquare";
    }

    /**
     * Distance the submit bar slides, also used as the list's bottom padding while the bar is
     * shown.
     */
    int bottomInset;

    private AppBarLayout appBarLayout;

    private CoordinatorLayout mainContent;


    /**
     * Set by animateIn and cleared by hideContent. Broadcast refreshes and the onDestroy skip
     * event both depend on it.
     */
    private boolean visible;
    private FrameLayout checkboxContainer;

    // Deferred call of showCheckbox() until the view has been created
    Runnable pendingRunnable;

    @Override
    public boolean handleBackPressed() {
        // Clearing skipPending first stops onDestroy from logging a second skip after this one.
        skipPending = false;
        trackSkip();

        return super.handleBackPressed();
    }

    /**
     * Logs the method as backPressed, with the number of pending search_query requests at that
     * moment.
     */
    public void trackSkip() {
        AnalyticsHelper.track("Onboard Follow Skip", new Object[]{"Type", screenType, "profilefollowings", Integer.valueOf(PendingRequests.getCount("search_query")), "Method", "backPressed"});
    }

    public void showCheckbox() {
        // Before onCreateView the container is null, so the call is stored and replayed from
        // onCreateView. Only the latest deferred call is kept.
        if (checkboxContainer == null) {
            pendingRunnable = new Runnable() {
                @Override

                public void run() {
                    showCheckbox();
                }
            };
            return;
        }

        // The checkbox view is created on the first call and reused after that.
        if (checkboxHelper == null) {
            checkboxHelper = FeedAdapter.CheckboxViewFactory.create(checkboxContainer, R.layout.list_item_home_header_checkbox_follow_fragment);
        }

        if (checkboxContainer.getVisibility() != View.VISIBLE) {
            checkboxContainer.setVisibility(View.VISIBLE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_onboarding_follow, container, false);

        checkboxContainer = (FrameLayout) rootView.findViewById(R.id.subscribe_checkbox_container);
        // Replays a showCheckbox call made before the view existed. Posting runs it after
        // onCreateView has returned and the container is set.
        if (pendingRunnable != null) {
            rootView.post(pendingRunnable);
            pendingRunnable = null;
        }

        appBarLayout = (AppBarLayout) rootView.findViewById(R.id.app_bar_layout);
        mainContent = (CoordinatorLayout) rootView.findViewById(R.id.main_content_container);
        // On non-large layouts the content starts fully opaque. Large layouts keep the inflated
        // alpha for animateIn to change.
        if (!VersionUtils.isLargeLayout()) mainContent.setAlpha(1);

        View dietView = rootView.findViewById(R.id.text_view_diet);
        // The diet link shows only when the app settings enable it. The tap is ignored unless the
        // host is a BaseActivity, and opening ContentSettingsActivity is wrapped in runWhenReady.
        if (CraftApplication.get(getActivity()).getSettings().isDietEnabled()) {
            dietView.setVisibility(View.VISIBLE);
            dietView.setOnClickListener(new View.OnClickListener() {
                @Override

                public void onClick(View view) {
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
            dietView.setVisibility(View.GONE);
        }

        skipButton = rootView.findViewById(R.id.btn_skip);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View view) {
                // Cleared so onDestroy does not log another skip for this exit.
                skipPending = false;

                AnalyticsHelper.track("Onboard Follow Skip", new Object[]{"Type", screenType, "profilefollowings", Integer.valueOf(PendingRequests.getCount("search_query")), "Method", "topButton"});

                // With no listener, the step ends by finishing the host activity.
                if (navigationListener != null) {
                    navigationListener.onSkip();
                } else {
                    finishActivity();
                }
            }
        });

        submitContainer = rootView.findViewById(R.id.btn_submit_container);

        submitButton = rootView.findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(view -> {
            // Submitting also counts as an explicit exit, so the onDestroy skip event is
            // suppressed.
            skipPending = false;

            AnalyticsHelper.track("Onboard Follow Customize", new Object[]{"Type", screenType, "profilefollowings", Integer.valueOf(PendingRequests.getCount("search_query"))});

            if (navigationListener != null) {
                navigationListener.onSubmit();
            } else {
                finishActivity();
            }
        });

        submitText = (TextView) rootView.findViewById(R.id.btn_submit_text_view);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        adapter = new FollowAdapter(recyclerView, screenType, false);
        // A row counts as selected when its key is followed in SessionManager or has a pending
        // search_query request, and the checkbox flips at once. Deselecting removes the item's id
        // and, if a request was pending, also undoes it through toggleFollow. Selecting only adds
        // the id locally, with no request.
        adapter.setItemClickListener((item, position, holder) -> {
            if (adapter instanceof FollowAdapter) {
                final String key = ItemKeys.getKey(item);
                final boolean pending = PendingRequests.isPending("search_query", key);
                try {
                    boolean selected;
                    // The followed check is made while holding the followed-id set's lock, like
                    // other code that synchronizes on the same set.
                    synchronized (SessionManager.getInstance().getFollowedIds()) {
                        selected = SessionManager.getInstance().isFollowed(key) || pending;
                    }

                    ((FollowAdapter.FollowHolder) holder).setChecked(!selected);

                    String itemUserId = ItemKeys.getId(item);
                    if (selected) {
                        SessionManager.getInstance().removeFollow(itemUserId);
                        if (pending) {
                            toggleFollow("search_query", key, item, pending, (FollowAdapter.FollowHolder) holder);
                        }

                    } else {
                        SessionManager.getInstance().addFollow(itemUserId);
                    }
                } catch (Exception error) {
                    // Any failure, including a holder that is not a FollowHolder, is only logged.
                    // updateSubmitBar still runs afterwards.
                    ErrorLogger.log(error);
                }

            } else {
                ((HeaderHolder) holder).refresh();
            }

            updateSubmitBar();
        });

        // Twice the larger button size. Translating the container by this amount starts it
        // off-screen below the list, and it stays GONE until showSubmitBar runs.
        bottomInset = ResourceUtils.getDimen(R.dimen.button_size_larger) * 2;
        submitContainer.setTranslationY(bottomInset);
        submitContainer.setVisibility(View.GONE);

        return rootView;
    }

    /**
     * Work queued by showContent before the view existed. It runs in insertion order on the next
     * onResume.
     */
    LinkedList<Runnable> pendingActions = new LinkedList<>();

    @Override
    public void onResume() {
        super.onResume();

        // Locked on the list itself. Tasks run on this thread while the lock is held, so a task
        // that queues more work has it polled in the same loop.
        synchronized (pendingActions) {
            if (pendingActions.size() > 0) {
                while (!pendingActions.isEmpty()) {
                    Runnable task = pendingActions.poll();
                    if (task != null) task.run();
                }
            }
        }
    }

    private void updateSubmitBar() {
        SessionManager sessionManager = SessionManager.getInstance();
        // For example, 2 followed ids and 1 pending request give 3, which shows the bar with the
        // plural string. A total of exactly 1 uses the singular string, and 0 hides the bar.
        int count = sessionManager.getFollowedIds().size() + PendingRequests.getCount("search_query");
        if (count > 0) {
            showSubmitBar();
            if (count == 1) {
                submitText.setText(StringResources.getString(R.string.follow_n_categoriy, new Object[]{String.valueOf(count)}));
            } else
                submitText.setText(StringResources.getString(R.string.follow_n_categories, new Object[]{String.valueOf(count)}));
        } else {
            hideSubmitBar();
        }

    }

    boolean changed;

    @Override
    public BroadcastHelper.ActionReceiver createReceiver() {
        // Follow toggles and followings updates redraw every row and recount the bar, but only
        // while the content is visible.
        return new BroadcastHelper.ActionReceiver("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ON_TOGGLE_FOLLOW",
                "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_FOLLOWINGS_UPDATE") {
            @Override
            public void onFollowingsChanged(Intent intent) {
                if (visible) {
                    adapter.notifyDataSetChanged();
                    updateSubmitBar();
                }
            }
        };
    }

    /**
     * Makes showSubmitBar and hideSubmitBar act only on a real state change, so repeated calls do
     * not restart the slide.
     */
    boolean buttonsShown = false;

    public void showSubmitBar() {
        if (!buttonsShown) {
            buttonsShown = true;
            recyclerView.setPadding(0, 0, 0, bottomInset);
            submitContainer.setVisibility(View.VISIBLE);
            submitContainer.animate().cancel();
            // A ViewPropertyAnimator keeps its listener across animations, so the hide listener is
            // cleared before the slide-in starts.
            submitContainer.animate().setListener(null);
            submitContainer.animate().translationY(0).setDuration(200);
        }

    }

    public void hideSubmitBar() {
        if (buttonsShown) {
            buttonsShown = false;
            recyclerView.setPadding(0, 0, 0, 0);
            submitContainer.animate().cancel();
            submitContainer.animate().setListener(null);
            // The listener sets GONE when the slide-out ends or is cancelled.
            submitContainer.animate().translationY(bottomInset).setListener(new AnimatorListenerAdapter() {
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

    /**
     * Starts true. Skip, submit and back clear it, so onDestroy logs a skip only for an exit made
     * without them.
     */
    boolean skipPending = true;

    @Override
    public void onDestroy() {
        if (visible && skipPending) {
            AnalyticsHelper.track("Onboard Follow Skip", new Object[]{"Type", screenType, "profilefollowings", Integer.valueOf(PendingRequests.getCount("search_query")), "Method", "onDestroy"});
        }
        super.onDestroy();
    }

    /**
     * Registered in onAttach and unregistered in onDetach. A non-empty pending items list makes
     * the adapter reload its checked items. Otherwise a visible screen fades out.
     */
    BroadcastHelper.ActionReceiver broadcastReceiver = new BroadcastHelper.ActionReceiver() {
        @Override
        public void onItemsUpdated(Intent intent) {
            if (adapter != null) {
                ArrayList<JSONObject> items = CraftApplication.getInstance().getPendingItems();
                if (items != null && items.size() > 0) {
                    adapter.reloadCheckedItems();

                } else if (visible) {
                    hideContent(true);
                }
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            BroadcastHelper.register(activity, broadcastReceiver, new String[]{});

        } catch (Exception error) {
            ErrorLogger.log(error);
        }
    }

    public interface ReadyListener {
        public void onReady();
    }

    /**
     * Called from onActivityCreated, and only if it was set before that point.
     */
    ReadyListener readyListener;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (readyListener != null) {
            readyListener.onReady();
        }
    }

    public interface NavigationListener {
        void onSkip();

        void onSubmit();
    }

    /**
     * Optional. When it is null, skip and submit finish the activity instead.
     */
    private NavigationListener navigationListener;

    public void setNavigationListener(NavigationListener listener) {
        navigationListener = listener;
    }


    /**
     * Sets changed for consumeChangedFlag and casts the host to BaseActivity. Inside runWhenReady
     * the checkbox flips first. For example, with pending true it becomes unchecked and an
     * unfollow is sent. On error it returns to checked, the value of pending.
     */
    void toggleFollow(final String type, final String itemUserId, final JSONObject user, final boolean pending, final FollowAdapter.FollowHolder holder) {
        changed = true;
        ((BaseActivity) getActivity()).runWhenReady(() -> {


            holder.setChecked(!pending);

            if (pending) {
                PendingRequests.unfollow(type, itemUserId, screenType, (response, error) -> {
                    if (error != null) {
                        holder.setChecked(pending);
                    }

                });
            } else {
                PendingRequests.follow(type, itemUserId, screenType, (response, error) -> {
                    if (error != null) {
                        holder.setChecked(pending);
                    }
                });
            }
        });
    }

    @Override
    public void onDetach() {
        try {
            BroadcastHelper.unregister(getActivity(), broadcastReceiver);
        } catch (Exception error) {
            ErrorLogger.log(error);
        }
        super.onDetach();
    }

    /**
     * Read-and-reset: returns true once after any toggleFollow, then false until the next toggle.
     */
    public boolean consumeChangedFlag() {
        boolean temp = changed;
        changed = false;
        return temp;
    }

    /**
     * Before onCreateView, mainContent is null, so the reveal is queued for the next onResume
     * instead of being run.
     */
    public void showContent(final boolean animate) {
        if (mainContent == null) {
            pendingActions.add(new Runnable() {
                @Override

                public void run() {
                    animateIn(animate);
                }
            });
        } else {
            animateIn(animate);
        }
    }

    private void animateIn(boolean animate) {
        // Expands the app bar without animation and scrolls to the first row, so each reveal
        // starts at the top.
        if (appBarLayout != null) {
            appBarLayout.setExpanded(true, false);
            recyclerView.scrollToPosition(0);
        }
        // Set before any fade starts, so broadcasts that arrive during the fade already refresh
        // the list.
        visible = true;
        if (animate) {
            // On the animated path, the adapter reset and bar recount wait until the fade-in ends.
            ViewUtils.animateIn(mainContent, new AnimatorListenerAdapter() {
                @Override

                public void onAnimationEnd(Animator animation) {
                    reloadAdapter();
                    updateSubmitBar();
                }
            });

        } else {
            mainContent.setAlpha(1);
            reloadAdapter();
            updateSubmitBar();
        }
        KeyboardUtils.hide(getActivity());
    }

    public void hideContent(final boolean animate) {
        // The animated path passes mainContent to animateOut as it is. The immediate path changes
        // alpha only when mainContent exists.
        visible = false;
        if (animate) {
            ViewUtils.animateOut(mainContent);
        } else if (mainContent != null) {
            mainContent.setAlpha(0);
        }
    }

    public View getContentView() {
        return mainContent;
    }

    public void setScreenType(String type) {
        screenType = type;
    }

    public void trackScreenView() {
        AnalyticsHelper.track("Onboard Follow", new Object[]{"Type", screenType});
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Only tablets recompute the column count and redraw on a configuration change.
        if (adapter != null && ClipboardUtils.isTablet(getActivity())) {
            adapter.updateColumns();
            adapter.notifyDataSetChanged();
        }
    }

    public void reloadAdapter() {
        // Does nothing before onCreateView creates the adapter. Afterwards clearState is called on
        // it.
        if (adapter != null) {
            adapter.clearState();
        }
    }

}
