/*
 * Inflates a one-line comment row with avatar, username and message, and fills it from a comment
 * JSON in setComment. The avatar's click listener opens the profile of the user stored by the last
 * setComment, and it is detached when the comment has no user.
 */
package com.garralix.android.views;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.common.IconFonts;
import com.garralix.android.util.IntentLauncher;

import org.json.JSONObject;

public class SubcommentLineView extends FrameLayout {


	public TextView messageView;
	UserAvatarImageView avatar;
	public TextView usernameView;
	long commentId;
	JSONObject comment;
	JSONObject user;
	long parentId;

	public SubcommentLineView(Context context) {
		super(context);
		initViews();
	}

	private void initViews() {
		inflate(getContext(), R.layout.view_subcomment_line, this);
		avatar = (UserAvatarImageView) findViewById(R.id.profile_picture);
		avatar.setOnClickListener(avatarClickListener);
		messageView = (TextView) findViewById(R.id.comment_text_view);
		messageView.setTypeface(IconFonts.getRegularTypeface(getContext()));
		usernameView = (TextView) findViewById(R.id.comment_username);
		usernameView.setTypeface(IconFonts.getBoldTypeface(getContext()));
	}

	public void setComment(JSONObject comment) {
		this.comment = comment;
		// commentId falls back to 0 for a null comment, and optLong also gives 0 when the key is
		// missing.
		if(this.comment != null) {
			this.commentId = this.comment.optLong("id");
		}else{
			this.commentId = 0;
		}

		// Clears the previous image before the new user's avatar or placeholder is set.
		avatar.clearImage();
		if (comment == null) {
			// An empty object lets the lookups below fall back to id -1, no user and an empty
			// message.
			comment = new JSONObject();
		}
		final long id = comment.optLong("id", -1);
		// A comment without an id shows its text at 30% opacity.
		if (id == -1) {
			messageView.setAlpha(0.3f);
		} else {
			messageView.setAlpha(1.0f);
		}
		user = comment.optJSONObject("user");
		if (user != null) {
			usernameView.setText(user.optString("name"));
			avatar.setOnClickListener(avatarClickListener);
			avatar.setUser(user, avatar.getLayoutParams().width, avatar.getLayoutParams().height, true).clearTransformation();
		} else {
			avatar.showDefaultAvatar();
			// A null listener also makes the avatar's touch overlay non-clickable.
			avatar.setOnClickListener(null);
		}

		setMessage(comment.optString("message", ""));
	}

	private void setMessage(String message) {
		if (TextUtils.isEmpty(message)) {
			messageView.setVisibility(GONE);
		} else {
			messageView.setVisibility(VISIBLE);
		}
		messageView.setText(message);
	}

	View.OnClickListener avatarClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only Activity contexts open the profile.
			if(getContext() instanceof Activity){
				IntentLauncher.openUserProfile(getContext(), user, avatar.getLayoutParams().width, avatar);
			}

		}
	};

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	public long getCommentId() {
		return commentId;
	}

	public void clearAvatar(){
		if(avatar != null){
			avatar.clearImage();
		}
	}

}
