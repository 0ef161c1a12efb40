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

	File videoFile;
	boolean captureRequested;
	boolean previewRequested;
	int bottomMargin;
	private LayoutInflater craftInflater;
	private TextView captionText;
	ItemPicker.ItemAdapter itemAdapter;
	private int directionButtonSize;
	private GalleryStrip dialogHolder;
	private TextView emptyStateLabel;
	private View footerView;
	private int scrollLimitTop;
	private TextView addIngredientsText;
	private TextView addText;
	private TextView deleteText;
	private TextView hintLabel;
	private TextView footerText;
	private ObservableScrollView scrollView;
	private CustomDragLinearLayout directionsContainer;
	private int scrollOffset;
	private int cardWidth;
	private int cardHeight;
	private int dragHighlightColor;
	private IconTextView addButton;
	private View dragPlaceholder;
	boolean isDirty;
	boolean isScrollingDown;
	int selectedPosition;
	AttachmentSearchPopup attachmentPopup;
	Localizer localizer;
	Runnable pendingTask;
	K4LVideoTrimmer videoTrimmer;
	UiHelper.Callback uiCallback;
	int maxHeadlineLength = 30;
	BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};
	List<GalleryStrip> activeCallbacks = new ArrayList<>();
	/**
	 * Local section ids start at 1 and are used when a section has no id of its own.
	 */
	private long nextDirectionId = 1L;
	public boolean isActive = false;
	boolean dragging = false;
	Map<View, GalleryStrip> directionByView = new HashMap<>();
	int downX = 0;
	int downY = 0;
	Handler delayHandler = new Handler();
	int activeIndex = -1;
	float captureProgress = -1.0F;
	/**
	 * Up to three background tasks run at once; further tasks wait in the queue.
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

		@Override
		public void afterTextChanged(Editable s) {
			if (s != null) {
				// For example, 12 characters against a limit of 30 shows "12 / 30".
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
		 * Missing keys fall back to false, 0 or "", and uri is cleared so the item is backed by
		 * JSON only.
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
		 * An item built from a Uri has no JSON, id or url.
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
			descriptionEditText = editText;
			this.attachmentView = attachmentView;
			this.id = id;
			this.isGroup = isGroup;
		}

		/**
		 * Material rows do not toggle a reorder handle when focus changes.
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

		private VisibilityController() {
		}

		public void onFocusChanged(boolean hasFocus, boolean animate) {
			setViewVisible(reorderTouchArea, hasFocus, animate);
		}

		public void showClearButton(boolean visible) {
			setClearButtonVisible(visible, true);
		}

		public void setClearButtonVisible(boolean visible, boolean animate) {
			setViewVisible(clearButton, visible, animate);
		}

		public void setViewVisible(View v, boolean visible, boolean animate) {
			// Views that this section's layout lacks are left null and ignored here.
			if (v == null) {
				return;
			}

			// Showing cancels any running animation and restores full alpha, so a fade in progress
			// cannot leave the view hidden. Hiding is immediate whatever animate is.
			if (visible) {
				v.animate().cancel();
				v.setAlpha(1);
				v.setVisibility(View.VISIBLE);
			} else {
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
			if (s != null) {
				String text = s.toString();
				// This fires only on the changes to length 0 and to length 1. A jump from empty
				// straight to several characters, such as a paste, reports nothing.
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
			if (drawable != null && drawable instanceof BitmapDrawable) {
				RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(
						v.getContext().getResources(), ((BitmapDrawable) drawable).getBitmap());
				roundedDrawable.setCornerRadius(radius);
				shadowDrawable = roundedDrawable;
			} else {
				// A plain grey shadow is used when the image has no bitmap.
				shadowDrawable = new ColorDrawable(0xffcccccc);
			}
		}

		@Override
		public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
			// The shadow is drawn at twice the view's size and held by its centre. Example: an
			// 80x60 card gives a 160x120 shadow touched at 80,60.
			width = getView().getWidth() * 2;
			height = getView().getHeight() * 2;
			shadowDrawable.setBounds(0, 0, width, height);
			shadowSize.set(width, height);
			shadowTouchPoint.set(width / 2, height / 2);
		}

		@Override
		public void onDrawShadow(Canvas canvas) {
			shadowDrawable.draw(canvas);
		}
	}

	public interface MediaClickListener {
		void onMediaClick(CardView cardView, CustomImageView platformPhotoView, MediaItem d, JSONObject itemData);
	}

	public interface DismissListener {
		void onRefresh();
	}

	/**
	 * Inserts a new section into the screen, according to the given parameters.
	 */
	private void addEditor(Long eid, String text, String descriptionText, JSONArray mediaArray, boolean focus, boolean isGroup,
			boolean animateIn, JSONArray attachmentViewJson, boolean openGallery, boolean scrollToEnd) {
		final GalleryStrip data = new GalleryStrip();

		// A given id of 0 or more is kept. Otherwise the section takes the next local id, and only
		// that case advances the counter.
		if (eid != null && eid > -1L) {
			data.id = eid;
		} else {
			data.id = nextDirectionId;
			nextDirectionId += 1L;
		}

		View end;
		LinearLayout imageListContainer;
		View sectionView;

		if (isGroup) {
			sectionView = getInflater().inflate(R.layout.view_direction_group_editor, null);
			data.sectionView = sectionView;
			data.dividerTop = sectionView.findViewById(R.id.divider_top);
			data.topContainer = sectionView.findViewById(R.id.top_container);
			end = null;
			imageListContainer = null;
		} else {
			sectionView = getInflater().inflate(R.layout.view_direction_editor, null);
			data.sectionView = sectionView;
			data.numberText = (TextView) sectionView.findViewById(R.id.direction_number_text_view);
			data.numberContainer = sectionView.findViewById(R.id.direction_number_container);

			final LinearLayout imageRow = (LinearLayout) sectionView.findViewById(R.id.image_list_container);
			data.imageList = imageRow;
			data.imagesContainer = sectionView.findViewById(R.id.images_container);
			data.attachmentsContainer = (LinearLayout) sectionView.findViewById(R.id.attachments_container);
			data.titleEditText = (EditText) sectionView.findViewById(R.id.edit_text_title);
			data.menuButton = sectionView.findViewById(R.id.btn_menu);

			// The listener consumes every drag event, so the EditText's default drag handling,
			// including inserting dropped text, never runs on the title.
			data.titleEditText.setOnDragListener(new View.OnDragListener() {
				@Override
				public boolean onDrag(View v, DragEvent event) {
					return true;
				}
			});

			// The button size is read once and cached; 0 means not yet read.
			if (directionButtonSize == 0) {
				directionButtonSize = AppResources.getDimensionPixelSize2(R.dimen.direction_button_image_size);
			}

			// The title padding keeps the direction button clear of the text. It is on the left on
			// large screens and on the right otherwise.
			if (isLargeScreen()) {
				data.titleEditText.setPadding(directionButtonSize, 0, 0, 0);
			} else {
				data.titleEditText.setPadding(0, 0, directionButtonSize, 0);
			}

			end = sectionView.findViewById(R.id.btn_menu_anchor_point);
			final HorizontalScrollView imageViewerScroller = (HorizontalScrollView) data.imagesContainer;

			data.sectionView.setBackgroundColor(0xffffffff);

			data.sectionView.setOnDragListener(new View.OnDragListener() {
				int lastPosition = -1;

				void enableLayoutTransition(LinearLayout layout) {
					// CHANGING is animated and APPEARING is not, so siblings slide aside while the
					// placeholder appears at once. This is applied only on API 16 and above.
					if (DeviceUtils.isAtLeastApi(16)) {
						LayoutTransition layoutTransition = new LayoutTransition();
						layoutTransition.enableTransitionType(LayoutTransition.CHANGING);
						layoutTransition.disableTransitionType(LayoutTransition.APPEARING);
						layout.setLayoutTransition(layoutTransition);
					}
				}

				@Override
				public boolean onDrag(View v, DragEvent event) {
					int action = event.getAction();
					float x = event.getX();
					float y = event.getY();

					// edge distances that trigger vertical and horizontal auto-scrolling
					if (downX == 0) downX = DimensionUtil.dpToPx(getContext(), 80);
					if (downY == 0) downY = DimensionUtil.dpToPx(getContext(), 32);

					LinearLayout imageList = data.imageList;

					switch (action) {
						case DragEvent.ACTION_DRAG_STARTED:
							dragging = true;
							isScrollingDown = false;
							isDirty = false;
							lastPosition = -1;
							clearDropTarget();
							break;
						case DragEvent.ACTION_DRAG_LOCATION: {
							Rect bounds = new Rect();
							v.getGlobalVisibleRect(bounds);

							Point offset = EditorFragment.getDragPoint(v, event, bounds);

							// When the pointer is within downX of the bottom of the scroll view,
							// it scrolls down. Near the top of this section's visible bounds, it
							// scrolls up.
							if (scrollView.getHeight() - offset.y < downX) {
								scrollLimitTop = UiHelper.getAbsoluteTop(directionsContainer);
								scrollView.post(scrollTask);
								isScrollingDown = true;
								isDirty = false;
							} else if ((bounds.top - scrollOffset) < downX) {
								scrollLimitTop = UiHelper.getAbsoluteTop(directionsContainer);
								scrollView.post(scrollTask);
								isScrollingDown = false;
								isDirty = true;
							} else {
								isScrollingDown = false;
								isDirty = false;
							}

							View firstItem = imageList.getChildAt(1);
							int endX = firstItem.getLeft();
							int endRight = firstItem.getRight();

							int viewStart = endX + imageList.getLeft();
							int viewEnd = imageList.getRight();

							int scrollX = imageViewerScroller.getScrollX();

							if (imageRow.getWidth() > imageViewerScroller.getWidth()) {
								// the image row is wider than the scroller, so scroll it near its edges
								int viewStart2 = endRight + imageViewerScroller.getLeft();
								int viewEnd2 = imageViewerScroller.getRight();

								if (scrollX > 0 && x < viewStart2 + downY) {
									imageViewerScroller.scrollBy(-30, 0);
								} else if (x > viewEnd2 - downY) {
									imageViewerScroller.scrollBy(30, 0);
								}
							}

							View v1 = (View) event.getLocalState();
							boolean state = imageRow.equals(v1.getParent());

							// This converts the pointer into a slot number in card widths. One
							// card width is added when the dragged card comes from this row.
							// Example: cardWidth 100, scrollX 0, x - viewStart 140 gives 240 /
							// 100, which rounds to 2 in the same row; from another row it gives
							// 140 / 100, which rounds to 1.
							float xAdjusted = scrollX + x - viewStart + (state ? cardWidth : 0);
							// Slots start at 1 because child 0 is the camera container. This count
							// is also the largest slot that the clamp below allows.
							int count = (imageList.getChildCount() - 1) - 1; //last item is the add button

							int position;

							if (x < viewStart) position = 1;
							else if (x > viewEnd) position = count;
							else position = Math.round(xAdjusted / cardWidth);
							if (position > count) position = count;
							else if (position < 1) position = 1;

							// The placeholder is moved only when it sits in this row at a
							// different index. When it sits elsewhere, it is moved only if the
							// card is from this row or the row has at most 4 children.
							View hiddenItemParent = (View) dragPlaceholder.getParent();
							boolean different = false;
							if (hiddenItemParent != null && imageList.equals(hiddenItemParent)) {
								if (imageList.indexOfChild(dragPlaceholder) != position) {
									different = true;
								}
							} else if (state || imageList.getChildCount() <= 4) {
								different = true;
							}

							if (different) {
								((LinearLayout) hiddenItemParent).setLayoutTransition(null);
								hideDragPlaceholder();
								enableLayoutTransition(imageList);
								imageList.addView(dragPlaceholder, position);
							}

							lastPosition = position;
							break;
						}
						case DragEvent.ACTION_DROP: {
							imageList.setLayoutTransition(null);
							hideOverlay();

							View dragged = (View) event.getLocalState();
							ViewGroup parent = (ViewGroup) dragged.getParent();

							boolean isSameSection = imageList.equals(parent);
							boolean isSamePosition = lastPosition == imageList.indexOfChild(dragged);

							boolean visiulizerCardVisible = imageList.indexOfChild(dragPlaceholder) != -1;

							boolean canDropHere;
							// A card dropped back onto its own slot only becomes visible again;
							// nothing moves.
							if (isSameSection && isSamePosition) {
								lastPosition = -1;
								dragged.setVisibility(View.VISIBLE);
								canDropHere = false;
							} else {
								// a full section only accepts media from another section while the placeholder is shown
								canDropHere = isSameSection || imageList.getChildCount() <= 4 || visiulizerCardVisible;
							}

							if (canDropHere) {
								final GalleryStrip oldData = directionByView.get(dragged);
								MediaItem item = oldData.mediaToView.remove(dragged);
								data.mediaToView.put((CardView) dragged, item);
								if (lastPosition != -1) {
									int newSize = data.mediaOrder.size();
									// mediaOrder has no entry for the camera container at child
									// index 0, so the row index is shifted down by one. Within the
									// same section, the dragged card is removed before it is
									// inserted, so a target after its old slot moves down one
									// more. Example: order [A,B,C], dragging A (index 0) with
									// lastPosition 3 gives 2, then 1, and the result is [B,A,C].
									int newPosition = lastPosition - 1;
									int oldPosition = oldData.mediaOrder.indexOf(dragged);
									if (isSameSection && oldPosition <= newPosition) {
										newPosition--;
									}

									// The target is clamped to the target list's size before the
									// insert. An empty list always takes index 0, and an index
									// past the end appends. Example: newSize 2 and newPosition 5
									// give 2.
									if (newPosition < 0 || (newSize == 0 && newPosition > 0)) {
										newPosition = 0;
									} else if (newSize > 0 && newPosition > newSize - 1) {
										newPosition = newSize;
									}

									// Removal must come before the insert, because in the same
									// section both calls work on one list and the index above
									// already accounts for the removal.
									oldData.mediaOrder.remove(dragged);
									data.mediaOrder.add(newPosition, (CardView) dragged);
								} else {
									oldData.mediaOrder.remove(dragged);
									data.mediaOrder.add((CardView) dragged);
								}

								// the source section lost its last media item
								if (oldData.hasNoMedia()) {
									removeSectionWithUndo(oldData, oldData.sectionView);
								}

								CardView photoView = (CardView) dragged;
								final CustomImageView thumbView = (CustomImageView) photoView.getChildAt(0);

								attachDeleteClick(photoView, thumbView, data.imageList, item, data);
								directionByView.put(dragged, data);
								// Without a tracked position, the card lands just after the camera
								// container.
								int pos = lastPosition > 0 ? lastPosition : 1;

								parent.removeView(dragged);
								imageList.addView(dragged, pos);
								removeDragPlaceholder(true);

								thumbView.setBackgroundResource(R.color.media_drag_placeholder_color);
								dragged.setVisibility(View.VISIBLE);
								thumbView.fadeOutImageWith(new AnimatorListenerAdapter() {
									@Override
									public void onAnimationEnd(Animator animation) {
										thumbView.setBackgroundResource(0);
									}
								});

								scrollToActiveDirection(true);

								lastPosition = -1;

								// Both sections are re-laid out after a 100 ms delay, the source
								// section first.
								delayHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										oldData.updateLayout();
										data.updateLayout();
									}
								}, 100L);
							}
							break;
						}
						case DragEvent.ACTION_DRAG_ENDED: {
							isScrollingDown = false;
							isDirty = false;
							dragging = false;

							imageList.setLayoutTransition(null);
							hideOverlay();

							// A drag can end without a drop on this section, so the dragged card
							// is made visible here as well. The placeholder is then taken out of
							// whichever row holds it.
							View droppedView = (View) event.getLocalState();
							if (droppedView != null)
								droppedView.setVisibility(View.VISIBLE);

							boolean result = event.getResult();
							clearDropTarget();

							if (dragPlaceholder.getParent() != null) {
								LinearLayout parent = ((LinearLayout) dragPlaceholder.getParent());
								parent.setLayoutTransition(null);
								parent.removeView(dragPlaceholder);
							}

							scrollToActiveDirection(true);
							break;
						}
						case DragEvent.ACTION_DRAG_ENTERED:
							showDropTarget();
							break;
						case DragEvent.ACTION_DRAG_EXITED:
							lastPosition = -1;
							clearDropTarget();
							break;
						default:
							break;
					}

					// Returning true on ACTION_DRAG_STARTED is what keeps this view receiving the
					// rest of the drag events.
					return true;
				}

				public void showDropTarget() {
					data.sectionView.setBackgroundColor(dragHighlightColor);
				}

				public void clearDropTarget() {
					data.sectionView.setBackgroundColor(0xffffffff);
				}
			});

			if (attachmentViewJson != null && attachmentViewJson.length() > 0) {
				int size = attachmentViewJson.length();

				for (int i1 = 0; i1 < size; i1++) {
					JSONObject item = attachmentViewJson.optJSONObject(i1);
					data.addAttachment(item, AttachmentSearchPopup.createItemView(getContext(), craftInflater, item), false);
				}
			}

			imageListContainer = imageRow;
		}

		// setup section events
		View v = data.clearButton = sectionView.findViewById(R.id.btn_clear);

		if (data.titleEditText != null) {
			// Every section is inflated from the same layout and shares its view ids, so restoring
			// state by id could give one section another's text. Text is set from data instead.
			data.titleEditText.setSaveEnabled(false);
			data.titleEditText.setHint(StringResources.getLocalizedString(localizer, R.string.direction_title_placeholder, new Object[0]));
			data.titleEditText.setText(text);

			View.OnFocusChangeListener yi = (v1, hasFocus) -> data.onFocusChanged(hasFocus, true);

			new EditableField(data.titleEditText, null, yi).handler = new Handler();

			data.titleEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// An empty title drops focus and the keyboard; otherwise focus passes to the
					// description. Returning false leaves the default editor action in place.
					if (TextUtils.isEmpty(data.titleEditText.getText())) {
						if (TextUtils.isEmpty(data.titleEditText.getText())) {
							data.titleEditText.clearFocus();
							hideKeyboard();
						}
					} else {
						data.descriptionEditText.post(new Runnable() {
							@Override
							public void run() {
								data.descriptionEditText.requestFocus();
								if (!TextUtils.isEmpty(data.descriptionEditText.getText())) {
									data.descriptionEditText.setSelection(data.descriptionEditText.getText().length());
								}
							}
						});
					}

					return false;
				}
			});
		}

		final EditText descriptionView = (EditText) sectionView.findViewById(R.id.edit_text_description);

		descriptionView.setSaveEnabled(false);
		if (isGroup) {
			descriptionView.setHint(StringResources.getLocalizedString(localizer, R.string.direction_group_field_placeholder, new Object[0]));
		} else {
			descriptionView.setHint(StringResources.getLocalizedString(localizer, R.string.direction_field_placeholder, new Object[0]));
		}

		if (isGroup) {
			// Group headlines are upper-cased and limited to maxHeadlineLength characters, 30 by
			// default.
			descriptionView.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(maxHeadlineLength)});
		}

		if (descriptionText != null && !TextUtils.isEmpty(descriptionText)) {
			descriptionView.setText(descriptionText);
			// The IME next action is set only when the section starts with a description.
			descriptionView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		} else {
			data.clearButton.setVisibility(View.VISIBLE);
		}

		descriptionView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				try {
					String newText = descriptionView.getText().toString();
					// a typed line break moves on to the next section instead of adding a line
					if (newText.contains("\n")) {
						newText = newText.replace("\n", "");
						boolean isEmpty = TextUtils.isEmpty(newText);
						// Setting the text again fires this listener once more, but the new text
						// has no line break, so it does not recurse further.
						descriptionView.setTextKeepState(newText);
						if (isEmpty) {
							KeyboardUtils.hideKeyboard(descriptionView);
						} else {
							int originalSize = activeCallbacks.size();
							int oldIndex = activeCallbacks.indexOf(data);

							// Enter in the last section appends a new section. In any other
							// section it moves focus to the next section's description and places
							// the cursor at the end.
							if (oldIndex == originalSize - 1) {
								addNewDirection(true, false);
							} else {
								oldIndex = (oldIndex + 1);

								final EditText nextField = activeCallbacks.get(oldIndex).descriptionEditText;
								nextField.post(new Runnable() {
									@Override
									public void run() {
										nextField.requestFocus();
										if (!TextUtils.isEmpty(nextField.getText())) {
											nextField.setSelection(nextField.getText().length());
										}
									}
								});
							}
						}
					}
				} catch (Throwable t) {
					CrashReporter.logException(t);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		View key = sectionView.findViewById(R.id.btn_reorder_edit);
		View key2 = sectionView.findViewById(R.id.btn_reorder_edit_touch_area);

		data.reorderButton = key;
		data.reorderTouchArea = key2;
		data.isGroup = isGroup;

		final FrameLayout container = new FrameLayout(getActivity());

		container.setBackgroundResource(R.drawable.image_view_rounded_corners_bg_clear);

		// Clipping to the outline makes children follow the rounded background; this is done only
		// on Lollipop and above.
		if (DeviceUtils.isAtLeastLollipop()) {
			container.setClipToOutline(true);
		}

		data.mediaContainer = container;

		final View feedbackView = getInflater().inflate(R.layout.view_touch_feedback, null);
		View cameraView = createDirectionButton(true);

		container.addView(cameraView);
		// The feedback view covers the camera button at card size and takes the taps that start
		// capture.
		container.addView(feedbackView, new FrameLayout.LayoutParams(cardWidth, cardHeight));
		data.cameraButtonContainer = cameraView.findViewById(R.id.btn_camera_danger_container);
		data.cameraIcon = (AppCompatImageView) data.cameraButtonContainer.findViewById(R.id.image_view_icon);
		data.cameraLabel = (TextView) data.cameraButtonContainer.findViewById(R.id.text_view_label);

		// Group sections have no image row, so the camera card is not added for them.
		if (imageListContainer != null) {
			imageListContainer.addView(container, new LinearLayout.LayoutParams(cardWidth, cardHeight));
		}

		feedbackView.setClickable(true);
		feedbackView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				beginCaptureForEntry(data, container, true);
			}
		});

		View.OnFocusChangeListener yi = (v1, hasFocus) -> data.onFocusChanged(hasFocus, true);
		new EditableField(descriptionView, null, yi);

		if (isGroup) {
			descriptionView.addTextChangedListener(new EmptyStateWatcher() {
				@Override
				public void onEmptyStateChanged(boolean isEmpty) {
					data.showClearButton(!isEmpty);
				}
			});
		} else {
			data.clearButton.setVisibility(View.GONE);
		}

		final View rootView = sectionView;
		final View.OnClickListener delete = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeSectionWithUndo(data, rootView);
			}
		};

		v.setOnClickListener(delete);

		if (data.menuButton != null) {
			final View end2 = end;
			data.menuButton.setOnClickListener(v2 -> {
				PopupMenu popup = new PopupMenu(getActivity(), end2, Gravity.TOP | Gravity.END);

				popup.getMenuInflater().inflate(R.menu.menu_direction, popup.getMenu());
				Menu menu = popup.getMenu();

				if (AppConfig.gifsDisabled) {
					popup.getMenu().findItem(R.id.action_add_gif).setVisible(false);
				}

				MenuItem menuItemUp = menu.findItem(R.id.action_move_up);
				MenuItem menuItemDown = menu.findItem(R.id.action_move_down);
				int selectedIndex = activeCallbacks.indexOf(data);
				int size = activeCallbacks.size();

				if (size == 1) {
					menuItemUp.setVisible(false);
					menuItemDown.setVisible(false);
				} else {
					if (selectedIndex == size - 1) {
						menuItemDown.setVisible(false);
					} else if (selectedIndex == 0) {
						menuItemUp.setVisible(false);
					}
				}

				popup.setOnMenuItemClickListener(item1 -> {
					int i = item1.getItemId();

					if (i == R.id.action_delete) {
						// Confirmed deletion reuses the clear button's listener, so both paths
						// remove the section with undo.
						DialogHelper.showConfirmResource(getActivity(), R.string.are_you_sure_you_want_to_delete, (dialog, which) -> {
							if (delete != null)
								delete.onClick(data.clearButton);
						});
					} else if (i == R.id.action_move_up || i == R.id.action_move_down) {

						int newPosition;
						if (i == R.id.action_move_up) {
							newPosition = selectedIndex - 1;
						} else {
							newPosition = selectedIndex + 1;
						}

						// The list swap and the view move use the same index, which keeps
						// activeCallbacks and the container children in the same order. The menu
						// hides up at index 0 and down at the last index, so newPosition stays in
						// range.
						Collections.swap(activeCallbacks, selectedIndex, newPosition);
						directionsContainer.removeView(data.sectionView);

						directionsContainer.addView(data.sectionView, newPosition);
						renumberPhotos();
						updateHint();
					} else if (i == R.id.action_add_gif) {
						if (data.isMediaFull()) {
							ToastUtils.show(getActivity(), R.string.maximum_videos);
						} else {
							// This records the section that will receive the GIF chosen in the
							// started activity.
							dialogHolder = data;
							GifListActivity.startForResult(EditorFragment.this);
							return false;
						}
					} else if (i == R.id.action_add_attachment) {

						getCollectionsPicker().setListener2(new AttachmentSearchPopup.AttachmentSearchListener() {
							@Override
							public void onAttachmentPicked(JSONObject attachment, JSONObject details, View attachView) {
								// The attachment is added only after the picker's hide animation
								// has finished.
								getCollectionsPicker().hideAnimated(new AnimatorListenerAdapter() {
									@Override
									public void onAnimationEnd(Animator animation) {
										data.addAttachment(attachment, attachView, true);
									}
								});
							}

							@Override
							public void onShow() {
								if (getParentFragment() != null && getParentFragment() instanceof CraftItemFragment2) {
									((CraftItemFragment2) getParentFragment()).exitFullscreen();
								}
							}

							@Override
							public void onHide() {
								hideKeyboard();
								exitAttachmentMode();
								startPreviewIfVisible();
							}

							@Override
							public void onCancel() {
								hideKeyboard();
							}
						});
						hideKeyboard();
						enterAttachmentMode();
						if (getParentFragment() != null && getParentFragment() instanceof CraftItemFragment2) {
							((CraftItemFragment2) getParentFragment()).enterFullscreen();
						}

						getCollectionsPicker().hide();
						pausePreviewIfNeeded();
					}
					return false;
				});

				popup.show();
			});
		}

		if (mediaArray != null) {
			int count = mediaArray.length();
			for (int i = 0; i < count; i++) {
				JSONObject mediaObject = mediaArray.optJSONObject(i);
				if (mediaObject == null) continue;

				MediaItem d = new MediaItem(mediaObject);
				d.json = mediaObject;

				CardView addedView = createCard(imageListContainer, d, data);
				data.mediaToView.put(addedView, d);
				data.mediaOrder.add(addedView);
			}

			// The image strip is shown only when the array has entries.
			data.setImagesVisible(count > 0, false);
		}

		sectionView.setPivotY(0f);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.bottomMargin = bottomMargin;
		sectionView.setLayoutParams(params);

		if (isGroup) {
			directionsContainer.addDraggableView(sectionView, data.reorderTouchArea);
		} else {
			directionsContainer.addDraggableView(sectionView, data.numberContainer); // add to the main container here
		}
		data.descriptionEditText = descriptionView;

		// Step numbers restart at 1 for the first section and after a group. Otherwise they
		// continue from the previous section; for example, "3" becomes "4".
		if (activeCallbacks.size() == 0) {
			updateAddButton(addButton);
			if (!isGroup) data.numberText.setText("1");
		} else {
			int newIndex = activeCallbacks.size() - 1;
			GalleryStrip lastCallbackData = activeCallbacks.get(newIndex);
			if (lastCallbackData.isGroup) {
				if (data.numberText != null) data.numberText.setText("1");
			} else {
				if (lastCallbackData.numberText != null) {
					int i = Integer.parseInt(lastCallbackData.numberText.getText().toString()) + 1;
					if (data.numberText != null) data.numberText.setText(Integer.toString(i));
				}
			}
		}

		// The section is added only after numbering, so the size checks above see only the earlier
		// sections.
		activeCallbacks.add(data);

		// Only the focus path makes the section visible and finishes the insert, after the
		// description has been laid out.
		if (focus) {
			Runnable f = () -> finishInsert(animateIn, openGallery, descriptionView, scrollToEnd, container, feedbackView, data);

			sectionView.setVisibility(View.VISIBLE);
			descriptionView.post(f);

			updateHint();
		}

		captureProgress = -1.0F;
	}
}
