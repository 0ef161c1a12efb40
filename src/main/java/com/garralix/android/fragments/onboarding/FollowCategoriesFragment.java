/*
 * Presents an onboarding grid of search categories the user can pick before following them. Each
 * tap toggles the category's id in SessionManager's shared pending-follow set and animates the
 * tile. It then recomputes the submit bar, which slides up while at least one item is pending and
 * slides away when none are. Skip, submit and back each log an analytics event with the current
 * search_query follow count, then notify a FollowActionListener or finish the activity. Runnables
 * queued in pendingRunnables run on resume, and the broadcast receiver is registered on attach and
 * unregistered on detach.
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
import com.garralix.android.util.SessionManager;
import com.garralix.android.views.adapters.TopQueriesAdapter;

import java.util.LinkedList;

public class FollowCategoriesFragment extends BaseFragment {

	private View rootView;
	View submitContainer;
	View submitButton;
	TextView submitText;
	RecyclerView recyclerView;
	private AppBarLayout appBarLayout;
	private CoordinatorLayout contentContainer;
	/**
	 * Gates both the followings-update refresh and the onDestroy skip log; while false, neither
	 * does anything.
	 */
	private boolean visible;
	TopQueriesAdapter adapter;
	View skipButton;
	private FollowActionListener actionListener;
	String source;

	BroadcastManagerHelper.ActionReceiver receiver;

	/**
	 * Deferred work, run first-in first-out and emptied in onResume.
	 */
	LinkedList<Runnable> pendingRunnables = new LinkedList<>();
	/**
	 * Cleared by each explicit exit (skip button, submit button, back press), so onDestroy does
	 * not log a second skip for the same exit.
	 */
	boolean shouldLogSkip;

	@Override
	public boolean handleBackPress() {
		// Cleared before logging so the later onDestroy does not report this same skip again with
		// Method onDestroy.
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

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_onboarding_follow, container, false);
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
				// Without a listener, skipping finishes the host activity.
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
			// Same fallback as skip: with no listener, submitting just finishes the activity.
			if (actionListener != null) {
				actionListener.onSubmit();
			} else {
				finishActivity();
			}
		});
		submitText = (TextView) rootView.findViewById(R.id.btn_submit_text_view);
		recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
		// The adapter takes the source when it is constructed, so the source must be set before
		// this line. It is also the Type sent with every analytics event here.
		source = "onboardingsquare";
		adapter = new TopQueriesAdapter(recyclerView, source, true);
		adapter.setItemClickListener((object, position, holder) -> {
			// The membership check and the add or remove both run under the pending set's lock, so
			// another toggle cannot come between them. The tile animates to the opposite of the
			// state read here.
			synchronized (SessionManager.getInstance().getPendingFollowQueries()) {
				boolean alreadySelected = SessionManager.getInstance().getPendingFollowQueries().contains(FollowItemUtil.getRelatedQueryId(object));
				((TopQueriesAdapter.CategoryViewHolder) holder).animateSelection(!alreadySelected);

				String query = FollowItemUtil.getRelatedQueryId(object);
				if (alreadySelected) {
					SessionManager.getInstance().removePendingFollowQuery(query);
				} else {
					SessionManager.getInstance().addPendingFollowQuery(query);
				}
			}
			// Runs after the lock is released and reads the set's new size to decide whether the
			// bar shows.
			updateSubmitButton();
		});
		int navigationBarSize = AppResources.getDimensionPixelSize(R.dimen.bottom_bar_navigation_size);
		// Off-screen distance for the bar is twice the large button size plus the navigation bar
		// height. For example, 56px buttons and a 48px bar give 56*2+48 = 160px.
		submitOffset = AppResources.getDimensionPixelSize(R.dimen.button_size_larger) * 2 + navigationBarSize;
		// The bar starts pushed down and GONE, which matches bottomBarVisible being false, so the
		// first showSubmitBar slides it into place.
		submitContainer.setTranslationY(submitOffset);
		submitContainer.setVisibility(View.GONE);
		// Bottom padding keeps the button clear of the navigation bar height that submitOffset
		// also includes.
		submitContainer.setPadding(0, 0, 0, navigationBarSize);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		synchronized (pendingRunnables) {
			if (pendingRunnables.size() > 0) {
				while (!pendingRunnables.isEmpty()) {
					// Runs on the calling thread while holding the list's lock. A runnable that
					// queues more work on this list is run in the same pass, because the loop
					// checks until the list is empty.
					pendingRunnables.poll().run();
				}
			}
		}
	}

	private void updateSubmitButton() {
		// A count of 1 uses the singular string and larger counts the plural, each filled with the
		// count as text. A count of zero hides the bar.
		final int count = SessionManager.getInstance().getPendingFollowQueries().size();
		if (count > 0) {
			showSubmitBar();
			if (count == 1) {
				submitText.setText(StringResources.getString(R.string.follow_n_categoriy, String.valueOf(count)));
			} else {
				submitText.setText(StringResources.getString(R.string.follow_n_categories, String.valueOf(count)));
			}
		} else {
			hideSubmitBar();
		}
	}

	@Override
	public BroadcastManagerHelper.ActionReceiver getScreenListener() {
		// The two action strings choose which broadcasts this receiver gets. Only the followings
		// update is acted on, and only while the screen is visible.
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
	int submitOffset;

	public void showSubmitBar() {
		// The flag makes repeated calls no-ops, so the bar is not animated again on every tap.
		if (!bottomBarVisible) {
			bottomBarVisible = true;
			// Padding the list by the bar's full offset keeps its last rows reachable above the
			// bar.
			recyclerView.setPadding(0, 0, 0, submitOffset);
			submitContainer.setVisibility(View.VISIBLE);
			submitContainer.animate().cancel();
			// The view's animator keeps its listener between animations, so this clears any hide
			// listener that would set the bar GONE when the slide-in ends.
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
			// The bar goes GONE only when the slide-out ends or is cancelled, so it stays drawn
			// while it moves.
			submitContainer.animate().translationY(submitOffset).setListener(new AnimatorListenerAdapter() {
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

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The ready callback fires only once the host activity's creation has completed.
		if (readyListener != null) {
			readyListener.onReady();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Registration errors are logged instead of thrown, so attaching goes ahead regardless.
		try {
			BroadcastManagerHelper.registerReceiver(activity, receiver, new String[] {});
		} catch (Exception exc) {
			CrashReporter.logException(exc);
		}
	}

	@Override
	public void onDestroy() {
		// Logs a skip only if the screen was shown and no explicit exit has already logged one.
		if (visible && shouldLogSkip) {
			AnalyticsHelper.logEventAsync("Onboard Follow Skip",
					"Type", source,
					"profilefollowings", FollowApi.countFollowingOfType("search_query"),
					"Method", "onDestroy");
		}
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (adapter != null) {
			// The adapter's layout is reconfigured and rebound after a configuration change only
			// on tablets; on other devices it is left as is.
			if (DeviceUtils2.isTablet(getActivity())) {
				adapter.configureLayout();
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onDetach() {
		try {
			// Mirrors the registration in onAttach. Errors are logged, and the base class detach
			// still runs.
			BroadcastManagerHelper.unregisterReceiver(getActivity(), receiver);
		} catch (Exception exc) {
			CrashReporter.logException(exc);
		}
		super.onDetach();
	}

	ActivityReadyListener readyListener;


	/**
	 * Lets a host replace the default behaviour of the skip and submit buttons, which is to finish
	 * the activity.
	 */
	public interface FollowActionListener {

		void onSubmit();

		void onSkip();
	}

	/**
	 * Notified from onActivityCreated.
	 */
	public interface ActivityReadyListener {
		void onReady();
	}
}
