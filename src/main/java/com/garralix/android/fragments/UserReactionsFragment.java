/*
 * Shows the reactions a profile's user has made as a list, and reuses the first created view on
 * every later onCreateView call. onCreateView builds a ReactionsAdapter on the inherited
 * recyclerView and swipeRefreshLayout, sends item taps to ItemNavigator, and shows or hides an
 * empty-state view from the adapter's empty callback. createReceiver listens for reaction-toggle
 * broadcasts and changes the adapter's list in place. A new reaction is built locally and inserted
 * at the top, and a removal is handed to the adapter. The empty-state view and its explore button
 * exist only on the user's own profile, so every use of emptyView checks it for null.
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
import com.garralix.android.api.client.ApiFailure;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.util.BroadcastHelper;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.ItemNavigator;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.adapters.AdapterCallbacks;
import com.garralix.android.views.adapters.ReactionsAdapter;

import org.json.JSONObject;

public class UserReactionsFragment extends BaseProfileListFragment {

    /**
     * Once set, onCreateView returns this view unchanged, so the adapter and its listeners are
     * wired only once per fragment instance.
     */
    private View rootView;
    private ReactionsAdapter adapter;
    /**
     * Empty-state container. It stays null unless the profile is the user's own.
     */
    View emptyView;

    /**
     * @return A new instance of UserReactionsFragment.
     */
    public static UserReactionsFragment newInstance() {
        UserReactionsFragment fragment = new UserReactionsFragment();
        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView != null) return rootView;

        rootView = super.onCreateView(inflater, container, savedInstanceState);

        // Only the own profile gets the empty-state text, image and button. Other users' empty
        // lists show no placeholder.
        if (isOwnProfile) {
            bindProfileViews(rootView);
            emptyView = rootView.findViewById(R.id.empty_view_container);
        }

        adapter = new ReactionsAdapter(recyclerView, swipeRefreshLayout, userId);
        adapter.setItemClickListener(new AdapterCallbacks.OnItemClickListener() {
            @Override
            public void onItemClick(JSONObject item, int position, RecyclerView.ViewHolder holder) {
                ItemNavigator.navigate(getActivity(), item);
            }
        });

        // Load completion and failure are ignored. Only the empty flag drives the UI.
        adapter.setFeedLoadListener(new AdapterCallbacks.FeedLoadListener() {
            @Override
            public void onLoadComplete() {
            }

            @Override
            public void onLoadFailed(ApiFailure error) {
            }

            @Override
            public void onEmptyChanged(boolean empty) {
                // The else belongs to the inner if, so nothing happens while emptyView is null.
                // Otherwise true shows the placeholder and false hides it.
                if (emptyView != null) if (empty) ViewUtils.show(emptyView);
                else ViewUtils.hide(emptyView);
            }
        });

        // Top padding with clipToPadding off makes the first row start below the inset, while
        // scrolled rows can still draw into the padded area.
        int padding = ResourceUtils.getDimen(R.dimen.spacing_inset);
        recyclerView.setPadding(0, padding, 0, 0);
        recyclerView.setClipToPadding(false);
        return rootView;
    }

    @Override
    public BroadcastHelper.ActionReceiver createReceiver() {
        // The receiver changes the list directly from the broadcast's item and reaction type,
        // without reloading from the server.
        return new BroadcastHelper.ActionReceiver("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ON_TOGGLE_REACTION") {

            @Override
            public void onReactionToggled(Intent intent, JSONObject item, String reactionType, boolean isRemove) {
                // An added reaction is built locally as a JSON object with reaction, subject and
                // author (the signed-in user) and inserted at index 0, so it appears first.
                if (!isRemove) {
                    try {
                        JSONObject reactionObject = new JSONObject();
                        reactionObject.put("reaction", reactionType);
                        reactionObject.put("subject", item);
                        reactionObject.put("author", SessionManager.getInstance().getCurrentUser());
                        adapter.getItems().add(0, reactionObject);
                        adapter.notifyItemInserted(0);
                        // Posted, so the scroll runs on a later pass after notifyItemInserted has
                        // been queued.
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                recyclerView.smoothScrollToPosition(0);
                            }
                        });
                    } catch (Exception error) {
                        // JSONObject.put can throw JSONException. If it throws before add, the
                        // reaction is not shown and the error is only logged.
                        ErrorLogger.log(error);
                    }
                } else {
                    // Removals are passed to the adapter with the subject item and reaction type,
                    // and it decides which row changes.
                    adapter.updateReaction(item, reactionType);
                }

                // Only a UserProfileFragment parent is told, and it receives isRemove.
                if (getParentFragment() instanceof UserProfileFragment)
                    ((UserProfileFragment) getParentFragment()).updateFollowerCount(isRemove);

                // Rechecked from the list size after either branch. For example, one inserted item
                // hides the placeholder, and a list left at size 0 shows it.
                if (emptyView != null) {
                    if (adapter.getItems().size() > 0) ViewUtils.hide(emptyView);
                    else ViewUtils.show(emptyView);
                }
            }
        };
    }

    @Override
    public String getScreenName() {
        return "Profile Reactions View";
    }


    @Override
    public int getLayoutResId() {
        return R.layout.fragment_user_reactions_list;
    }


    @Override
    public void bindProfileViews(View rootView) {
        super.bindProfileViews(rootView);
        profileTextView.setText(R.string.reactions_tab_empty_message);
        profileButton.setText(R.string.explore_new_projects);
        profileImageView.setImageResource(R.drawable.ic_onboarding_profile_reactions);
        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hosted by any other activity, the explore button does nothing.
                if (getActivity() instanceof HomeActivity)
                    ((HomeActivity) getActivity()).openExplore();
            }
        });
    }
}
