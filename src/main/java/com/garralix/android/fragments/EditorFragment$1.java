package com.garralix.android.fragments;

import android.content.Intent;
import android.support.v7.widget.CardView;
import android.view.View;

import com.garralix.android.CraftApplication;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CollectionFolderCache;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.OfflineCraftHelper;
import com.garralix.android.util.gcm.NotificationHelper;
import com.garralix.android.views.components.CustomImageView;

import java.util.Iterator;

import org.json.JSONObject;

class EditorFragment$1 extends BroadcastManagerHelper.ActionReceiver {
    final EditorFragment this$0;
    
    EditorFragment$1(final EditorFragment this$0, final String... array) {
        super(array);
        this.this$0 = this$0;
    }
    
    @Override
    public void onItemPublished(final Intent intent, final long n, final long n2, final long n3) {
        if (n2 > 0L && n > 0L && n3 == this.this$0.craftId) {
            try {
                this.this$0.updatePublishState(this.this$0.craftJson);
                if (!this.this$0.isKeyboardOpen) {
                    NotificationHelper.cancelPublishNotification(CraftApplication.getInstance(), n);
                }
            }
            catch (Exception ex) {
                CrashReporter.logException(ex);
            }
        }
    }
    
    @Override
    public void onItemUpdate(final Intent intent, final long n, final long n2, final long n3) {
        final boolean b = true;
        if (n2 <= 0L || n <= 0L || !this.this$0.isActivityActive()) {
            return;
        }
        if (n3 == this.this$0.craftId || (this.this$0.itemId != null && n == this.this$0.itemId)) {
            if (this.this$0.itemId == null || this.this$0.itemId <= 0L) {
                if (n > 0L) {
                    this.this$0.itemId = n;
                    this.this$0.loadAutomations();
                }
                final long longExtra = intent.getLongExtra("ApiService.CRAFT_ITEM_ROOT_ID", -1L);
                if (longExtra > 0L) {
                    this.this$0.rootItemId = longExtra;
                }
                if (this.this$0.itemId != null && this.this$0.itemId > 0L) {
                    final Object[] array = new Object[12];
                    array[0] = "Item ID";
                    array[1] = this.this$0.itemId;
                    array[2] = "Item Root ID";
                    array[3] = this.this$0.rootItemId;
                    array[4] = "Item Has Photo";
                    array[5] = (this.this$0.coverUri != null);
                    array[6] = "Item Has Video Cover";
                    array[7] = (this.this$0.coverUri != null && CustomImageView.isVideoUri(this.this$0.coverUri) && b);
                    array[8] = "Translated From";
                    array[9] = this.this$0.selectedText;
                    array[10] = "Language";
                    array[11] = this.this$0.activeLocale.toString();
                    AnalyticsHelper.logEventAsync("Item Created", array);
                    AnalyticsHelper.logEventAsync("Start checkout", array);
                }
                if (this.this$0.collectionAdapter != null) {
                    this.this$0.collectionAdapter.setCraft(this.this$0.craftJson);
                }
                if (this.this$0.rootView != null) {
                    this.this$0.rootView.setVisibility(View.VISIBLE);
                }
                synchronized (this.this$0.lock) {
                    for (final JSONObject jsonObject : this.this$0.mediaCache) {
                        final JSONObject optJSONObject = jsonObject.optJSONObject("collection");
                        CollectionFolderCache.removeMedia(optJSONObject, n3);
                        this.this$0.insertCollection(optJSONObject, jsonObject.optInt("position"));
                    }
                    this.this$0.mediaCache.clear();
                }
            }
            final JSONObject previousExperience = this.this$0.pendingJson;
            try {
                this.this$0.pendingJson = new JSONObject(intent.getStringExtra("ApiService.CRAFT_ITEM_JSON")).optJSONObject("experience");
            }
            catch (Exception ex) {
                CrashReporter.logException(ex);
            }
            this.this$0.runOnUi(() -> {
                boolean update = false;
                try {
                    this.this$0.refreshHeader();
                    this.this$0.updateSaveState();
                    this.this$0.setPublishEnabled(true);
                    final boolean craftItemSaved = OfflineCraftHelper.isCraftItemSaved(this.this$0.craftJson);
                    if (this.this$0.closeAfterSave && !craftItemSaved) {
                        this.this$0.finishEditing();
                        this.this$0.closeAfterSave = false;
                    }
                    // The cover is reloaded only when the experience URL changed
                    if (this.this$0.pendingJson != null && !craftItemSaved) {
                        if (previousExperience == null) {
                            update = true;
                        }
                        else if (!this.this$0.pendingJson.optString("url", "").equals(previousExperience.optString("url", ""))) {
                            update = true;
                        }
                    }
                    this.this$0.refreshPreview();
                    if ((!craftItemSaved || (update && this.this$0.coverImage != null)) && this.this$0.isPreviewVisible()) {
                        this.this$0.reloadCover();
                        this.this$0.coverImage.setPlaybackListener();
                        this.this$0.coverImage.removeCallbacks(ImageRefreshTask.create(this.this$0.coverImage));
                        this.this$0.coverImage.postDelayed(ImageRedrawTask.create(this.this$0.coverImage), 100L);
                    }
                }
                catch (Exception ex2) {
                    CrashReporter.logException(ex2);
                }
                return;
            });
        }
        this.this$0.postHandler.postDelayed(this.this$0.hideRunnable, 600L);
    }
    
