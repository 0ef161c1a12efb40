/*
 * Shows AlertDialog prompts for plain messages, retry, confirmation, error-with-help, picture
 * source, video options, choice lists and theme selection. Almost every method first asks
 * isActivityAlive(), so nothing is shown for a null context or a finishing Activity. The
 * convenience overloads resolve string resources and then delegate to the fuller variants. Button
 * and item taps are routed to the caller's listeners. showThemeDialog() differs from the rest: it
 * builds its rows by hand and returns the dialog without showing it.
 */
package com.garralix.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.activities.ForumThreadCommentsListActivity;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.http.helper.ApiFailure;
import com.garralix.android.views.components.CustomImageView;

import java.util.List;

import org.json.JSONObject;

public class DialogHelper {

	public static void showMessage(final Context c, final String message) {
		if (!isActivityAlive(c)) {
			return;
		}
		new AlertDialog.Builder(c).setMessage(message).setNeutralButton(R.string.close, null).show();
	}

	public static void showMessageWithHelp(final Context c, final String message,
										   DialogInterface.OnClickListener listener) {
		if (!isActivityAlive(c)) {
			return;
		}
		new AlertDialog.Builder(c).setMessage(message)
				.setPositiveButton(R.string.dismiss, null)
				.setNegativeButton(R.string.help, listener)
				.show();
	}

	public static void showResourceRetryDialog(final Context c, @StringRes int msgRes,
			OnClickListener onRetry) {
		String message = StringResources.getString(msgRes);
		showRetryDialog(c, message, onRetry);
	}

	public static void showRetryDialog(final Context c, final String message,
	                                   OnClickListener onRetry) {
		if (!isActivityAlive(c)) {
			return;
		}
		// Without a caller listener, Retry only dismisses the dialog.
		if (onRetry == null) {
			onRetry = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};
		}
		new AlertDialog.Builder(c).setMessage(message)
				.setPositiveButton(R.string.retry, onRetry)
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	public static void showErrorWithForumAction(final Context c, final CharSequence message,
			OnClickListener listener) {
		if (!isActivityAlive(c)) {
			return;
		}
		if (listener == null) {
			listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};
		}

