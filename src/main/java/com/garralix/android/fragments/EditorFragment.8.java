/*
 * Holds the editor fragment's state and the small inner types it uses: fields for layout sizes,
 * scroll offset, drag state, selection, a view-to-strip lookup and a three-thread worker pool. Two
 * text watchers react to edits, one writing a live length count and one reporting when a field
 * becomes empty or non-empty. A visibility controller, and the material row built on it, show or
 * hide a section's helper views. A media record is filled from a JSON object or a Uri. A drag
 * shadow builder draws a rounded copy of an image at twice the view's size.
 */
package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.garralix.android.R;
import com.garralix.android.activities.GifListActivity;
import com.garralix.android.activities.ActivityCallbacks;
import com.garralix.android.common.AppConfig;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.DimensionUtil;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.Localizer;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.KeyboardUtils;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.UiHelper;
import com.garralix.android.views.CustomDragLinearLayout;
import com.garralix.android.views.ObservableScrollView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.IconTextView;
import com.garralix.android.views.popups.AttachmentSearchPopup;
import com.garralix.android.views.popups.ItemPicker;
import com.garralix.android.views.videotrimmer.K4LVideoTrimmer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides a scrolling UI experience for a user to build a craft item 1-step at
 * a time.
 */
public class EditorFragment extends BaseFragment implements SensorEventListener, ActivityCallbacks, ItemPicker.ItemBinder<JSONObject> {
	boolean captureRequested;

	int bottomMargin;

	private LayoutInflater craftInflater;

	private TextView captionText;

	private TextView emptyStateLabel;

	private View footerView;

	private TextView deleteText;

	private TextView hintLabel;

	private ObservableScrollView scrollView;

	private CustomDragLinearLayout directionsContainer;

	private int scrollOffset;

	private int cardWidth;

	private int cardHeight;

	private int dragHighlightColor;

	private IconTextView addButton;

	private View dragPlaceholder;

	boolean isDirty;

	int selectedPosition;

	Localizer localizer;

	K4LVideoTrimmer videoTrimmer;

	int maxHeadlineLength = 30;

	BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	List<GalleryStrip> activeCallbacks = new ArrayList<>();

	public boolean isActive = false;

	boolean dragging = false;

	/**
	 * Keyed by the view instance, so a view found in a drag or click can be mapped back to the
	 * strip it belongs to.
	 */
	Map<View, GalleryStrip> directionByView = new HashMap<>();

	/**
	 * Starts at -1, which is below any valid list index.
	 */
	int activeIndex = -1;

	/**
	 * A fixed pool lets at most three submitted tasks run at once, and later tasks wait in its
	 * queue; the pool is created with each fragment instance.
	 */
	ExecutorService executor = Executors.newFixedThreadPool(3);

	/**
	 * Shows the current length of a text field against its maximum.
	 */
	private class CharCountWatcher implements TextWatcher {
		TextView counterView;
		int maxLength;

		public CharCountWatcher(TextView counterView, int maxLength) {
			this.counterView = counterView;
			this.maxLength = maxLength;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		/**
		 * Only displays the count and does not limit input; for example, 12 characters with a
		 * maximum of 30 shows "12 / 30", and a null Editable shows "0 / 30".
		 */
		@Override
		public void afterTextChanged(Editable s) {
			if (s != null) {
				counterView.setText(s.length() + " / " + maxLength);
			} else {
				counterView.setText("0 / " + maxLength);
			}
		}
	}

	class MediaItem {
		Long id;
		JSONObject json;
		String url;
		int position;
		boolean isVideo;
		boolean isLibrary;
		Uri uri;

		MediaItem(JSONObject json) {
			loadFromJson(json);
		}

		/**
		 * Missing keys fall back to 0, false or an empty string, and uri is cleared so a record
		 * reloaded from JSON drops any Uri it held.
		 */
		public void loadFromJson(JSONObject json2) {
			json = json2;
			isLibrary = json.optBoolean("lib", false);
			id = json.optLong("id");
			url = json.optString("url");
			position = json.optInt("p");
			isVideo = json.optBoolean("isVideo", false);
			uri = null;
		}

		/**
		 * Leaves json, url and id unset, so code reading a Uri-built record must not expect
		 * JSON-backed fields.
		 */
		MediaItem(Uri _uri) {
			uri = _uri;
		}
	}

