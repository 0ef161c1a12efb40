/*
 * Holds the state of a media editor screen and the small helper types it uses. One helper writes a
 * live "typed / max" count into a TextView. Another parses a media item from its JSON keys, or
 * wraps a bare Uri. Two controllers show or hide optional parts of a row. A drag shadow paints a
 * rounded copy of an image at twice its size. The fields keep views, JSON state, a draft title and
 * selection indexes for the rest of the class to read and update.
 */
package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.garralix.android.R;
import com.garralix.android.activities.LifecycleHelperHolder;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.JsonUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.http.helper.ApiCallback;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiRequest;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.BitmapUtils;
import com.garralix.android.util.CollectionFolderCache;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceCapabilities;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.KeyboardUtils;
import com.garralix.android.util.Logger;
import com.garralix.android.util.PermissionUtils;
import com.garralix.android.util.StorageUtils;
import com.garralix.android.util.TimingTracker;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.views.ObservableScrollView;
import com.garralix.android.views.adapters.CollectionAdapter;
import com.garralix.android.views.adapters.PagedListAdapter;
import com.garralix.android.views.callbacks.ImageLoadCallback;
import com.garralix.android.views.callbacks.ImageProcessCallback;
import com.garralix.android.views.callbacks.ValueCallback;
import com.garralix.android.views.components.CustomCameraView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.ModalContainerView;
import com.garralix.android.views.holders.CollectionHeaderHolder;
import com.garralix.android.views.popups.ItemPicker;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.karumi.dexter.MultiplePermissionsReport;
import com.lyft.android.scissors.CraftCropView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as a sensor listener, as a receiver of activity callbacks and as the binder that fills
 * ItemPicker rows with JSONObject items.
 */
public class EditorFragment extends BaseFragment implements SensorEventListener, LifecycleHelperHolder.ActivityCallbacks, ItemPicker.ItemBinder<JSONObject> {
	private FrameLayout coverContainer;

	private boolean coverAnimationDone = false;

	private View coverPlaceholder;

	private View coverOverlay2;

	private View contentView;

	private CraftCropView cropView;

	private ContentLoadingProgressBar coverProgress;

	private EditText folderNameInput;

	private Button createFolderButton;

	private Button publishButton;

	private ViewStub publishMessageStub;

	private View createFolderContainer;

	private boolean isPreviewing = false;

	/**
	 * Boxed, so it stays null until assigned, and unboxing it before then throws a
	 * NullPointerException.
	 */
	Long rootItemId;

    private TextView boardHint;

	private CustomCameraView cameraView;

	private GalleryStrip activeCallback;

	/**
	 * Created with the instance, so callers can add to it without a null check.
	 */
	List<GalleryStrip> activeCallbacks = new ArrayList<>();

	boolean hasCropped;

	private boolean isAutoSave = true;

	JSONObject pendingJson = null;

	private View loadingView;

	private TextView titleCounter;

	private TextView descriptionCounter;

	private ObservableScrollView scrollView;

	private int galleryImageSize;

	ItemPicker.Controller pickerController;

	String draftTitle;

	JSONObject craftJson;

	JSONObject coverMediaJson;

	int selectedIndex;

	View rootView;

	CraftLocale localizer;

	/**
	 * Resolved once, when the fragment instance is built, not each time it is used.
	 */
	String viewLabel = StringResources.getString(R.string.view);

	/**
	 * Starts at -1, below every valid list position.
	 */
	int selectedPosition = -1;

	/**
	 * Allocated per instance, so any synchronization on it only orders work within one fragment.
	 */
	Object lock = new Object();

	/** Shows "typed / max" for the text it watches. */
	private class CharacterCountWatcher implements TextWatcher {
		TextView counterView;
		int maxLength;

		/**
		 * One watcher serves one field; the counter is refreshed only after each edit, not when
		 * the watcher is attached.
		 */
		public CharacterCountWatcher(TextView counterView, int maxLength) {
			this.counterView = counterView;
			this.maxLength = maxLength;
		}

