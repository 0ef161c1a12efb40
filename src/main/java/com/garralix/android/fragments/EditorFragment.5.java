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

public class EditorFragment extends BaseFragment implements SensorEventListener, LifecycleHelperHolder.ActivityCallbacks, ItemPicker.ItemBinder<JSONObject> {

	private FrameLayout coverContainer;
	private boolean coverAnimationDone = false;
	private View coverContainer2;
	private View coverPlaceholder;
	private View coverOverlay2;
	private View contentView;
	private CraftCropView cropView;
	private ContentLoadingProgressBar coverProgress;
	private Button cropDoneButton;
	private int coverHeight;
	private RecyclerView gridRecycler;
	private View createFolderPanel;
	private View createFolderOverlay;
	private EditText folderNameInput;
	private Button createFolderButton;
	private Button publishButton;
	private ViewStub publishMessageStub;
	private View createFolderContainer;
	private boolean isPreviewing = false;
	private boolean createFolderVisible = false;
	Long rootItemId;
	private String boardHint;
	/**
	 * Offline ids of folders created locally that still await a server reply. Create and error
	 * responses remove them.
	 */
	private Set<Long> pendingCollectionIds = new HashSet<Long>();
	boolean dragging = false;
	private CustomCameraView cameraView;
	private GalleryStrip activeCallback;
	List<GalleryStrip> activeCallbacks = new ArrayList<>();

	boolean hasCropped;
	boolean contentChanged;

	private boolean isAutoSave = true;
	JSONObject pendingJson = null;

	private TextView emptyStateLabel;
	private View loadingView;
	private TextView titleCounter;
	private TextView descriptionCounter;
	private TextView headerTitle;
	private TextView stepsLabel;
	private TextView materialsLabel;
	private ObservableScrollView scrollView;
	private int galleryImageSize;
	ItemPicker.Controller pickerController;
	String draftTitle;
	JSONObject craftJson;
	JSONObject coverMediaJson;
	boolean initialized;
	int selectedIndex;
	View rootView;
	CraftLocale localizer;
	int pageSize = 30;
	String viewLabel = StringResources.getString(R.string.view);
	int selectedPosition = -1;
	ExecutorService executor = Executors.newFixedThreadPool(3);
	boolean captureRequested = false;

	Object lock = new Object();