		// OK runs the caller's listener, and Help opens the forum thread screen seeded with the
		// message text. Help does nothing if the context is not an Activity.
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(c).setMessage(message)
				.setNegativeButton(android.R.string.ok, listener)
				.setPositiveButton(R.string.help, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (c instanceof Activity) {
							ForumThreadCommentsListActivity.startDefault((Activity) c, message.toString());
						}
					}
				});
		alertBuilder.show();
	}

	public static void showCharSequenceMessage(final Context c, final CharSequence message) {
		showErrorWithForumAction(c, message, null);
	}

	public static void showResourceMessage(final Context c, @StringRes int msgRes) {
		// The resource is resolved here, before the alive check runs in the delegate.
		showCharSequenceMessage(c, c.getString(msgRes));
	}

	public static void showResponseError(final Context c, final ApiFailure failure) {
		// A null failure shows nothing.
		if (failure != null) {
			showErrorWithForumAction(c, failure.message, null);
		}
	}

	public static void showConfirmResource(final Context c, @StringRes int message,
										   OnClickListener onConfirm) {
		if (!isActivityAlive(c)) {
			return;
		}
		new AlertDialog.Builder(c).setMessage(message)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm, onConfirm)
				.show();
	}

	public static void showConfirm(Context c, String message, OnClickListener onConfirm) {
		if (!isActivityAlive(c)) {
			return;
		}
		new AlertDialog.Builder(c).setMessage(message)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.confirm, onConfirm)
				.show();
	}

	public static void showPicturePickerDefault(Context c,
	                                            OnClickListener onCamera, OnClickListener onGallery) {
		showPicturePicker(c, false, onCamera, onGallery, null);
	}

	public static void showPicturePicker(Context c, boolean includeDelete,
										 OnClickListener onCamera, OnClickListener onGallery, OnClickListener onDelete) {
		// Delegates with the localized "select picture from" title.
		String message = StringResources.getString(R.string.select_picture_from);
		showPictureSourceDialog(c, message, includeDelete, onCamera, onGallery, onDelete);
	}

	public static void showPictureSourceDialog(Context c, String message, boolean includeDelete,
											   final OnClickListener cameraListener,
											   final OnClickListener galleryListener,
											   final OnClickListener deleteListener) {
		if (!isActivityAlive(c)) {
			return;
		}
		final String cameraLabel = StringResources.getString(R.string.camera);
		final String galleryLabel = StringResources.getString(R.string.gallery);
		final String deleteLabel = StringResources.getString(R.string.delete);

		final String[] items;
		if (includeDelete) {
			items = new String[]{cameraLabel, galleryLabel, deleteLabel};
		} else {
			items = new String[]{cameraLabel, galleryLabel};
		}
		new AlertDialog.Builder(c)
				.setTitle(message)
				.setNeutralButton(R.string.cancel, null)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Dispatch matches on the label text rather than the index. If two labels
						// resolve to the same string, the first branch wins. Each listener still
						// receives the tapped index.
						String label = items[which];
						if (cameraLabel.equals(label)) {
							if (cameraListener != null) {
								cameraListener.onClick(dialog, which);
							}
						} else if (galleryLabel.equals(label)) {
							if (galleryListener != null) {
								galleryListener.onClick(dialog, which);
							}
						} else if (deleteLabel.equals(label)) {
							if (deleteListener != null) {
								deleteListener.onClick(dialog, which);
							}
						}
					}
				})
				.show();
	}

	public static void showItemsDialog(Context c, String title, OnClickListener listener,
	                                   String... items) {
		if (!isActivityAlive(c)) {
			return;
		}
		new AlertDialog.Builder(c).setTitle(title)
				.setNeutralButton(R.string.cancel, null)
				.setItems(items, listener)
				.show();
	}

	public static void showSingleChoiceDialog(Context c, String title, int selected,
	                                          OnClickListener listener, String... items) {
		if (!isActivityAlive(c)) {
			return;
		}
		new AlertDialog.Builder(c).setTitle(title)
				.setNeutralButton(R.string.cancel, null)
				.setItems(items, listener)
				.setSingleChoiceItems(items, selected, listener)
				.show();
	}

	/**
	 * Any non-null context that is not an Activity counts as alive.
	 */
	private static boolean isActivityAlive(final Context c) {
		if (c instanceof Activity) {
			final Activity activity = ((Activity) c);
			return !activity.isFinishing();
		} else if (c != null) {
			return true;
		}
		return false;
	}

	public static void showVideoOptions(final Context c,
	                                    final VideoOptionsListener listener) {
		final String smallVideoLabel = StringResources.getString(R.string.download_small_video);
		final String fullVideoLabel = StringResources.getString(R.string.download_full_video);
		final String shareLabel = StringResources.getString(R.string.share);
		showItemsDialog(c, "", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Items are passed below as share, full, small, so index 0 (or any unexpected
				// index) shares, 1 downloads the full video and 2 downloads the small one.
				switch (which) {
					case 1:
						if (listener != null) {
							listener.onFullVideoDownload();
						}
						break;
					case 2:
						if (listener != null) {
							listener.onSmallVideoDownload();
						}
						break;
					default:
						if (listener != null) {
							listener.onShare();
						}
						break;
				}
			}
		}, shareLabel, fullVideoLabel, smallVideoLabel);
	}

	public static android.support.v7.app.AlertDialog showThemeDialog(final Context c,
			final List<JSONObject> themeList, final OnThemeSelectedListener listener) {
		if (!isActivityAlive(c)) {
			return null;
		}

		View contentView = LayoutInflater.from(c)
				.inflate(R.layout.view_custom_theme_list, null);
		// Created but not shown: the caller must call show(). Cancel and back both dismiss it.
		final android.support.v7.app.AlertDialog d = new android.support.v7.app.AlertDialog.Builder(c).setView(
				contentView).setNeutralButton(R.string.cancel, (dialog, which) -> dialog.dismiss()).setOnCancelListener(
				dialog -> dialog.dismiss()).create();

		final LinearLayout listContainer = (LinearLayout) contentView.findViewById(R.id.list_container);
		// Rows use 90% of the screen width minus 8dp, and height follows the fixed ratio: a 1000px
		// width gives ceil(1000/3.7058823) = 270px.
		int width = (int) (DisplayUtils.getScreenWidth(c) * 0.9f);
		width -= DisplayUtils.dpToPx(c, 8);
		float ratio = 3.7058823f;
		int height = (int) Math.ceil(width / ratio);
		int margin = DisplayUtils.dpToPx(c, 4);
		int index = 0;
		for (final JSONObject theme : themeList) {
			// Themes without an id get no row but still advance index, so if the first theme is
			// skipped the first visible row also gets the top margin.
			if (theme.optString("id", null) == null) {
				index++;
				continue;
			}
			View row = LayoutInflater.from(c).inflate(R.layout.view_custom_theme_list_row,
					listContainer, false);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
			if (index > 0) {
				params.topMargin = margin;
			}
			listContainer.addView(row, params);

			String url = theme.optString("themeCoverImageUrl", null);
			// A row with no cover image URL shows the theme label as text instead.
			if (TextUtils.isEmpty(url)) {
				((TextView) row.findViewById(R.id.text_view)).setText(theme.optString("label"));
			} else {
				CustomImageView imageView = (CustomImageView) row.findViewById(R.id.image_view);
				if (imageView != null) {
					imageView.load(url, width, height).loadWithoutCallback();
				}
			}

			// The listener is told before the dialog closes, and a null listener just closes it.
			row.findViewById(R.id.touch_feedback_view).setOnClickListener(v -> {
				if (listener != null) {
					listener.onThemeSelected(theme);
				}
				d.dismiss();
			});
			index++;
		}
		// Null only when the context is not alive.
		return d;
	}

	public interface VideoOptionsListener {
		void onFullVideoDownload();
		void onSmallVideoDownload();
		void onShare();
	}

	public interface OnThemeSelectedListener {
		void onThemeSelected(JSONObject theme);
	}
}