		@Override
		public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence sequence, int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable editable) {
			if (editable != null) {
				// Does not cap the text, so the count can pass the limit: 85 characters with a max
				// of 80 shows "85 / 80".
				counterView.setText(editable.length() + " / " + maxLength);
			} else {
				// A null Editable is shown as an empty field.
				counterView.setText("0 / " + maxLength);
			}
		}
	}

	/**
	 * Built either from server JSON through update, or from a local Uri; the Uri form leaves json
	 * and the boxed id null.
	 */
	class MediaEntry {
		Long id;
		JSONObject json;
		String url;
		int position;
		boolean isVideo;
		boolean fromLibrary;
		Uri uri;

		MediaEntry(JSONObject source) {
			update(source);
		}

		/**
		 * Missing keys fall back to defaults, so {"id":7,"p":2} gives id 7, position 2, isVideo
		 * false and fromLibrary false; a missing id becomes 0, not null.
		 */
		public void update(JSONObject source) {
			json = source;
			fromLibrary = source.optBoolean("lib", false);
			id = source.optLong("id");
			url = source.optString("url");
			position = source.optInt("p");
			isVideo = source.optBoolean("isVideo", false);
			// Clearing the Uri makes a reused entry describe only the new JSON, even if it was
			// first built from a local Uri.
			uri = null;
		}

		MediaEntry(Uri uri) {
			this.uri = uri;
		}
	}

	/**
	 * Pairs an inflated view with the JSON it was bound from.
	 */
	private class BoundView {
		View view;
		JSONObject json;
	}

	/**
	 * Inherits the show and hide helpers but keeps its own link to an attachment view and the item
	 * id.
	 */
	class MaterialRow extends VisibilityController {
		View attachmentView;
		Long id;
		boolean isGroup;

		MaterialRow(EditText editText, View attachmentView, Long id, boolean isGroup, View bottomView) {
			// The private parent constructor is still reachable here because both classes are
			// nested in the same outer class.
			super();
			this.editText = editText;
			this.attachmentView = attachmentView;
			this.id = id;
			this.isGroup = isGroup;
		}

		/**
		 * Empty, so a call on a material row leaves its footer as it is, unlike the base
		 * controller.
		 */
		@Override
		public void setAllVisibility(boolean isVisible, boolean isAnimated) {}
	}

	class VisibilityController {
		View containerView;
		EditText editText;
		View controlsView;
		View headerView;
		View footerView;
		View overlayView;

		/**
		 * Private, so only code inside EditorFragment can create or extend this controller.
		 */
		private VisibilityController() {}

		/**
		 * Only the footer is switched by default; controls are switched separately through
		 * setControlsVisibility.
		 */
		public void setAllVisibility(boolean isVisible, boolean isAnimated) {
			setViewVisible(footerView, isVisible, isAnimated);
		}

		public void showControls(boolean isVisible) {
			setControlsVisibility(isVisible, true);
		}

		public void setControlsVisibility(boolean isVisible, boolean isAnimated) {
			setViewVisible(controlsView, isVisible, isAnimated);
		}

		/**
		 * A null view is skipped, so rows that lack a header, footer or overlay can still share
		 * these calls. The change takes effect at once, whatever isAnimated holds.
		 */
		public void setViewVisible(View view, boolean isVisible, boolean isAnimated) {
			if (view != null) {
				if (isVisible) {
					// Cancelling first stops a running fade from changing alpha again after it is
					// reset to fully opaque.
					view.animate().cancel();
					view.setAlpha(1f);
					view.setVisibility(View.VISIBLE);
				} else {
					// GONE also frees the view's layout space. Alpha is left as it was, and the
					// next show resets it.
					view.setVisibility(View.GONE);
				}
			}
		}
	}

	/** Drag shadow twice the size of the dragged image, with rounded corners. */
	private static class RoundedDragShadowBuilder extends View.DragShadowBuilder {
		/**
		 * Set in onProvideShadowMetrics, which the drag framework calls before onDrawShadow, so
		 * the drawable has bounds before it is drawn.
		 */
		private int shadowWidth;
		private int shadowHeight;
		private Drawable shadowDrawable;

		public RoundedDragShadowBuilder(CustomImageView view, int cornerRadius) {
			super(view);
			Drawable drawable = view.getDrawable();
			if (drawable != null && drawable instanceof BitmapDrawable) {
				RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(view.getContext().getResources(),
						((BitmapDrawable) drawable).getBitmap());
				rounded.setCornerRadius(cornerRadius);
				shadowDrawable = rounded;
			} else {
				// A view without a bitmap still gets a visible shadow, a flat colour block in
				// place of the image.
				shadowDrawable = new ColorDrawable(-3355444);
			}
		}

		@Override
		public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
			// Read on each metrics call from the current view size: a 100 by 60 view gives a 200
			// by 120 shadow, held at its centre point of 100, 60.
			shadowWidth = getView().getWidth() * 2;
			shadowHeight = getView().getHeight() * 2;
			shadowDrawable.setBounds(0, 0, shadowWidth, shadowHeight);
			outShadowSize.set(shadowWidth, shadowHeight);
			outShadowTouchPoint.set(shadowWidth / 2, shadowHeight / 2);
		}

		@Override
		public void onDrawShadow(Canvas canvas) {
			// Draws into the bounds set in the metrics step, so the rounded image is scaled up to
			// fill the doubled size.
			shadowDrawable.draw(canvas);
		}
	}

	/**
	 * Carries both the card and image views, so a handler can animate or restyle the tapped tile
	 * as well as read its data.
	 */
	public interface OnMediaClickListener {
		void onMediaClick(CardView cardView, CustomImageView imageView, MediaEntry entry, JSONObject json);
	}

	interface CompletionListener {
		void onComplete();
	}

	private interface Condition {
		boolean isMet();
	}

	public interface CloseListener {
		void onClose();
	}

	public interface TimingTrackerProvider {
		TimingTracker getTimingTracker();
	}

	public interface OnReadyListener {
		void onReady();
	}

	private View footerViewB;

	private com.facebook.b.e imageLoader;
}