	/** Shows "typed / max" for the text it watches. */
	private class CharacterCountWatcher implements TextWatcher {
		TextView counterView;
		int maxLength;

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
			// A null editable is shown as zero characters typed.
			if (editable != null) {
				counterView.setText(editable.length() + " / " + maxLength);
			} else {
				counterView.setText("0 / " + maxLength);
			}
		}
	}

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

		public void update(JSONObject source) {
			json = source;
			fromLibrary = source.optBoolean("lib", false);
			id = source.optLong("id");
			url = source.optString("url");
			position = source.optInt("p");
			isVideo = source.optBoolean("isVideo", false);
			uri = null;
		}

		MediaEntry(Uri uri) {
			this.uri = uri;
		}
	}

	private class BoundView {
		View view;
		JSONObject json;
	}

	class MaterialRow extends VisibilityController {
		View attachmentView;
		Long id;
		boolean isGroup;

		MaterialRow(EditText editText, View attachmentView, Long id, boolean isGroup, View bottomView) {
			super();
			this.editText = editText;
			this.attachmentView = attachmentView;
			this.id = id;
			this.isGroup = isGroup;
		}

		/**
		 * Material rows ignore whole-row visibility changes.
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

		private VisibilityController() {}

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
		 * Hiding is immediate whatever isAnimated says. Showing cancels any running animation and
		 * resets alpha, so a view caught mid-fade does not stay transparent.
		 */
		public void setViewVisible(View view, boolean isVisible, boolean isAnimated) {
			if (view != null) {
				if (isVisible) {
					view.animate().cancel();
					view.setAlpha(1f);
					view.setVisibility(View.VISIBLE);
				} else {
					view.setVisibility(View.GONE);
				}
			}
		}
	}

	/** Drag shadow twice the size of the dragged image, with rounded corners. */
	private static class RoundedDragShadowBuilder extends View.DragShadowBuilder {
		private int shadowWidth;
		private int shadowHeight;
		private Drawable shadowDrawable;

		public RoundedDragShadowBuilder(CustomImageView view, int cornerRadius) {
			super(view);
			Drawable drawable = view.getDrawable();
			// Only a BitmapDrawable can be turned into a rounded drawable. Any other drawable, or
			// none, falls back to a flat colour of the same doubled size.
			if (drawable != null && drawable instanceof BitmapDrawable) {
				RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(view.getContext().getResources(),
						((BitmapDrawable) drawable).getBitmap());
				rounded.setCornerRadius(cornerRadius);
				shadowDrawable = rounded;
			} else {
				shadowDrawable = new ColorDrawable(-3355444);
			}
		}

		@Override
		public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
			shadowWidth = getView().getWidth() * 2;
			shadowHeight = getView().getHeight() * 2;
			shadowDrawable.setBounds(0, 0, shadowWidth, shadowHeight);
			outShadowSize.set(shadowWidth, shadowHeight);
			outShadowTouchPoint.set(shadowWidth / 2, shadowHeight / 2);
		}

		@Override
		public void onDrawShadow(Canvas canvas) {
			shadowDrawable.draw(canvas);
		}
	}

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

	/**
	 * Returns null when no strip exists.
	 */
	private GalleryStrip peekLastEntry() {
		return activeCallbacks.size() > 0 ? activeCallbacks.get(activeCallbacks.size() - 1) : null;
	}

	private void loadModalItems(ArrayList<ModalContainerView.MediaItem> attachments) {

		// Each attachment gets its own editor strip. peekLastEntry must return the strip that
		// addEditor just created, so that call has to append to activeCallbacks.
		for (final ModalContainerView.MediaItem item : attachments) {
			addEditor(null, null, null, null, true, false, false, null, false, true);
			final GalleryStrip strip = peekLastEntry();

			if (item.file == null) {
				if (item.loadCallback != null) {
					// The media is attached when loading finishes. Capturing the strip here keeps
					// it in this attachment's strip even if more editors were added since. A load
					// that fails adds nothing.
					item.loadCallback.load(new ImageLoadCallback() {
						@Override
						public void onImageLoaded(File file, Uri uri, Bitmap bitmap, boolean isVideo, Exception error, long videoDuration) {
							if (error == null) {
								item.uri = uri;
								item.file = file;
								item.bitmap = bitmap;
								addMediaSized(strip, item.uri, item.file, item.getPreviewBitmap(), item.widthPx, item.heightPx, isVideo, item.hasBitmap);
							}
						}
					});
				} else if (item.loadCallbackAlt != null) {
					item.loadCallbackAlt.process(new ImageProcessCallback() {
						@Override
						public void onImageProcessed(File imageFile, Uri imageUri, Bitmap imageBitmap, int width, int height, int fileSize, boolean requiresProgress) {
							// This branch only records the processed file and uri, and only when
							// no progress is needed. It adds no media to the strip.
							if (!requiresProgress) {
								item.uri = imageUri;
								item.file = imageFile;
							}
						}
					});
				}
			} else if (item.file != null || item.uri != null) {
				addMediaSized(strip, item.uri, item.file, item.getPreviewBitmap(), item.widthPx, item.heightPx, item.isLoaded, item.hasBitmap);
			}
		}
		// Runs once every attachment is queued, without waiting for any asynchronous load to
		// finish.
		resetCapture();
	}

	private void handleCroppedImage(File file, boolean isCrop, String uri, float width, boolean trim, Drawable drawable) {
		Uri file2 = Uri.fromFile(file);
		Bitmap palette = null;
		if (uri != null) {
			try {
				// The palette bitmap is optional. A decode failure is logged and the preview gets
				// null.
				palette = BitmapFactory.decodeFile(StorageUtils.getRealPathFromUri(getContext(), Uri.parse(uri)));
			} catch (Exception e) {
				CrashReporter.logException(e);
			}
		}
		// A crop that is not yet trimmed goes to the video trimmer. Otherwise the custom camera
		// shows a preview, or the media is added straight to the active strip on devices without
		// one.
		if (isCrop && !trim) {
			showVideoTrimmer(file2, uri);
		} else if (DeviceCapabilities.supportsCustomCamera()) {
			if (activeCallback != null) {
				cameraView.showMediaPreview(file2, file, isCrop, palette, false, drawable);
			} else {
				requestCoverPermissions(false);
				cameraView.showMediaPreview(file2, file, isCrop, palette, false, drawable);
			}
		} else {
			Uri frame = Uri.fromFile(file);
			addMediaFromBitmap(activeCallback, frame, file, palette, isCrop);
		}
	}

	public void startCoverCapture() {
		isAutoScroll = true;
		requestCoverPermissions(true);
	}

	public void requestCoverPermissions(final boolean showCover) {
		PermissionUtils.requestCameraPermission(getActivity(), new ValueCallback<MultiplePermissionsReport>() {
			@Override
			public void onResult(MultiplePermissionsReport value) {
				// Capture opens only when every requested permission is granted. Otherwise nothing
				// happens.
				if (value.areAllPermissionsGranted()) {
					openCoverEditor(showCover);
				}
			}
		});
	}

	public void openCoverEditor(boolean focusCover) {
		// Devices without the custom camera skip capture and finish editing.
		if (DeviceCapabilities.supportsCustomCamera()) {
			if (cameraView != null) {
				KeyboardUtils.hideKeyboard(coverPhotoPreviewContainer);
				isAutoScroll = false;
				coverContainer.setTag("editorCoverContainer");
				anchorView = coverContainer;
				cameraView.setCustomCameraViewListener(mediaCallback);
				cameraView.setVideoCaptureListener(null);
				requestCapture(coverContainer, true, true, StringResources.getString(R.string.cover_photo));
			}
		} else {
			finishEditing();
		}
	}


	private void applyStrings(CraftLocale localizer) {

	}

	private void showPublishMessage() {
		// The stub inflates only once; a ViewStub cannot be inflated a second time. Later calls
		// reuse footerViewA and only replay the show animation.
		if (footerViewA == null) {
			final String[] gifUris = new String[3];
			gifUris[0] = "asset:///gifs/" + "gif-001.mp4";
			gifUris[1] = "asset:///gifs/" + "gif-002.mp4";
			gifUris[2] = "asset:///gifs/" + "gif-003.mp4";
			int asset = new Random().nextInt(3);
			// These ratios pair by index with gifUris and the nextInt(3) bound. Adding or removing
			// a clip means changing all three together.
			float aspectRatio = (asset == 0) ? 1.0551181f : (asset == 1) ? 1.3318584f : (asset == 2) ? 1.8152174f : 1.3333334f;
			footerViewA = publishMessageStub.inflate();
			footerViewA.setAlpha(0f);
			footerViewB = footerViewA.findViewById(R.id.publish_message_inner_container);
			footerViewB.setScaleX(0f);
			footerViewB.setScaleY(0f);
			deleteText = (TextView)footerViewB.findViewById(R.id.publish_message_container_text_view_awesome);
			clearButton = (TextView)footerViewB.findViewById(R.id.publish_message_container_text_view);
			deleteText.setText(StringResources.getLocalizedString(localizer, R.string.success_publish));
			clearButton.setText(StringResources.getLocalizedString(localizer, R.string.success_publish_desc));
			footerImage = (CustomImageView)footerViewB.findViewById(R.id.publish_message_container_image_view);
			footerImage.setVideoLoop(true);
			footerViewA.setOnClickListener((v) -> { hidePublishMessage(); });
			View videoView = footerImage.getCustomImageViewDelegate().getVideoView(footerImage);
			if (videoView instanceof AspectRatioFrameLayout) {
				AspectRatioFrameLayout videoView2 = ((AspectRatioFrameLayout)videoView);
				videoView2.setAspectRatio(aspectRatio);
				videoView2.setResizeMode(2);
				if (videoView2.getChildCount() > 0) {
					View childView = videoView2.getChildAt(0);
					if (childView != null && childView instanceof SurfaceView) {
						((SurfaceView)childView).setZOrderOnTop(false);
						((SurfaceView)childView).setZOrderMediaOverlay(false);
					}
				}
			}
			footerImage.setShowToggleSoundButton(false);
			footerImage.loadVideo(gifUris[asset]);
		}

		// busy2 stops a second show from stacking fades and beginBusy calls. Each show is balanced
		// by the endBusy in hidePublishMessage.
		if (!busy2) {
			pausePreviewIfNeeded();
			busy2 = true;
			beginBusy();
			ViewAnimations.fadeIn(footerViewA, new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator ani) {
					imageLoader.b(1d);
				}
			});
			footerImage.startPlayback();
			// Hide the message automatically after a while.
			final Handler handler = new Handler();
			// Auto-hides after 8000 ms. If the user already tapped it away, busy2 is false and
			// this call does nothing.
			handler.postDelayed(() -> {
                hidePublishMessage();
            }, 8000);
		}
	}

	private View footerViewA;
	private View footerViewB;
	private TextView deleteText;
	private TextView clearButton;
	private CustomImageView footerImage;
	private com.facebook.b.e imageLoader;
	private boolean busy2;

	private void hidePublishMessage() {
		// busy2 is cleared before the fade starts, so a repeated hide cannot run endBusy twice.
		if (busy2 && footerViewA != null) {
			busy2 = false;
			ViewAnimations.fadeOut(footerViewA, 200, new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					endBusy();
					imageLoader.a(0.0).k();
					footerImage.stopPlayback();
					startPreviewIfVisible();
				}
			});
		}
	}


	private void showCoverImage(final Object source, final File file) {
		// The cover views are inflated lazily on first use.
		if (coverContainer2 == null) {
			inflateCoverView();
		}
		if (source != null) {
			// The crop view stays blank and the done button disabled until a bitmap is applied.
			// applyCoverBitmap re-enables the button once its fade-in ends.
			cropDoneButton.setEnabled(false);
			cropView.setImageResource(0);
			cropView.setAlpha(0f);
			coverProgress.setVisibility(View.VISIBLE);
			// The first time, the container fades in before the source is set. The end and cancel
			// paths both mark the animation done and set the source, so the image loads even if
			// the fade is interrupted. Cancel also forces full alpha.
			if (!coverAnimationDone) {
				coverOverlay2.setVisibility(View.VISIBLE);
				coverPlaceholder.setVisibility(View.GONE);
				coverContainer2.setVisibility(View.VISIBLE);
				coverContainer2.animate().setInterpolator(new DecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						coverAnimationDone = true;
						setCoverSource(source, file);
					}
					@Override
					public void onAnimationCancel(Animator animation) {
						coverAnimationDone = true;
						coverContainer2.setAlpha(1f);
						setCoverSource(source, file);
					}
				}).setDuration(300).alpha(1f);
			} else {
				coverOverlay2.setAlpha(0f);
				ViewAnimations.crossFade(coverOverlay2, coverPlaceholder);
				setCoverSource(source, file);
			}
		} else {
			// A null source cannot be shown, so the user gets an error and editing is aborted.
			DialogHelper.showResourceMessage(getActivity(), R.string.gallery_image_select_error);
			abortWithError();
		}
	}


	public void setCoverSource(final Object source, final File file) {
		if (source != null) {
			beginBusy();
			// A File is decoded on a background thread, while a Bitmap is applied directly. Any
			// other source type is ignored.
			if (source instanceof File) {
				final File imageFile = (File)source;
				(new AsyncTask<File, Void, Bitmap>() {
					@Override
					protected Bitmap doInBackground(File[] values) {
						return decodeBitmap(values);
					}

					@Override
					protected void onPostExecute(Bitmap result) {
						applyBitmap(result);
					}

					protected void applyBitmap(Bitmap bitmap) {
						applyCoverBitmap(bitmap, file);
					}

					// Decodes the source file (imageFile). The separate file argument is only
					// handed to the crop view as the full-size file.
					protected Bitmap decodeBitmap(File... input) {
						Bitmap photoBmp = null;
						try {
							int size = galleryImageSize;
							// Decode at a 4:3 aspect ratio.
							int heightCap = Math.round(size / 1.3333334f);
							photoBmp = BitmapUtils.loadScaledFileWithConfig(EditorFragment.this.getActivity(), imageFile, size, heightCap, Bitmap.Config.RGB_565);
						} catch (Throwable e) {
							CrashReporter.logException(e);
						}
						return photoBmp;
					}
				}).execute(imageFile);
			} else if (source instanceof Bitmap) {
				applyCoverBitmap((Bitmap)source, file);
			}
		}
	}

	private void applyCoverBitmap(final Bitmap photoBmp, final File file) {
		try {
			if (photoBmp != null) {
				cropView.setImageBitmap(photoBmp);
				cropView.setFullSizeFile(file);
				cropView.c();
				// The progress bar is hidden and cropping confirmed only after the image has fully
				// faded in.
				cropView.animate().setStartDelay(200).setDuration(600).alpha(1f).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						coverProgress.setVisibility(View.GONE);
						cropDoneButton.setEnabled(true);
					}
				});
			} else {
				DialogHelper.showResourceMessage(getActivity(), R.string.gallery_image_select_error);
				abortWithError();
			}
		} catch (Exception e) {
			DialogHelper.showResourceMessage(getActivity(), R.string.gallery_image_select_error);
			abortWithError();
		}
	}


	CollectionAdapter collectionAdapter;

	final void onSaveComplete() {}

	private CollectionAdapter getCollectionAdapter() {
		if (collectionAdapter == null) {
			collectionAdapter = new CollectionAdapter(gridRecycler, craftJson, pendingCollectionIds, localizer);
			collectionAdapter.setOnCreateCollectionListener(new CollectionHeaderHolder.CreateCollectionListener() {
				@Override
				public void onCreateCollection() {
					// While not auto-saving, folder creation is refused with the offline message.
					if (!isAutoSave) {
						DialogHelper.showResourceMessage(getContext(), R.string.working_offline_title);
					} else {
						showCreateFolderInput(true);
					}
				}
			});
			collectionAdapter.setOnItemClickListener(new PagedListAdapter.OnItemClickListener() {
				@Override
				public void onItemClick(JSONObject jsonObject, int position, RecyclerView.ViewHolder holder) {
					onCollectionSelected(jsonObject, position);
				}
			});
		}
		return collectionAdapter;
	}


	private void setupCreateFolderButton() {
		gridRecycler = (RecyclerView)contentView.findViewById(R.id.recycler_view_collections);
		folderNameInput.setHint(boardHint);
		createFolderButton.setOnClickListener((view) -> {
            if (!isAutoSave) {
                DialogHelper.showResourceMessage(getContext(), R.string.working_offline_title);
            } else {
                String text = folderNameInput.getText().toString();
                // The placeholder is created and shown before the name is checked. Only a
                // non-empty name is sent to the server.
                final JSONObject folder = createOfflineFolder(text, true);
                // Read before the request so both callbacks remove the same pending id, even after
                // the server's fields are copied into the folder.
                final long offlineId = folder.optLong("offlineId");
                if (!TextUtils.isEmpty(text)) {
                    ApiHelper.securePost("/api/secure/collection/folder/create.json", "type", 4, "name", text).enqueue(new ApiCallback() {
                        @Override
                        public void onSuccess(ApiResponse response) {
                            if (response.getBody() != null) {
                                Logger.debug("Response: " + response.getBody());
                            }
                            // JSONObject does not override equals, so this finds the folder only
                            // if the adapter holds this same object. When it is missing (-1), the
                            // whole list is refreshed instead.
                            int index = getCollectionAdapter().getItems().indexOf(folder);
                            JSONObject craftFolder = response.getJson();
                            if (craftFolder != null) {
                                // Replace the offline placeholder's data with the server's folder.
                                JsonUtils.copyFields(craftFolder, folder);
                                if (index != -1) {
                                    getCollectionAdapter().notifyItemChanged(index);
                                } else {
                                    getCollectionAdapter().notifyDataSetChanged();
                                }
                                AnalyticsHelper.logEventAsync("Personal Collection Created", "Collection Count", CollectionFolderCache.foldersByType.get(4).size(), "Collection ID", craftFolder.optString("id"));
                            }
                            pendingCollectionIds.remove(offlineId);
                            // A rootItemId of null or -1 means there is no item to file into the
                            // new folder.
                            if (rootItemId != null && rootItemId.longValue() != -1L) {
                                onCollectionSelected(folder, index);
                            }
                            onSaveComplete();
                            scrollView.smoothScrollTo(0, getScrollOffset(createFolderContainer));
                        }

                        @Override
                        public void onError(ApiResponse response) {
                            if (response.getErrorMessage() != null && getActivity() != null) {
                                ToastUtils.showMessage(getContext(), response.getErrorMessage());
                            }
                            pendingCollectionIds.remove(offlineId);
                        }

                        @Override
                        public void onStart(ApiRequest request) {

                        }
                    });
                }
            }
        });
	}


	private JSONObject createOfflineFolder(String name, boolean saveNow) {
		JSONObject folder = new JSONObject();
		// A negative timestamp serves as a temporary id until the server assigns one.
		long offlineId = -1 * System.currentTimeMillis();
		try {
			// "id" and "offlineId" start equal. The pending set is keyed by offlineId, which stays
			// the key after server data is merged in.
			folder.put("id", offlineId);
			folder.put("offlineId", offlineId);
			folder.put("folderType", 4);
			folder.put("name", name);
			folder.put("craftItemRootIds", new JSONArray());
			if (saveNow) {
				// Only a positive root item id is registered in the folder cache.
				if (rootItemId != null && rootItemId > 0) {
					CollectionFolderCache.addRootItem(rootItemId, folder, coverMediaJson);
				}
				pendingCollectionIds.add(offlineId);
				getCollectionAdapter().applyJsonUpdate(folder);
				gridRecycler.postDelayed(new Runnable() {
					@Override
					public void run() {
						gridRecycler.smoothScrollToPosition(0);
					}
				}, 300);
				ViewAnimations.fadeOutAndHide(createFolderOverlay);
				if (getParentFragment() != null && getParentFragment() instanceof CraftItemFragment2) {
					((CraftItemFragment2)getParentFragment()).onCreateFolderHidden();
				}
				KeyboardUtils.hideKeyboard(folderNameInput);
			}
		} catch (Exception e) {
			CrashReporter.logException(e);
		}
		return folder;
	}

	private boolean hasPendingCollections() {
		return pendingCollectionIds.size() > 0;
	}

	public void showCreateFolderInput(boolean predefinedName) {
		// The overlay ignores taps until its fade-in ends, so an early tap cannot dismiss the
		// panel while it is still appearing.
		createFolderOverlay.setOnClickListener(null);
		// The panel starts 300 px below its place and slides up after a 400 ms delay. The
		// animation is cancelled first so repeated opens do not stack.
		createFolderPanel.setTranslationY(300f);
		ViewAnimations.fadeIn(createFolderOverlay, new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animator) {
				createFolderOverlay.setOnClickListener((view)-> hideCreateFolderInput());
			}
		});
		createFolderPanel.animate().cancel();
		createFolderPanel.animate().setStartDelay(400).setInterpolator(new DecelerateInterpolator()).setDuration(200).translationY(0f);
		folderNameInput.requestFocus();
		if (predefinedName) {
			folderNameInput.setText(boardHint);
			folderNameInput.setSelection(boardHint.length());
			folderNameInput.selectAll();
		} else {
			folderNameInput.setText("");
		}
		KeyboardUtils.showKeyboard(getContext(), folderNameInput);
		createFolderVisible = true;
		if (getParentFragment() != null && getParentFragment() instanceof CraftItemFragment2) {
			((CraftItemFragment2)getParentFragment()).onCreateFolderShown();
		}
		refreshToolbar();
		pausePreviewIfNeeded();
	}

	public void hideCreateFolderInput() {
		folderNameInput.clearFocus();
		KeyboardUtils.hideKeyboard(folderNameInput);
		ViewAnimations.fadeOutAndHide(createFolderOverlay);
		createFolderVisible = false;
		if (getParentFragment() != null && getParentFragment() instanceof CraftItemFragment2) {
			((CraftItemFragment2)getParentFragment()).onCreateFolderHidden();
		}
		refreshToolbar();
	}

	private void updatePublishState(JSONObject json) {
		// Any positive "published" value counts as published. An unpublished item with
		// pendingPublish shows a disabled "publishing" button.
		isPreviewing = json.optLong("published") > 0;
		if (!isPreviewing && json.optBoolean("pendingPublish", false)) {
			publishButton.setText(StringResources.getLocalizedString(localizer, R.string.publishing));
			publishButton.setEnabled(false);
			publishButton.setBackgroundResource(R.drawable.button_published);
		} else {
			setPublishedState(isPreviewing);
		}
	}

	private void setPublishedState(boolean isPublished) {
		publishButton.setEnabled(!isPublished);
		if (isPublished) {
			publishButton.setText(StringResources.getLocalizedString(localizer, R.string.published));
			publishButton.setTextColor(AppResources.getColor2(R.color.core_ice));
			publishButton.setBackgroundResource(R.drawable.button_published);
		} else {
			publishButton.setText(StringResources.getLocalizedString(localizer, R.string.publish));
			publishButton.setTextColor(-1);
			publishButton.setBackgroundResource(R.drawable.button_core_green);
		}
	}

	private void updateCoverLayout(boolean hasCover) {
		// With a cover the container uses coverHeight in pixels. Without one it shrinks to 120 dp.
		FrameLayout.LayoutParams params = (hasCover) ?
					new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, coverHeight) :
					new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(getContext(), 120));
		coverContainer.setLayoutParams(params);
	}

	private void refreshEmptyState() {
		if (modalContainer != null) {
			modalContainer.setupModalCameraPreview(cropTaskB);
		}
	}

}