	private class ItemHolder {
		View view;
		JSONObject json;
	}

	class MaterialRow extends VisibilityController {
		View attachmentView;
		Long id;
		boolean isGroup;

		MaterialRow(EditText editText, View attachmentView, Long id, boolean isGroup, View view) {
			// The edit text goes into the field inherited from VisibilityController rather than a
			// field of this class.
			descriptionEditText = editText;
			this.attachmentView = attachmentView;
			this.id = id;
			this.isGroup = isGroup;
		}

		/**
		 * The empty override means a material row's reorder touch area is not shown or hidden on
		 * focus changes, unlike the base behaviour.
		 */
		@Override
		public void onFocusChanged(boolean hasFocus, boolean animate) {
		}
	}

	/**
	 * Controls the visibility of the helper views of a section.
	 */
	class VisibilityController {
		View dividerTop;
		EditText descriptionEditText;
		View clearButton;
		View reorderButton;
		View reorderTouchArea;
		View topContainer;

		/**
		 * Private, but still reachable from MaterialRow because both are nested in the same outer
		 * class.
		 */
		private VisibilityController() {
		}

		public void onFocusChanged(boolean hasFocus, boolean animate) {
			// The reorder touch area is visible only while the section has focus.
			setViewVisible(reorderTouchArea, hasFocus, animate);
		}

		public void showClearButton(boolean visible) {
			setClearButtonVisible(visible, true);
		}

		public void setClearButtonVisible(boolean visible, boolean animate) {
			setViewVisible(clearButton, visible, animate);
		}

		/**
		 * Null views are ignored, so sections that lack one of the helper views can still call
		 * this.
		 */
		public void setViewVisible(View v, boolean visible, boolean animate) {
			if (v == null) {
				return;
			}

			if (visible) {
				// Cancelling any running animation and forcing alpha to 1 makes a half-faded view
				// appear fully opaque.
				v.animate().cancel();
				v.setAlpha(1);
				v.setVisibility(View.VISIBLE);
			} else {
				// GONE rather than INVISIBLE, so the hidden view takes no layout space.
				v.setVisibility(View.GONE);
			}
		}
	}

	abstract class EmptyStateWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Reports only the transitions at lengths 0 and 1; for example, typing "a" into an
			// empty field reports false once, and typing "b" after it reports nothing. A change
			// that jumps straight from 0 to 2 or more characters, such as a paste, reports nothing
			// either.
			if (s != null) {
				String text = s.toString();
				if (text.length() == 0) onEmptyStateChanged(true);
				else if (text.length() == 1) onEmptyStateChanged(false);
			}
		}

		public abstract void onEmptyStateChanged(boolean isEmpty);
	}

	private interface Action {
		void invoke();
	}

	private static class ImageDragShadowBuilder extends View.DragShadowBuilder {
		private int width;
		private int height;
		private Drawable shadowDrawable;

		public ImageDragShadowBuilder(CustomImageView v, int radius) {
			super(v);

			Drawable drawable = v.getDrawable();
			// Only bitmap drawables can be rounded; a null or other drawable gets a flat grey
			// ColorDrawable instead.
			if (drawable != null && drawable instanceof BitmapDrawable) {
				RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(
						v.getContext().getResources(), ((BitmapDrawable) drawable).getBitmap());
				roundedDrawable.setCornerRadius(radius);
				shadowDrawable = roundedDrawable;
			} else {
				shadowDrawable = new ColorDrawable(0xffcccccc);
			}
		}

		@Override
		public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
			// The shadow is twice the view's size and centred on the touch point; for example, a
			// 100x80 view gives a 200x160 shadow held at 100,80.
			width = getView().getWidth() * 2;
			height = getView().getHeight() * 2;
			shadowDrawable.setBounds(0, 0, width, height);
			shadowSize.set(width, height);
			shadowTouchPoint.set(width / 2, height / 2);
		}

		@Override
		public void onDrawShadow(Canvas canvas) {
			// Draws within the bounds set in onProvideShadowMetrics, which the framework calls
			// before this method.
			shadowDrawable.draw(canvas);
		}
	}

	public interface MediaClickListener {
		void onMediaClick(CardView cardView, CustomImageView platformPhotoView, MediaItem d, JSONObject itemData);
	}

	public interface DismissListener {
		void onRefresh();
	}
}
