/*
 * Shows the user's reactions in a paged list, using the onboarding empty state. The view and
 * adapter are built once and returned on later onCreateView calls. A reaction-toggle broadcast
 * edits the list in place rather than reloading it. Removals go through the adapter, while
 * additions are built locally and inserted at the top. The parent ProfileFragment's count and the
 * empty view are updated after each change.
 */
package com.garralix.android.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garralix.android.R;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.common.AppResources;
import com.garralix.android.http.helper.ApiFailure;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.views.adapters.PagedListAdapter;
import com.garralix.android.views.adapters.ReactionListAdapter;

import org.json.JSONObject;

public class ProfileReactionsFragment extends OnboardingProfileFragment {

    private View rootView;
    private ReactionListAdapter reactionsAdapter;
    /**
     * Stays null unless visibleOnParent was true when the view was built; the null checks below
     * then skip all fading.
     */
    View emptyViewContainer;

    public static ProfileReactionsFragment newInstance() {
        return new ProfileReactionsFragment();
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A second call reuses the same view, adapter and list.
        if (rootView != null) {
            return rootView;
        }

        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (visibleOnParent) {
            // bind the empty view only when shown on the parent
            bindViews(rootView);
            emptyViewContainer = rootView.findViewById(R.id.empty_view_container);
        }

        reactionsAdapter = new ReactionListAdapter(recyclerView, swipeRefreshLayout, itemId);
        reactionsAdapter.setItemClickListener(new PagedListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(JSONObject item, int position, RecyclerView.ViewHolder viewHolder) {
                // Every row, whatever its type, goes to the vertical link handler.
                IntentLauncher.handleVerticalLink(getActivity(), item);
            }
        });

        reactionsAdapter.setLoadListener(new PagedListAdapter.LoadStateListener() {

            @Override
            public void onLoadStarted() { }

            @Override
            public void onRefreshChanged(boolean refreshing) {
                // The empty container fades in while a refresh is running and fades out when it
                // stops.
                if (emptyViewContainer != null) {
                    if (refreshing) {
                        ViewAnimations.fadeIn(emptyViewContainer);
                    } else {
                        ViewAnimations.fadeOutIfVisible(emptyViewContainer);
                    }
                }
            }

            @Override
            public void onLoadFinished(ApiFailure error) { }
        });

        // top padding on the list; content still scrolls under it
        int topInset = AppResources.getDimensionPixelSize(R.dimen.spacing_inset);
        recyclerView.setPadding(0, topInset, 0, 0);
        recyclerView.setClipToPadding(false);

        return rootView;
    }

    @Override public BroadcastManagerHelper.ActionReceiver getScreenListener() {
        return new BroadcastManagerHelper.ActionReceiver("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ON_TOGGLE_REACTION") {
            @Override
            public void onToggleReaction(Intent intent, JSONObject item, String reaction, boolean removed) {
                if (removed) {
                    reactionsAdapter.removeReaction(item, reaction);
                } else {
                    try {
                        // The new entry is built from the broadcast data: the reaction, the
                        // subject item, and the current session user as author.
                        JSONObject reactionItem = new JSONObject();
                        reactionItem.put("reaction", reaction);
                        reactionItem.put("subject", item);
                        reactionItem.put("author", SessionManager.getInstance().getUser());

                        // The item goes into the adapter's list first, and notifyItemInserted(0)
                        // then tells the RecyclerView about it, so the two must stay in this
                        // order.
                        reactionsAdapter.getItems().add(0, reactionItem);
                        reactionsAdapter.notifyItemInserted(0);

                        // Scrolling is posted so it runs after the insertion is handled, which
                        // brings the new entry into view.
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                recyclerView.smoothScrollToPosition(0);
                            }
                        });
                    } catch (Exception e) {
                        CrashReporter.logException(e);
                    }
                }

                // Only a ProfileFragment parent keeps a reaction count, which is raised or lowered
                // according to removed.
                if (getParentFragment() instanceof ProfileFragment) {
                    ProfileFragment profileFragment = (ProfileFragment) getParentFragment();
                    profileFragment.adjustReactionCount(removed);
                }

                if (emptyViewContainer != null) {
                    // Checked after the change: zero items shows the empty view and any item hides
                    // it.
                    if (reactionsAdapter.getItems().size() <= 0) {
                        ViewAnimations.fadeIn(emptyViewContainer);
                    } else {
                        ViewAnimations.fadeOutIfVisible(emptyViewContainer);
                    }
                }
            }
        };
    }

    @Override
    public String getTrackingName() {
        return "Profile Reactions View";
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_user_reactions_list;
    }

    @Override
    public void bindViews(View rootView) {
        super.bindViews(rootView);

        profileTextView.setText(R.string.reactions_tab_empty_message);
        profileButton.setText(R.string.explore_new_projects);
        profileImageView.setImageResource(R.drawable.ic_onboarding_profile_reactions);
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside HomeActivity the button does nothing.
                if (getActivity() instanceof HomeActivity) {
                    ((HomeActivity) getActivity()).selectFeedTab();
                }
            }
        });
    }
}
