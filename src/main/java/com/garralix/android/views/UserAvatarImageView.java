/*
 * Builds an avatar from an inflated layout with an image, an online badge and a touch-feedback
 * overlay. setUser picks between the placeholder and a URL load, then shows the badge only for
 * another user who is online while a session is logged in. Click listeners are placed on the
 * overlay rather than this view, and onMeasure sizes the badge from the measured size.
 */
package com.garralix.android.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garralix.android.R;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.UserAvatarUtils;
import com.garralix.android.views.components.CustomImageView;
import com.squareup.picasso.Transformation;

import org.json.JSONObject;

public class UserAvatarImageView extends FrameLayout {

	private FrameLayout container;
	private CustomImageView avatarImage;
	private View onlineBadge;
	private View touchFeedback;

	public UserAvatarImageView(@NonNull Context context) {
		super(context);
		initViews();
	}

	public UserAvatarImageView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public UserAvatarImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public UserAvatarImageView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initViews();
	}

	private void initViews() {
		inflate(getContext(), R.layout.view_user_avatar, this);
		container = (FrameLayout) findViewById(R.id.avatar_view_container);
		avatarImage = (CustomImageView) findViewById(R.id.avatar_view_image_view);
		avatarImage.useDefaults();
		onlineBadge = findViewById(R.id.avatar_view_online_badge);
		touchFeedback = findViewById(R.id.avatar_view_touch_feedback);
	}

	public void clearImage() {
		avatarImage.clearImage();
	}

	/**
	 * Reads this view's layout params, which must already be set, for the load size.
	 */
	public UserAvatarImageView setCurrentUserForLayout(boolean emphasized, boolean enforceRaw) {
		final ViewGroup.LayoutParams layoutParams = getLayoutParams();
		return setCurrentUser(layoutParams.width, layoutParams.height, enforceRaw);
	}

	public UserAvatarImageView setCurrentUser(int width, int height, boolean enforceRaw) {
		return setUser(SessionManager.getInstance().getUser(), width, height, enforceRaw);
	}

	public UserAvatarImageView setUser(JSONObject user, int width, int height, boolean enforceRaw) {
		if (user == null) {
			// A null user gets the default placeholder with the badge hidden, and image visibility
			// is left as is.
			showPlaceholder(true);
		} else {
			final String avatarUrl = user.optString("avatarUrl");

			if (TextUtils.isEmpty(avatarUrl)) {
				// A missing or empty avatarUrl gives the placeholder, and the badge check below
				// still runs.
				showPlaceholder(false);
			} else {
				// keep the current image while the new one loads
				if (avatarImage.getDrawable() != null) {
					avatarImage.setImageDrawableIfLoading(avatarImage.getDrawable());
				} else {
					showPlaceholder(false);
				}

				if (avatarUrl.startsWith("file://")) {
					// Local files load with -1 sizes and then pass the requested size to
					// setOverrideSize; enforceRaw here makes the image circular instead of
					// changing the URL.
					avatarImage.load(avatarUrl, -1, -1).setOverrideSize(width, height);
					if (enforceRaw) {
						avatarImage.setCircular();
					}
				} else {
					final String loadUrl;
					if (enforceRaw) {
						// For remote URLs enforceRaw appends =r0 before loading at the requested
						// size.
						loadUrl = avatarUrl + "=r0";
					} else {
						loadUrl = avatarUrl;
					}
					avatarImage.load(loadUrl, width, height);
				}
				avatarImage.loadWithoutCallback();
			}
			if (avatarImage.getVisibility() != View.VISIBLE) {
				avatarImage.setVisibility(VISIBLE);
			}

			final long userId = user.optLong("id", -1L);
			// The badge needs all three: the user online, a logged-in session, and a user id other
			// than the session's own.
			if (UserAvatarUtils.isOnline(userId)
					&& SessionManager.getInstance().isLoggedIn()
					&& SessionManager.getInstance().getUserIdValue() != userId) {
				onlineBadge.setVisibility(VISIBLE);
			} else {
				onlineBadge.setVisibility(GONE);
			}
		}
		return this;
	}

	/**
	 * Displays the standard placeholder, discarding current image (if it was set)
	 */
	public void showDefaultAvatar() {
		showPlaceholder(true);
	}

	private void showPlaceholder(boolean isDefault) {
		clearImage();

		// Only the default path hides the badge; setUser sets the badge itself after the no-URL
		// placeholder.
		if (isDefault) {
			onlineBadge.setVisibility(GONE);
		}

		avatarImage.loadResourceId(R.drawable.user_picture_placeholder_circular);
	}

	public void clearTransformation() {
		setTransformation(null);
	}

	public void setTransformation(Transformation transformation) {
		avatarImage.setTransformation(transformation);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);
		if (onlineBadge != null) {
			// The badge is 40% of the smaller side: a 120 by 100 spec gives round(40.0) = 40
			// pixels.
			int size = Math.round(0.4f * (w <= h ? w : h));
			onlineBadge.getLayoutParams().width = size;
			onlineBadge.getLayoutParams().height = size;
		}
	}

	public void removeTouchFeedback() {
		removeView(touchFeedback);
	}

	@Override
	public void setOnClickListener(OnClickListener onClickListener) {
		// Listeners go to the overlay, which is clickable only while a listener is set.
		touchFeedback.setClickable(onClickListener != null);
		touchFeedback.setOnClickListener(onClickListener);
	}

	@Override
	public void setOnLongClickListener(OnLongClickListener onLongClickListener) {
		// Shares the overlay's clickable flag with the click setter, so whichever runs last
		// decides it.
		touchFeedback.setClickable(onLongClickListener != null);
		touchFeedback.setOnLongClickListener(onLongClickListener);
	}
}
