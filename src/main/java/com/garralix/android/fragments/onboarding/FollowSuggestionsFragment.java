/*
 * Shows category suggestions in a panel that can be faded in and out, and lets the user pick
 * categories to follow. A tile counts as selected if its category is pending in SessionManager or
 * already followed through FollowApi. Selecting adds it to the pending set. Deselecting removes it
 * and, for an already followed category, unfollows it after login, reverting the tile if the
 * request fails. The submit bar reflects pending plus followed counts. Calls that arrive before
 * the view exists are held back, either as pendingAction (posted after inflation) or in
 * pendingRunnables (run on resume), and followChanged records server changes until the host
 * consumes it.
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
import com.garralix.android.common.AppResources;
import com.garralix.android.common.StringResources;
import com.garralix.android.fragments.BaseFragment;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DeviceUtils2;
import com.garralix.android.util.FollowApi;
import com.garralix.android.util.FollowItemUtil;
import com.garralix.android.util.KeyboardUtils;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.views.FeedAdapter;
import com.garralix.android.views.adapters.TopQueriesAdapter;
import com.garralix.android.views.cards.ExploreRowHolder;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONObject;

public class FollowSuggestionsFragment extends BaseFragment {

	private View rootView;
	View submitContainer;
	View submitButton;
	TextView submitText;
	RecyclerView recyclerView;
	private AppBarLayout appBarLayout;
	private CoordinatorLayout contentContainer;
	private boolean visible;
	TopQueriesAdapter adapter;
	FeedAdapter.FollowCheckboxView checkboxView;
	Runnable pendingAction;
	View skipButton;
	private FollowActionListener actionListener;
	/**
	 * Static, so setSource changes the analytics Type for every instance, and the adapter source
	 * for any view created afterwards.
	 */
	public static String source = "onboardingsquare";
	/**
	 * Slide distance of the submit bar: twice the large button size, with no navigation bar
	 * allowance. For example, 56px gives 112px.
	 */
	int bottomOffset;
	/**
	 * Set whenever a follow or unfollow is started from this screen; read and reset by
	 * consumeFollowChanged.
	 */
	boolean followChanged;
	private FrameLayout checkboxContainer;
	ActivityReadyListener readyListener;

	/**
	 * On a top-queries refresh, reloads the list while the app has pending requests. When there
	 * are none (null or empty), it fades the panel out, but only if the panel is currently shown.
	 */
	BroadcastManagerHelper.ActionReceiver receiver = new BroadcastManagerHelper.ActionReceiver() {
		@Override
		public void onTopQueriesRefreshed(Intent intent) {
			if (adapter != null) {
				ArrayList<JSONObject> requests = CraftApplication.getInstance().getPendingRequests();
				if (requests != null && requests.size() > 0) {
					adapter.loadTopQueries();
				} else {
					if (visible) {
						hideContent(true);
					}
				}

			} 
		}
	};
	
	LinkedList<Runnable> pendingRunnables = new LinkedList<>();
	/**
	 * Starts true, so destroying a shown panel without using skip, submit or back logs a skip.
	 */
	boolean shouldLogSkip = true;
	
	public static FollowSuggestionsFragment newInstance() {
		return new FollowSuggestionsFragment();
	}
	
	@Override
	public boolean handleBackPress() {
		shouldLogSkip = false;
		logBackPressSkip();
		return super.handleBackPress();
	}

	public void logBackPressSkip() {
		AnalyticsHelper.logEventAsync("Onboard Follow Skip",
				"Type", source,
				"profilefollowings", FollowApi.countFollowingOfType("search_query"),
				"Method", "backPressed");
	}

	public void showCheckbox() {
		// Before onCreateView the container does not exist, so the call is stored for onCreateView
		// to replay. Only the latest stored request is kept.
		if (checkboxContainer == null) {
			pendingAction = new Runnable() {
				@Override
				public void run() {
					showCheckbox();
				}
			};
		} else {
			if (checkboxView == null) {
				// Created on the first call and reused after that.
				checkboxView = FeedAdapter.FollowCheckboxView.getOrCreate(checkboxContainer, R.layout.list_item_home_header_checkbox_follow_fragment);
			}
			if (checkboxContainer.getVisibility() != View.VISIBLE) {
				checkboxContainer.setVisibility(View.VISIBLE);
			}			
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_onboarding_follow, container, false);
		checkboxContainer = (FrameLayout) rootView.findViewById(R.id.subscribe_checkbox_container);
		if (pendingAction != null) {
			// Posted so it runs after onCreateView has returned. By then checkboxContainer is set
			// and showCheckbox takes its else branch.
			rootView.post(pendingAction);
			pendingAction = null;
		}
		appBarLayout = (AppBarLayout) rootView.findViewById(R.id.app_bar_layout);
		contentContainer = (CoordinatorLayout) rootView.findViewById(R.id.main_content_container);
		if (!DeviceUtils.supportsAnimations()) {
			contentContainer.setAlpha(1);
		}
		View dietView = rootView.findViewById(R.id.text_view_diet);
		if (CraftApplication.fromContext(getActivity()).getCraftType().isDietEnabled()) {
			dietView.setVisibility(View.VISIBLE);
			dietView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (getActivity() instanceof BaseActivity) {
						((BaseActivity) getActivity()).runAfterLogin(new Runnable() {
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
				shouldLogSkip = false;
				AnalyticsHelper.logEventAsync("Onboard Follow Skip",
						"Type", source,
						"profilefollowings", FollowApi.countFollowingOfType("search_query"),
						"Method", "topButton");
			if (actionListener != null) {
				actionListener.onSkip();
			} else {
				finishActivity();
			}
			}
		});
		submitContainer = rootView.findViewById(R.id.btn_submit_container);
		submitButton = rootView.findViewById(R.id.btn_submit);
		submitButton.setOnClickListener(view -> {
			shouldLogSkip = false;
			AnalyticsHelper.logEventAsync("Onboard Follow Customize",
					"Type", source,
					"profilefollowings", FollowApi.countFollowingOfType("search_query"));
			if (actionListener != null) {
				actionListener.onSubmit();
			} else {
				finishActivity();
			}
		});
		submitText = (TextView) rootView.findViewById(R.id.btn_submit_text_view);
		recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
		adapter = new TopQueriesAdapter(recyclerView, source, false);
		adapter.setItemClickListener((object, position, holder) -> {
			if (adapter instanceof TopQueriesAdapter) {
				String followName = FollowItemUtil.getRelatedQueryId(object);
				// Already-followed categories count as selected even when they are not pending, so
				// tapping one starts an unfollow.
				boolean isFollowed = FollowApi.isFollowing("search_query", followName);
				try {
					final boolean alreadySelected;
					// Only the membership read is locked; the add or remove below runs outside the
					// lock.
					synchronized (SessionManager.getInstance().getPendingFollowQueries()) {
						alreadySelected = SessionManager.getInstance().containsPendingFollowQuery(followName) || isFollowed;
					}
					((TopQueriesAdapter.CategoryViewHolder) holder).animateSelection(!alreadySelected);
					String value = FollowItemUtil.getRelatedQueryId(object);
					if (alreadySelected) {
						SessionManager.getInstance().removePendingFollowQuery(value);
						// Only a category already followed on the server is unfollowed. One that
						// was merely pending is just dropped from the set.
						if (isFollowed) {
							toggleFollow("search_query", followName,
									object, isFollowed, (TopQueriesAdapter.CategoryViewHolder) holder);
						}
					} else {
						SessionManager.getInstance().addPendingFollowQuery(value);
					}
				} catch (Exception exc) {
					CrashReporter.logException(exc);
				}
			} else {
				((ExploreRowHolder) holder).performFollowClick();
			}
			updateSubmitButton();
		});
		bottomOffset = AppResources.getDimensionPixelSize(R.dimen.button_size_larger) * 2;
		submitContainer.setTranslationY(bottomOffset);
		submitContainer.setVisibility(View.GONE);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		synchronized (pendingRunnables) {
			if (pendingRunnables.size() > 0) {
				while (!pendingRunnables.isEmpty()) {
					pendingRunnables.poll().run();
				}
			}
		}
	}

	private void updateSubmitButton() {
		// Adds pending selections to existing search_query follows. For example, 1 pending and 2
		// followed gives 3, which shows the generic continue text; exactly 1 shows the singular
		// follow text; 0 hides the bar.
		final int count = SessionManager.getInstance().getPendingFollowQueries().size() + FollowApi.countFollowingOfType("search_query");
		if (count > 0) {
			showSubmitBar();
			if (count == 1) {
				submitText.setText(StringResources.getString(R.string.follow_n_categoriy, String.valueOf(count)));
			} else {
				submitText.setText(StringResources.getString(R.string.next_continue));
			}
		} else {
			hideSubmitBar();
		}
	}
	
	@Override
	public BroadcastManagerHelper.ActionReceiver getScreenListener() {
		return new BroadcastManagerHelper.ActionReceiver("com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ON_TOGGLE_FOLLOW",
				"com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_FOLLOWINGS_UPDATE") {
			@Override
			public void onFollowingsUpdate(Intent intent) {
				if (visible) {
					adapter.notifyDataSetChanged();
					updateSubmitButton();
				}
			}
		};
	}
	
	boolean bottomBarVisible = false;

	public void showSubmitBar() {
		if (!bottomBarVisible) {
			bottomBarVisible = true;
			// Pads the list by the slide distance so the last rows stay reachable above the bar.
			recyclerView.setPadding(0, 0, 0, bottomOffset);
			submitContainer.setVisibility(View.VISIBLE);
			submitContainer.animate().cancel();
			// Clears any leftover hide listener, which would otherwise set the bar GONE when this
			// slide-in ends.
			submitContainer.animate().setListener(null);
			submitContainer.animate().translationY(0).setDuration(200L);
		}
	}

	public void hideSubmitBar() {
		if (bottomBarVisible) {
			bottomBarVisible = false;
			recyclerView.setPadding(0, 0, 0, 0);
			submitContainer.animate().cancel();
			submitContainer.animate().setListener(null);
			// The bar goes GONE only after the slide-out ends or is cancelled.
			submitContainer.animate().translationY(bottomOffset).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationCancel(Animator animation) {
					submitContainer.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					submitContainer.setVisibility(View.GONE);
				}
			}).setDuration(200L);
		}
	}

	public void setActionListener(FollowActionListener listener) {
		this.actionListener = listener;
	}

	/**
	 * Expects the host to be a BaseActivity. After login, the tile is animated to the target state
	 * before the request returns, and animated back if the API reports an error.
	 */
	void toggleFollow(final String followType, final String followName, final JSONObject item, boolean isFollowed, final TopQueriesAdapter.CategoryViewHolder holder) {
		// Set before the login step, so it is true even if the deferred request never runs.
		followChanged = true;
		final boolean toFollow = !isFollowed;
		((BaseActivity) getActivity()).runAfterLogin(() -> {
			holder.animateSelection(toFollow);
			if (!isFollowed) {
				FollowApi.follow(followType, followName, source, (response, error) -> {
					if (error != null) {
						holder.animateSelection(!toFollow);
					}
				});
			} else {
				FollowApi.unfollow(followType, followName, source, (response, error) -> {
					if (error != null) {
						holder.animateSelection(!toFollow);
					}
				});
			}
		});
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (readyListener != null) {
			readyListener.onReady();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			BroadcastManagerHelper.registerReceiver(activity, receiver, new String[] {});
		} catch (Exception exc) {
			CrashReporter.logException(exc);
		}
	}

	@Override
	public void onDestroy() {
		if (visible && shouldLogSkip) {
			AnalyticsHelper.logEventAsync("Onboard Follow Skip",
					"Type", source,
					"profilefollowings", FollowApi.countFollowingOfType("search_query"),
					"Method", "onDestroy");
		}
		super.onDestroy();
	}

	public void setCheckboxVisible(final boolean animate) {
		// Before the view exists, the reveal is queued and runs on the next onResume; otherwise it
		// happens now.
		if (contentContainer == null) {
			pendingRunnables.add(new Runnable() {
				@Override
				public void run() {
					showContent(animate);
				}
			});
		} else {
			showContent(animate);
		}
	}

	private void showContent(boolean animate) {
		if (appBarLayout != null) {
			// Expanding the app bar without animation and scrolling to the top makes each reveal
			// start at the head of the list.
			appBarLayout.setExpanded(true, false);
			recyclerView.scrollToPosition(0);
		}
		// Set before the fade, so broadcasts that arrive during it already treat the panel as
		// shown.
		visible = true;
		if (animate) {
			// With animation, items are loaded and the bar updated only when the fade-in ends;
			// without it, both happen at once after the container is made opaque.
			ViewAnimations.fadeIn(contentContainer, new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					refreshItems();
					updateSubmitButton();
				}
			});

		} else {
			contentContainer.setAlpha(1);
			refreshItems();
			updateSubmitButton();
		}
		KeyboardUtils.hideKeyboardFor(getActivity());
	}

	public void hideContent(boolean animate) {
		// Cleared first, so followings updates and the onDestroy skip log stop at once, even while
		// the fade-out is still running.
		visible = false;
		if (animate) {
			ViewAnimations.fadeOutIfVisible(contentContainer);
		} else {
			// The null check covers calls made before onCreateView, such as from the receiver.
			if (contentContainer != null) {
				contentContainer.setAlpha(0);
			} 
		}
	}

	public View getContentContainer() {
		return contentContainer;
	}

	public void setSource(String src) {
		// Writes the static field, so it affects analytics for all instances and the adapter
		// source of views created afterwards.
		FollowSuggestionsFragment.source = src;
	}

	/**
	 * Logs that the suggestions are shown; the home screen calls it as it opens the panel.
	 */
	public void prepareShow() {
		AnalyticsHelper.logEventAsync("Onboard Follow", "Type", source);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (adapter != null) {
			if (DeviceUtils2.isTablet(getActivity())) {
				adapter.configureLayout();
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	public void refreshItems() {
		if (adapter != null) {
			// Does nothing until onCreateView has created the adapter.
			adapter.ensureLoaded();
		}
	}

	@Override
	public void onDetach() {
		try {
			BroadcastManagerHelper.unregisterReceiver(getActivity(), receiver);
		} catch (Exception exc) {
			CrashReporter.logException(exc);
		}
		super.onDetach();
	}

	public boolean consumeFollowChanged() {
		// Reports whether any follow change happened since the last call and resets the flag, so
		// each change is reported once.
		boolean changed = followChanged;
		followChanged = false;
		return changed;
	}

	/**
	 * Lets a host replace the default behaviour of skip and submit, which is to finish the
	 * activity.
	 */
	public interface FollowActionListener {

		void onSubmit();

		void onSkip();
	}
	
	/**
	 * Notified from onActivityCreated when a listener has been set.
	 */
	public interface ActivityReadyListener {
		void onReady();
	}
}
