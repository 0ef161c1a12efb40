/*
 * Lists the reactions on a craft item's root as rows showing the reacting user's avatar, name,
 * reaction text with its relative time, and a follow button. The constructor stores the item and
 * fragment and then calls refresh, whose request is built from the item's rootId. Each row's
 * follow button changes its look at once, calls FollowApi with a callback and restores the old
 * look if the call fails; when a fragment is given, the toggle goes through its runAfterLogin.
 */
package com.garralix.android.views.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.fragments.BaseFragment;
import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.http.helper.ApiFailure;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.util.FollowApi;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.StringUtils;
import com.garralix.android.util.UiHelper;
import com.garralix.android.util.UserAvatarUtils;
import com.garralix.android.views.cards.BaseExploreHolder;
import com.garralix.android.views.components.CustomImageView;

import org.json.JSONObject;

public class ReactionListAdapter2 extends PagedAdapter {
	JSONObject json;
	CraftLocale locale;
	BaseFragment fragment;
	
	public ReactionListAdapter2(RecyclerView view, JSONObject json, BaseFragment fragment) {
		super(view, null, false);
		this.fragment = fragment;
		this.json = json;
		// The locale comes from the item and is used for the follow button's full state text.
		locale = SessionManager.getItemLocale(json);
		// Runs last, after json is set, because createRequest reads its rootId.
		refresh();
	}
	
	public void setJson(JSONObject json) {
		// Only swaps the item; no new request is made until refresh runs.
		this.json = json;
	}
	
	@Override
	public ApiCall createRequest() {
		return ApiHelper.getUnsecured("/api/reaction/list-by-subject.json",
				"subjectType", "craft_item_root",
				"subjectId", json.optLong("rootId"));
	}
	
	@Override
	public BaseExploreHolder createItemViewHolder(ViewGroup parent, int viewType) {
		// Inflated with no parent, so layout_ attributes on the row's root are not applied.
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_reaction_row, null);
		return new ReactionViewHolder(v);
	}
	
	/**
	 * An inner class, so rows can reach the adapter's fragment and locale.
	 */
	public class ReactionViewHolder extends BaseExploreHolder {
		private final CustomImageView avatar;
		final Button followButton;
		private final TextView nameView;
		private final TextView subtitleView;
		private final View touchFeedbackView;
		
		public ReactionViewHolder(View v) {
			super(v);
			avatar = (CustomImageView)v.findViewById(R.id.image_view_user_avatar);
			followButton = (Button)v.findViewById(R.id.btn_follow);
			nameView = (TextView)v.findViewById(R.id.text_view_user_name);
			subtitleView = (TextView)v.findViewById(R.id.text_view_subtitle);
			touchFeedbackView = v.findViewById(R.id.touch_feedback_view);
		}
		
		@Override
		public void bind(final JSONObject json, final int index, final OnItemClickListener listener) {
			avatar.clearAll();
			
			final JSONObject author = json.optJSONObject("author");
			View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without an author the click does nothing; in that case only the touch
					// feedback view gets this listener.
					if (author != null) {
						IntentLauncher.openUserProfile(itemView.getContext(),
								author, avatar.getLayoutParams().width, ReactionViewHolder.this.avatar,
								"reactions");
					}
				}
			};
			
			// Rows are reused, so texts and listeners are reset before the new reaction is
			// applied.
			nameView.setText("");
			subtitleView.setText("");
			avatar.setOnClickListener(null);
			followButton.setOnClickListener(null);
			if (author != null) {
				UserAvatarUtils.loadAvatarForView(avatar, author);
				avatar.setOnClickListener(clickListener);
				nameView.setText(author.optString("name"));
				
				String reaction = json.optString("reaction");
				if (!TextUtils.isEmpty(reaction)) {
					// The subtitle is the reaction followed by a relative date built from created.
					subtitleView.setText(reaction + " " + StringUtils.formatRelativeDateDefault(json.optLong("created")));
				} else {
					subtitleView.setText("");
				}
				
				final long userId = author.optLong("id");
				// The button's first look comes from isUserFollowed at bind time.
				final boolean state = FollowApi.isUserFollowed(userId);
				
				UiHelper.setFollowStateFull(followButton, state, false, locale);
				followButton.setOnClickListener(new View.OnClickListener() {
					private boolean following;
					FollowApi.FollowCallback callback = new FollowApi.FollowCallback() {
						@Override
						public void onResult(JSONObject result, ApiFailure failure) {
							// Flips the flag back to the state before the click; on failure the
							// button shows that state again, and on success the flag is just reset
							// by the next toggleFollow. Trace: not followed, a click sets
							// following true and shows followed; a failure flips it to false and
							// shows not followed.
							following = !following;
							if (failure != null) {
								UiHelper.setFollowState(followButton, following);
							}
							followButton.setEnabled(true);
						}
					};
					
					private void toggleFollow() {
						// The state is read again on each click; this local shadows the field,
						// which holds the state the button now shows.
						final boolean following = FollowApi.isUserFollowed(userId);
						this.following = !following;
						UiHelper.setFollowState(followButton, this.following);
						
						// Disabled until the callback runs, so a second click cannot start a
						// second request.
						followButton.setEnabled(false);
						if (following) {
							FollowApi.unfollowUser(userId, "statspage", callback);
						} else {
							FollowApi.followUser(userId, "statspage", callback);
						}
					}
					
					@Override
					public void onClick(View v) {
						if (fragment != null) {
							// With a fragment, the toggle is handed to runAfterLogin instead
							// of running directly.
							fragment.runAfterLogin(new Runnable() {
								@Override
								public void run() {
									toggleFollow();
								}
							});
						} else {
							toggleFollow();
						}
					}
				});
			}
			
			touchFeedbackView.setOnClickListener(clickListener);
		}
	}
	
	@Override
	public RecyclerView.ItemDecoration createItemDecoration() {
		return null;
	}
}
