package com.garralix.android.util;

import android.text.TextUtils;
import android.view.View;

import com.garralix.android.R;
import com.garralix.android.activities.BaseActivity;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.http.helper.ContextApiCallback;
import com.garralix.android.views.components.CustomImageView;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Utility for loading user avatar images and tracking online users.
 */
public final class UserAvatarUtils {

	/* ------------------------------------------------------------- *
	 * Static Methods
	 * ------------------------------------------------------------- */

	/**
	 * Loads an image. Ignores if the view is null, shows a placeholder if the image url is empty.
	 *
	 * @param imageView The view to apply image to.
	 * @param avatarUrl The image location.
	 * @param width width size to load.
	 * @param height height size to load.
	 */
	public static void loadImage(CustomImageView imageView, String avatarUrl, int width, int height, boolean circular,
	                             boolean showBadge) {
		loadImageWithCallback(imageView, avatarUrl, width, height, circular, showBadge, null);
	}

	/**
	 * Loads an image. Ignores if the view is null, shows a placeholder if the image url is empty.
	 *
	 * @param imageView The view to apply image to.
	 * @param avatarUrl The image location.
	 * @param width width size to load.
	 * @param height height size to load.
	 */
	public static void loadImageWithCallback(final CustomImageView imageView, String avatarUrl, int width, int height,
	                                         boolean circular, boolean showBadge, com.squareup.picasso.Callback callback) {
		if(imageView == null) {
			return;
		}

		imageView.clearAll();

		if(TextUtils.isEmpty(avatarUrl)) {
			imageView.loadResourceId(R.drawable.user_picture_placeholder_circular);
		}
		else {
			// set current drawable while loading
			if(imageView.getDrawable() != null) {
				imageView.setImageDrawableIfLoading(imageView.getDrawable());
			}
			else {
				imageView.loadResourceId(R.drawable.user_picture_placeholder_circular);
			}

			// local file url
			if(avatarUrl.startsWith("file://")) {
				imageView.load(avatarUrl, -1, -1).setOverrideSize(width, height);

				if(circular) {
					imageView.setCircular();
				}
			}
			else {
				// append =r0 if circular
				imageView.load(circular ? avatarUrl+"=r0" : avatarUrl, width, height);
			}
		}

		imageView.load(callback);

		if(imageView.getVisibility() != View.VISIBLE) {
			imageView.setVisibility(View.VISIBLE);
		}

		if(showBadge) {
			imageView.setBadgeVisibility(View.VISIBLE);
		}
		else {
			imageView.setBadgeVisibility(View.GONE);
		}
	}

	/**
	 * Loads user avatar.
	 */
	public static void loadAvatar(CustomImageView imageView, JSONObject user, int width, int height,
	                              boolean circular) {
		loadAvatarWithCallback(imageView, user, width, height, circular, null);
	}

	/**
	 * Loads user avatar.
	 */
	public static void loadAvatarWithCallback(CustomImageView imageView, JSONObject user, int width, int height,
	                                          boolean circular, com.squareup.picasso.Callback callback) {
		String avatarUrl = null;

		boolean showBadge = false;

		if(user != null) {
			avatarUrl = user.optString("avatarUrl");

			int level = user.optInt("level", 0);

			showBadge = (level > 0);
		}

		loadImageWithCallback(imageView, avatarUrl, width, height, circular, showBadge, callback);
	}

	/**
	 * Loads user avatar into a view that already has set width and height in layout params.
	 */
	public static void loadAvatarForView(CustomImageView imageView, JSONObject user) {
		String avatarUrl = null;

		boolean showBadge = false;

		if(user != null) {
			avatarUrl = user.optString("avatarUrl");

			int level = user.optInt("level", 0);

			showBadge = (level > 0);
		}

		loadImage(imageView, avatarUrl, imageView.getLayoutParams().width, imageView.getLayoutParams().height, true,
				showBadge);
	}

	/**
	 * Loads current user avatar.
	 */
	public static void loadCurrentUserAvatar(CustomImageView imageView) {
		loadAvatarForView(imageView, SessionManager.getInstance().getUser());
	}

	/**
	 * Ids of all users that are currently online.
	 */
	public static Set<Long> onlineUserIds = new HashSet<Long>();

	/**
	 * Checks if userId is currently online.
	 */
	public static boolean isOnline(Long userId) {
		if(onlineUserIds != null) {
			return onlineUserIds.contains(userId);
		}

		return false;
	}

	/**
	 * Loads the ids of users that are currently online.
	 */
	public static void loadOnlineUserIds() {
		ApiHelper.get("/ajax/graph/status/list-online-user-ids.txt").enqueue(new ContextApiCallback() {
			@Override
			public void onSuccess(ApiResponse response) {
				try {
					onlineUserIds = StringUtils.parseIdSet(response.getText());
				}
				catch(Exception ex) {
					CrashReporter.logException(ex);
				}
			}

			@Override
			public void onError(ApiResponse response) {
				BaseActivity.appInitialized = false;
			}
		});
	}
}