    @Override
    public void onItemUpdateError(final Intent intent, final long n, final long n2, final long n3) {
        if (this.this$0.isActivityActive()) {
            if (n3 == this.this$0.craftId) {
                this.this$0.runOnUi(() -> this.this$0.showUploadError());
            }
            this.this$0.setLoading(false);
        }
    }
    
    @Override
    public void onCollectionsUpdate(final Intent intent) {
        if (this.this$0.collectionAdapter != null) {
            this.this$0.collectionAdapter.notifyDataSetChanged();
            if (this.this$0.collectionAdapter.getItems().size() > 0) {
                this.this$0.onSaveComplete();
            }
        }
    }
    
    @Override
    public void onMediaProgress(final Intent intent, final long n, final int progress) {
        if (this.this$0.coverMediaJson != null && this.this$0.coverMediaJson.optLong("offlineId", 0L) == n) {
            if (this.this$0.coverProgressContainer.getVisibility() != View.VISIBLE) {
                this.this$0.showCoverProgress();
            }
            this.this$0.progressBar.setProgress(progress);
            this.this$0.progressLabel.setText(progress + "%");
        }
        else {
            final CardView cardView = (CardView)this.this$0.cardViewById.get(n);
            if (cardView != null) {
                final CustomImageView customImageView = (CustomImageView)cardView.getChildAt(0);
                if (customImageView != null) {
                    customImageView.showProgress();
                    customImageView.setProgress(progress);
                }
            }
        }
    }
    
    @Override
    public void onMediaUploadSuccess(final Intent obj, final long l) {
        try {
            if (this.this$0.coverMediaJson != null && this.this$0.coverMediaJson.optLong("offlineId", 0L) == l) {
                this.this$0.hideCoverProgress();
                this.this$0.pendingId = obj.getLongExtra("", -1L);
            }
            else {
                final CardView cardView = (CardView)this.this$0.cardViewById.get(l);
                if (cardView != null) {
                    final CustomImageView customImageView = (CustomImageView)cardView.getChildAt(0);
                    if (customImageView != null) {
                        customImageView.hideProgress();
                        // Reload the card from the first strip that knows its media
                        final Iterator<EditorFragment.GalleryStrip> iterator = this.this$0.activeCallbacks.iterator();
                        while (iterator.hasNext()) {
                            final EditorFragment.MediaItem mediaItem = iterator.next().mediaToView.get(cardView);
                            if (mediaItem != null && mediaItem.json != null) {
                                customImageView.loadJson(mediaItem.json, customImageView.getWidth(), customImageView.getHeight(), false).loadWithoutCallback();
                                break;
                            }
                        }
                    }
                }
            }
            this.this$0.runOnUi(() -> {
                this.this$0.updateSaveState();
                this.this$0.refreshMediaState();
            });
        }
        catch (Exception ex) {
            CrashReporter.logException(ex);
        }
    }
    
    @Override
    public void onMediaUploadError(final Intent intent, final long n, final String s) {
        this.refreshCardState(n);
    }
    
    private void refreshCardState(final long n) {
        if (this.this$0.coverMediaJson != null && this.this$0.coverMediaJson.optLong("offlineId", 0L) == n) {
            this.this$0.hideCoverProgress();
        }
        else {
            final CardView cardView = (CardView)this.this$0.cardViewById.get(n);
            if (cardView != null) {
                final CustomImageView customImageView = (CustomImageView)cardView.getChildAt(0);
                if (customImageView != null) {
                    customImageView.hideProgress();
                }
            }
        }
    }
}
