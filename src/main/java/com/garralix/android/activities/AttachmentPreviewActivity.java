/*
 * Shows a preview screen for one attachment JSON object: a 4:3 header image, title, body text, an
 * open button for links, and a horizontal strip of thumbnails that open in a modal preview.
 * Callers go through open, which hands Play Store links straight to IntentLauncher and otherwise,
 * or if that fails, calls startPreviewActivity. The attachment travels through IntentCache and is
 * read back in onCreate. The thumbnails are filled later by thumbnailLoader, which is posted to
 * the list and removed again in onDestroy.
 */
package com.garralix.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.IntentCache;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.StringUtils;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.UiHelper;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.HorizontalImageListView;
import com.garralix.android.views.components.ModalContainerView;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttachmentPreviewActivity extends BaseActivity {
	
	private TextView bodyTextView;
	private Button openButton;
	private CustomImageView imageView;
	private TextView titleView;
	private JSONArray images;
	private HorizontalImageListView thumbnailList;
	private ModalContainerView modalContainer;
	private String url;
	
	private String attachmentId;
	private String attachmentType;
	
	private int imageCount;
	private UiHelper.Size previewSize;
	
	private int spacing;
	private int contentWidth;
	private int imageHeight;
	private JSONObject attachment;
	
	/**
	 * The url may be null here, because optString is given null as its default. If launching the
	 * store link throws, the exception is logged and the preview screen opens instead, so the user
	 * still sees the attachment.
	 */
	public static void open(Context context, JSONObject attachment, String type) {
		String url = attachment.optString("url", null);
		
		if (StringUtils.isPlayStoreLink(url)) {
			try {
				IntentLauncher.openUrl(context, url);
			} catch (Exception ex) {
				CrashReporter.logException(ex);
				startPreviewActivity(context, attachment, type);
			}
		} else {
			startPreviewActivity(context, attachment, type);
		}
	}
	
	/**
	 * The attachment goes through IntentCache rather than being put as an extra. The type is read
	 * back in onCreate, where only "link" shows the open button.
	 */
	public static void startPreviewActivity(Context context, JSONObject attachment, String type) {
		Intent intent = new Intent(context, AttachmentPreviewActivity.class);
		IntentCache.attachAttachment(intent, attachment);
		intent.putExtra("type", type);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_attachment_preview);
		
		// The attachment is looked up from the intent or the saved state. When neither has it, the
		// screen finishes before any view field is assigned; this is why onDestroy checks
		// thumbnailList for null.
		attachment = IntentCache.getAttachment(getIntent(), savedInstanceState);
		
		if (attachment == null) {
			ToastUtils.showToastResource(getApplicationContext(), R.string.item_not_found);
			finish();
			return;
		}
		
		if (getIntent() != null) {
			attachmentType = getIntent().getStringExtra("type");
		}
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		String title = StringResources.getString(R.string.preview);
		setupToolbar(toolbar, title, true);
		
		attachmentId = attachment.optString("id", "");
		
		modalContainer = (ModalContainerView) findViewById(R.id.modal_container_view);
		
		// previewSize comes from the modal's padding. It is used both to set up the modal and
		// again when a tapped thumbnail is loaded into it.
		previewSize = UiHelper.createContentSize(this, modalContainer.getPadding());
		modalContainer.setupModalCameraPreview(previewSize);
		
		imageView = (CustomImageView) findViewById(R.id.image_view);
		imageView.setBackgroundResource(R.color.image_placeholder_background);
		titleView = (TextView) findViewById(R.id.title_view);
		bodyTextView = (TextView) findViewById(R.id.text_view);
		
		spacing = AppResources.getDimensionPixelSize(R.dimen.spacing_inset);
		
		// The content spans the screen width minus one inset on each side, and the image height
		// keeps a 4:3 ratio. For example, a 1080px screen with a 48px inset gives a width of 984
		// and a height of round(984 / 1.333) = 738.
		contentWidth = DisplayUtils.getDisplayMetrics(this).widthPixels - spacing * 2;
		imageHeight = Math.round(contentWidth / (4/3f));
		
		thumbnailList = (HorizontalImageListView) findViewById(R.id.horizontal_image_list);
		
		// set the number of images per row
		thumbnailList.setThumbsPerRow(3);
		thumbnailList.getHorizontalScrollView().setClipToPadding(false);
		thumbnailList.getHorizontalScrollView().setPadding(spacing, 0, 0, 0);
		
		// The existing layout params are copied so that only the height changes and the other
		// layout rules stay in place.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(imageView.getLayoutParams());
		lp.height = imageHeight;
		imageView.setLayoutParams(lp);
		
		url = attachment.optString("url");
		// The body text falls back from "text" to "description" and then to an empty string.
		bodyTextView.setText(attachment.optString("text", attachment.optString("description", "")));
		titleView.setText(attachment.optString("title"));
		
		String imageUrl = null;
		
		// The image source is chosen in order: the external link's media url with a size suffix
		// appended, then the "imageUrl" field. If both are empty, nothing is loaded and the
		// placeholder background stays.
		JSONObject externalLinkObject = attachment.optJSONObject("externalLink");
		if (externalLinkObject != null) {
			JSONObject mediaObject = externalLinkObject.optJSONObject("media");
			if (mediaObject != null) {
				String mediaUrl = mediaObject.optString("url");
				if (!TextUtils.isEmpty(mediaUrl)) {
					imageUrl = mediaUrl + "=s1500" + "=h1127";
				}
			}
		}
		
		if (TextUtils.isEmpty(imageUrl)) {
			imageUrl = attachment.optString("imageUrl", "");
		}
		
		if (!TextUtils.isEmpty(imageUrl)) {
			loadImage(imageUrl);
		}
		
		openButton = (Button) findViewById(R.id.btn_open);
		
		// Clicking the button opens the stored url in a browser and closes the preview. If opening
		// fails, the error is logged and the screen stays open. The url defaults to an empty
		// string when the attachment has none.
		if ("link".equals(attachmentType)) {
			openButton.setVisibility(View.VISIBLE);
			openButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						IntentLauncher.openUrlInBrowser(AttachmentPreviewActivity.this.getActivity(), url);
						AttachmentPreviewActivity.this.finish();
					} catch (Exception e) {
						CrashReporter.logException(e);
					}
				}
			});
		} else {
			openButton.setVisibility(View.GONE);
		}
		
		// A missing or empty "images" array hides the strip. Otherwise thumbnailLoader is queued
		// on the list's message queue, so it runs after onCreate returns.
		images = attachment.optJSONArray("images");
		
		if (images != null) {
			imageCount = images.length();
			if (imageCount > 0) {
				thumbnailList.setVisibility(View.VISIBLE);
				thumbnailList.post(thumbnailLoader);
				
				thumbnailList.setOnItemClickListener(new HorizontalImageListView.ItemClickListener() {
					@Override
					public void onItemClick(JSONObject source, CustomImageView imageView, int position) {
						// The tapped thumbnail's current drawable is passed along with the source.
						// Tapping the modal hides it, and both hide callbacks do nothing.
						modalContainer.loadMediaObject(source, previewSize, imageView.getDrawable());
						modalContainer.showPreview(imageView, null, new ModalContainerView.PreviewListener() {
							@Override
							public void onHidden() {
								
							}
							
							@Override
							public void onHiddenWithImage(CustomImageView imageView) {
								
							}
						}, 
						null,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								modalContainer.hidePreview((ModalContainerView.PreviewListener) null);
							}
						});
					}
				});
			} else {
				thumbnailList.setVisibility(View.GONE);
			}
		} else {
			thumbnailList.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back closes an open modal first. Only a second press leaves the screen.
		if (modalContainer.isOpen()) {
			modalContainer.hidePreview((ModalContainerView.PreviewListener) null);
			return;
		}
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		if (thumbnailList != null) {
			// This removes the queued loader so it cannot run against a destroyed screen.
			thumbnailList.removeCallbacks(thumbnailLoader);
		}
		super.onDestroy();
	}
	
	/**
	 * The loader copies each image's "src" into "url" on the image objects themselves before
	 * passing them to the list. Any exception thrown during the loop or the hand-off is logged,
	 * and the strip is then left unfilled.
	 */
	private Runnable thumbnailLoader = new Runnable() {
		@Override
		public void run() {
			try {
				JSONArray mediaObjects = new JSONArray();
				for (int i = 0; i < imageCount; i++) {
					JSONObject image = images.optJSONObject(i);
					image.put("url", image.optString("src"));
					mediaObjects.put(image);
				}
				
				thumbnailList.setImagesWithSize(mediaObjects, true);
			} catch (Exception e) {
				CrashReporter.logException(e);
			}
		}
	};
	
	/**
	 * The image is decoded at exactly the header size computed in onCreate and center-cropped, so
	 * its aspect ratio fills the 4:3 box. An empty url does nothing.
	 */
	public void loadImage(String imageUrl) {
		if (!TextUtils.isEmpty(imageUrl)) {
			imageView.load(imageUrl)
					.setOverrideSize(contentWidth, imageHeight)
					.withCenterCrop()
					.loadWithoutCallback();
		}
	}
}
