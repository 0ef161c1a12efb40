/*
 * Syncs one offline item with the server in the background: it uploads pending media, saves the
 * item, applies pending folder adds and removals, and publishes if asked. Every job shares the
 * "craftItemSave" group, so the job queue runs them one at a time. singleInstanceBy(groupId) stops
 * a duplicate from being queued for the same item. SessionManager keeps a per-item job count,
 * which onAdded raises and onRun and onCancel lower. When the count reaches zero, onRun drops the
 * offline copy and caches the saved item. Failures thrown from a run are retried without limit,
 * with a delay, unless the user has logged out.
 */
package com.garralix.android.jobqueue;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.JobManager;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.birbit.android.jobqueue.TagConstraint;
import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.JsonUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.http.ProgressListener;
import com.garralix.android.http.ProgressListenerAdapter;
import com.garralix.android.http.helper.ApiFailure;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.services.AppIndexingService;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CollectionFolderCache;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.ItemHelper;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.StorageUtils;
import com.garralix.android.util.gcm.NotificationHelper;
import com.garralix.android.views.components.CustomImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SaveCraftJob extends Job {

    /**
     * Read with optLong, so a missing key gives 0. Used as the key for the job count and the
     * offline-item lookup.
     */
    protected Long offlineItemId;

    public SaveCraftJob(JSONObject offlineItem, String groupId) {
        this(offlineItem, groupId, false);
    }

    /**
     * Uses "offlineId" as the id key and priority 1.
     */
    public SaveCraftJob(JSONObject offlineItem, String groupId, boolean persist) {
        this(offlineItem, groupId, "offlineId", 1, persist);
    }

    public SaveCraftJob(JSONObject offlineItem, String groupId, String idKey, int priority, boolean persist, String... moreTags) {
        // Tagged with groupId, any extra tags and "craftItemSave", so cancelByTags can target one
        // item or every save. requireNetwork holds the job until the device is online.
        super(new Params(priority)
                .singleInstanceBy(groupId)
                .groupBy("craftItemSave")
                .requireNetwork()
                .setPersistent(persist)
                .addTags(new String[] { groupId })
                .addTags(moreTags)
                .addTags(new String[] { "craftItemSave" }));

        this.offlineItemId = offlineItem.optLong(idKey);
    }

    @Override
    public void onAdded() {
        // Adds one to this item's job count. onRun and onCancel each take one off again.
        SessionManager.getInstance().addJobCount(offlineItemId.toString(), +1);
    }

    /**
     * Uploads the pending media of the corresponding offline item and saves the item
     */
    @Override
    public void onRun() throws Throwable {
        SessionManager sessionManager = SessionManager.getInstance();

        // Returns without throwing, so the queue treats the run as finished and does not retry it.
        if (!sessionManager.isLoggedIn()) {
            try {
                CrashReporter.logException(new UserNotAuthenticatedException("User is not logged in device[" + SessionManager.getInstance().getDeviceId(getApplicationContext()) + "]"));
            } catch (Throwable t) {
                CrashReporter.logException(t);
            }

        } else {
            JSONObject mediaItem;
            // Read from SessionManager at run time rather than at enqueue time, so the job works
            // on the latest stored edits.
            JSONObject offlineItem = sessionManager.getOfflineItemByOfflineId(offlineItemId);
            // double check in case it was removed before running this job
            if (offlineItem != null) {
                long offlineId = offlineItem.optLong("offlineId", 0);
                long id = offlineItem.optLong("id", 0);

                // Either id may be the one recorded when the item was deleted locally, so both are
                // checked.
                if ((offlineId > 0 && ItemHelper.deletedIds.contains(offlineId)) || (id > 0 && ItemHelper.deletedIds.contains(id))) {
                    return;
                }

                // media
                LinkedHashMap<Long,JSONObject> mediaItems = new LinkedHashMap<>(sessionManager.extractMediaItems(offlineItem, false));
                if (mediaItems != null && mediaItems.size() > 0) {
                    // Counts media without a server id. This is the total in the progress
                    // notification; for example, the second of 3 pending uploads shows 2 of 3.
                    int offlineCount = 0;
                    for (Map.Entry<Long, JSONObject> entry : mediaItems.entrySet()) {
                        if (entry.getValue().optLong("id", -1) <= 0) {
                            offlineCount++;
                        }
                    }

                    int index = 0;
                    for (Map.Entry<Long, JSONObject> entry : mediaItems.entrySet()) {
                        mediaItem = entry.getValue();
                        if (mediaItem.optLong("id", -1) <= 0) {
                            // Effectively final copies for the anonymous listener. index only
                            // advances for media that is actually uploaded.
                            int finalIndex = index;
                            int finalOfflineCount = offlineCount;
                            long mediaId = mediaItem.optLong("offlineId", -1);

                            JSONObject mediaResponse = uploadMedia(mediaId, mediaItem, new ProgressListenerAdapter() {
                                // Created on the first percent callback and reused for later
                                // updates of the same notification.
                                NotificationCompat.Builder progressNotification = null;

                                @Override
                                public void onPercent(int percent) {
                                    progressNotification = NotificationHelper.showProgressNotification(SaveCraftJob.this.getApplicationContext(), offlineId, offlineItem, finalOfflineCount, finalIndex+1, percent, progressNotification);
                                    BroadcastManagerHelper.triggerMediaProgress(SaveCraftJob.this.getApplicationContext(), mediaId, percent);
                                }
                            });

                            if (mediaResponse != null) {
                                // Copies the server's fields, including its id, into the stored
                                // media and saves at once. A retry after a later failure then sees
                                // id > 0 and skips this media.
                                JsonUtils.copyFields(mediaResponse, mediaItem);
                                sessionManager.saveOfflineItem(offlineItem);

                            } else {
                                BroadcastManagerHelper.triggerMediaUploadError(getApplicationContext(), mediaId, "File not found in your phone. Please, try again.");
                                // whoops, file doesnt exist. remove this media item..
                                sessionManager.extractMediaItems(offlineItem, false, mediaItem);
                            }

                            BroadcastManagerHelper.triggerMediaUploadSuccess(getApplicationContext(),mediaItem.optLong("id", -1), mediaId);

                            index++;
                        }
                    }

                    // Removed once every pending upload has been handled.
                    NotificationHelper.cancelProgressNotification(getApplicationContext(), offlineId);
                }

                // remove media for http call
                sessionManager.extractMediaItems(offlineItem, true);

                // save item
                offlineItem.optJSONObject("experience");
                // saveItem throws on failure, which ends this run before any folder, publish or
                // count changes. The retry starts again from the stored item.
                JSONObject projectResponse = saveItem(offlineItem);

                JSONObject experienceResponse = projectResponse.optJSONObject("experience");
                if (experienceResponse != null)
                    offlineItem.put("experience", experienceResponse);

                // No server id yet, so this run created the item.
                boolean isNew = offlineItem.optLong("id", -1) <= 0;

                if (isNew) {
                    // The server ids are adopted so later saves and the folder calls (which use
                    // rootId) refer to the created item.
                    offlineItem.put("id", projectResponse.optLong("id"));
                    offlineItem.put("rootId", projectResponse.optLong("rootId"));
                    // save offline item, faketimeline uses offlineid as primary key
                    // so when ids are created the row added needs to replace the one removed
                    SessionManager.getInstance().saveOfflineItem(offlineItem);
                }
                // update lastUpdated for loadItem's api call
                offlineItem.put("lastUpdated", projectResponse.optLong("lastUpdated"));


                // collection folders
                Set<Long> addedFolderIds = new LinkedHashSet<>();
                Set<Long> removedFolderIds = new LinkedHashSet<>();
                // Read before saveCollections, which saves the item and clears the pending lists.
                final JSONArray pendingPersonalFolders = offlineItem.optJSONArray("personalFolderIds");
                // Adds are sent before removals.
                saveCollections(offlineItem, "pendingAddPersonalFolders", false, addedFolderIds);
                saveCollections(offlineItem, "pendingDeletePersonalFolders", true, removedFolderIds);

                if (addedFolderIds.size() > 0 || removedFolderIds.size() > 0) {
                    Set<Long> personalFolders = null;

                    if (pendingPersonalFolders != null) {
                        personalFolders = JsonUtils.toLongSet(pendingPersonalFolders);
                    }
                    if (personalFolders == null) {
                        personalFolders = new LinkedHashSet();
                    }

                    // Removals are applied first and adds second, so an id in both sets ends up
                    // present. For example, {1,2} with added {3} and removed {2} gives {1,3}.
                    personalFolders.removeAll(removedFolderIds);
                    personalFolders.addAll(addedFolderIds);

                    offlineItem.put("personalFolderIds", JsonUtils.toJsonArray(personalFolders));
                    SessionManager.getInstance().saveOfflineItem(offlineItem);
                }

                // publish item only after saving it successfully
                if (offlineItem.optBoolean("pendingPublish", false) == true) {
                    JSONObject coverMedia = offlineItem.optJSONObject("coverMedia");
                    if(coverMedia != null && coverMedia.optLong("id", 0) > 0) {
                        // publishItem throws on a non-200 failure, which leads to a retry. A
                        // failure with status 200 comes back in second.
                        Pair<JSONObject, ApiFailure> publishItemPair = publishItem(offlineItem);

                        if (publishItemPair.second != null) {
                            // failed to publish, make pendingPublish false, so it appears in drafts
                            offlineItem.put("pendingPublish", false);
                            SessionManager.getInstance().saveOfflineItem(offlineItem);

                            String message = StringResources.getString(R.string.failure_message_publishing_item, offlineItem.optString("title"), publishItemPair.second.message);
                            NotificationHelper.showPublishNotification(getApplicationContext(), 1, message, offlineItem);

                        } else {
                            JSONObject publishItem = publishItemPair.first;
                            offlineItem.put("pendingPublish", false);
                            offlineItem.put("published", publishItem.optLong("published"));
                            // Marks the item to be saved again below if other jobs for it are
                            // still pending.
                            isNew = true;

                            String title = offlineItem.optString("title");
                            NotificationHelper.showPublishNotification(getApplicationContext(), 2, title, offlineItem);

                            // trigger publish to trigger the UI update
                            BroadcastManagerHelper.triggerItemPublished(getApplicationContext(), offlineItem);
                        }

                    } else {
                        String title = offlineItem.optString("title");
                        String errorMessage = StringResources.getString(R.string.cover_photo);
                        String message = StringResources.getString(R.string.failure_message_publishing_item, title, errorMessage);
                        NotificationHelper.showPublishNotification(getApplicationContext(), 1, message, offlineItem);

                        try {
                            JSONObject author = offlineItem.optJSONObject("author");
                            String authorName = author != null ? author.optString("username") : "";
                            String authorId = author != null ? author.optString("id") : "";
                            CrashReporter.logException(new CoverPhotoMissingException("cover media missing on save - user["+authorName+"] userId["+authorId+"] projectId["+offlineItem.optString("craftItemId")+"] project["+offlineItem.optString("title")+"] "));
                        } catch (Exception e) {
                            CrashReporter.logException(e);
                        }
                    }
                }

                // If the job queue's count() returns 0 while this count is still above 0, the count is
                // zeroed by adding its negative, e.g. 2 + (-2).
                int jobCountResponse = sessionManager.addJobCount(offlineItemId.toString(), -1);

                // this is the last job, remove offline item
                int jobCount = CraftApplication.getInstance().getJobQueue().count();
                // The queue's count is compared with zero; if it is empty, the remaining count is
                // cancelled out.
                if (jobCountResponse > 0 && CraftApplication.getInstance().getJobQueue().count() == 0) {
                    jobCountResponse  = sessionManager.addJobCount(offlineItemId.toString(), -jobCountResponse);
                }

                // pending changes, item has two versions (loaded, offline)
                if (jobCountResponse > 0) {
                    // on first save of a offlinecraftitem, we should add it
                    // as an offline item since let people edit.
                    if (isNew)
                        sessionManager.saveOfflineItem(offlineItem);

                } else {
                    // remove offline item
                    sessionManager.removeOfflineItem(offlineItem);

                    // no pending changes, put item info cache
                    // handle this new situation after adding offlineItem changes
                    long rootId = offlineItem.optLong("id", 0);
                    // Caching and indexing need a server id.
                    if (rootId > 0) {
                        com.garralix.android.util.cache.CraftItemCache.getInstance().put(String.valueOf(rootId), offlineItem);
                        AppIndexingService.indexSearchOrCraftItem(offlineItem);
                        AppIndexingService.indexUrlAction(offlineItem, "AddAction");

                    }
                }

                // trigger item update
                BroadcastManagerHelper.triggerItemUpdate(getApplicationContext(), offlineItem, offlineItemId);
            }
        }
    }

    /**
     * Upload media onto server
     */
    protected JSONObject uploadMedia(Long offlineItemId, JSONObject mediaItem, ProgressListener progressListener) throws Throwable {
        // Looks up the local file behind "url" and uploads it. It returns the server's media JSON,
        // or null when the file is missing, which the caller treats as a removed item. The
        // offlineItemId parameter receives the media's offlineId from onRun and shadows the field.
        long now = System.currentTimeMillis();
        File file = null;
        JSONObject media = null;
        String imageUrl = mediaItem.optString("url");

        file = StorageUtils.getFileFromUriString(getApplicationContext(), imageUrl);
        // A path that resolves but does not exist counts as missing.
        if (file != null && file.exists() == false) {
            file = null;
        }

        if (file == null) {
            CrashReporter.logException(new FileNotFoundException("saveMedia.failure: couldnt find file " + imageUrl));

        } else {
            // mediaType defaults to 2 when absent and is passed to the upload call.
            int type = mediaItem.optInt("mediaType", 2);
            ApiResponse response = ApiHelper.uploadFile(file, type, progressListener).loadResponse();
            if (response.getFailure() != null) {
                BroadcastManagerHelper.triggerMediaUploadError(getApplicationContext(), offlineItemId, response.getFailure().message);
                // Throwing makes the job retry. Media uploaded earlier in the same run are already
                // saved with their ids, so they are not sent again.
                throw new SaveMediaException("saveMedia.failure: " + response.getFailure().message);
            }

            // assert success
            media = response.getResult();
            if (media == null) {
                // A success with no result object is also treated as a failure to retry.
                throw new SaveMediaException("saveMedia.failure: api returned 200 but object is null!!!");
            }
        }

        return media;
    }

    /**
     * Saves the craft item on the server
     */
    protected JSONObject saveItem(JSONObject offlineItem) throws Throwable {
        // The post parameters are built from the whole offline item. On failure, the exception
        // records status, time, item id, user, message and raw body for the crash report.
        ApiResponse response = ApiHelper.post("/api/secure/item/save.json", ApiHelper.buildVideoParams(offlineItem)).loadResponse();
        JSONObject json = response.getJson();

        if (response.getFailure() != null) {
            throw new SaveCraftItemException("saveCraftItem.failure: " +
                    "statusCode["+response.statusCode+"] " +
                    "time["+response.requestTimeMs+"] " +
                    "craftItemId["+offlineItem.optLong("id")+"] " +
                    "user["+SessionManager.getInstance().getUserId()+"] " +
                    "msg["+response.getFailure().message+"] response["+response.getText()+"]");
        }

        JSONObject result = response.getResult();
        return result;
    }

    /**
     * Sends each entry of the named pending array to the folder save or delete endpoint under the
     * item's rootId. It adds the ids that succeeded to successfullCollectionIds and updates
     * CollectionFolderCache. Failures are logged, never thrown, so they do not cause a retry.
     */
    public void saveCollections(JSONObject offlineItem, String attributeName, boolean deleteCollection, Set<Long> successfullCollectionIds) throws Throwable {
        JSONArray array = offlineItem.optJSONArray(attributeName);
        if (array != null && array.length() > 0) {
            // -1 when the item has no rootId yet.
            long parentId = offlineItem.optLong("rootId", -1);
            int length = array.length();
            for (int i = 0; i < length; i++) {
                JSONObject collectionItem = array.optJSONObject(i);
                if (collectionItem != null) {
                    long collectionId = collectionItem.optLong("id", -1);
                    ApiResponse response = updateCollectionItem(collectionId, parentId, deleteCollection);

                    if (response.getFailure() == null) {
                        // successfully saved on server
                        successfullCollectionIds.add(collectionId);

                        if (deleteCollection) {
                            CollectionFolderCache.removeRootItem(parentId, collectionItem, offlineItem.optJSONObject("coverMedia"));

                        } else {
                            // Checked first so the cache does not get the same item twice.
                            if (CollectionFolderCache.containsItemInParent(collectionId, parentId) == false)
                                CollectionFolderCache.addRootItem(parentId, collectionItem);
                        }

                    } else {
                        try {
                            // a 505 failure is treated as a success
                            if (deleteCollection) {
                                // For deletes, code 505 also adds the id to the success set.
                                if (response.getFailure().code == 505) {
                                    // handle this as success
                                    successfullCollectionIds.add(collectionId);

                                } else {
                                    // Any code other than 505 throws here, and the catch below
                                    // logs it. This means the notification lines are reached only
                                    // when the code is 505.
                                    throw new SaveCollectionException("recoverable failure deleting folder from server craftItemId[" + offlineItemId + "] collectionId[" + collectionId + "] " + response.getFailure().message);
                                }

                            } else if (!deleteCollection) {
                                if (response.getFailure().code != 505)
                                    throw new SaveCollectionException("recoverable failure adding to collection from server craftItemId["+offlineItemId+"] collectionId[" + collectionId + "] " + response.getFailure().message);
                            }

                            String message = StringResources.getString(deleteCollection ? R.string.failure_message_removing_item_from_collection : R.string.failure_message_adding_item_to_collection, offlineItem.optString("title"), collectionItem.optString("name"));
                            NotificationHelper.showCollectionNotification(getApplicationContext(), message, collectionId, offlineItem);

                        } catch (Exception e) {
                            CrashReporter.logException(e);
                        }
                    }
                }
            }

            // org.json removes a key set to null. The pending list is cleared even when some
            // entries failed, so they are not sent again.
            offlineItem.put(attributeName,null);

            // save offline item, faketimeline uses offlineid as primary key
            // so when ids are created the row added needs to replace the one removed
            SessionManager.getInstance().saveOfflineItem(offlineItem);
        }
    }

    protected Pair<JSONObject, ApiFailure> publishItem(JSONObject offlineItem) throws Throwable {
        // A failure with a non-200 status throws so the job retries. A failure returned with 200
        // is handed back in the pair's second slot. On success, analytics are logged and any error
        // in doing so is only reported.
        ApiResponse response = ApiHelper.getUnsecured("/api/secure/item/publish.json", "itemId", offlineItem.optLong("id"), "publish", "true").loadResponse();
        JSONObject json = response.getJson();

        if (response.getFailure() != null) {
            if (response.statusCode != 200) {
                throw new PublishCraftException("Failed to publish item "+offlineItem.optLong("id")+" "+response.getFailure().toString());
            }
            return Pair.create(null, response.getFailure());
        }

        try {
            long id = offlineItem.optLong("rootId", 0);

            int folderCount = 0;
            // Number of folders holding the item, looked up in the cache by rootId.
            Set<Long> folderIds = CollectionFolderCache.itemParentIds.get(id);
            if (folderIds != null)
                folderCount = folderIds.size();

            String translatedFrom = offlineItem.optString("translatedFrom");
            JSONObject coverMedia = offlineItem.optJSONObject("coverMedia");

            String coverMediaUrl =  null;
            if(coverMedia != null) {
                coverMediaUrl =  coverMedia.optString("url");
            }

            int directionsCount = ItemHelper.countGroupItems(offlineItem, "directionGroups");
            int materialsCount = ItemHelper.countGroupItems(offlineItem, "ingredientGroups");

            // Alternating attribute names and values for the analytics events below.
            Object attributes[] = new Object[] {
                    "Item ID", offlineItem.optLong("id"),
                    "Item Root ID", id,
                    "Item Has Photo", coverMedia != null,
                    "Item Has Video Cover", (coverMediaUrl != null && CustomImageView.isVideoUrl(coverMediaUrl)),
                    "Translated From", translatedFrom,
                    "Item Directions Count", directionsCount,
                    "Item Materials Count", materialsCount,
                    "Item Collections Count", folderCount,
                    "Language", offlineItem.optJSONObject("languageTag")
            };

            AnalyticsHelper.logEventAsync("Item Published", attributes);
            AnalyticsHelper.logEventAsync("Purchase", attributes);
        } catch (Throwable t) {
            CrashReporter.logException(t);
        }

        JSONObject result = response.getResult();
        return Pair.create(result, null);
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {
        // Lowers the job count so a cancelled job does not leave the item looking busy. The count
        // after the change goes into the log.
        int count = SessionManager.getInstance().addJobCount(offlineItemId.toString(), -1);
        CrashReporter.logException(new CancelJobException("cancelReason: " + cancelReason + " " + throwable + " count:" + count, throwable));
    }

    @Override
    protected int getRetryLimit() {
        // Retries are not limited by count; shouldReRunOnThrowable decides instead.
        return Integer.MAX_VALUE;
    }

    @Override
    protected RetryConstraint shouldReRunOnThrowable(@NonNull Throwable throwable, final int runCount, final int maxRunCount) {
        // Every failed run is reported with its run count and cause.
        CrashReporter.logException(new ShouldReRunJobException("runCount: " + runCount + " maxRunCount: " + maxRunCount + " cause: " + (throwable != null ? throwable.getClass().getSimpleName() : ""), throwable));

        // if we should just stop trying to run the job..
        try {
            SessionManager sessionManager = SessionManager.getInstance();
            // A logged-out user cancels the job. If the check itself throws, the error is logged
            // and the job retries.
            if(!sessionManager.isLoggedIn()) {
                return RetryConstraint.CANCEL;
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }

        RetryConstraint retryConstraint = new RetryConstraint(true);
        // The delay is 5 s for the first 50 runs and 15 s after that; for example, run 51 waits 15
        // s.
        retryConstraint.setNewDelayInMs(runCount > 50 ? 15 * 1000L : 5 * 1000L);
        return retryConstraint;
    }

    /**
     * cancel jobs by tags
     */
    public static void cancelByTags(JobManager jobManager, String... tags) {
        // TagConstraint.ANY cancels each job carrying at least one of the tags.
        jobManager.cancelJobsInBackground(null, TagConstraint.ANY, tags);
    }

    protected void deleteLocalMedia(String url) {
        // An empty url does nothing. A missing file is logged, and deletion is still attempted
        // whenever a File was resolved.
        if(!TextUtils.isEmpty(url)) {
            try {
                File file = StorageUtils.getFileFromUriString(getApplicationContext(), url);
                if (file == null || !file.exists()) {
                    CrashReporter.logException(new MediaFileNotFoundException("saveMedia.failure: couldnt find file"));
                }
                if (file != null) {
                    file.delete();
                }
            } catch (Exception e) {
                // Errors are logged and swallowed, so a failed local delete does not cause a
                // retry.
                CrashReporter.logException(e);
                Log.e("craft", e.getLocalizedMessage(), e);
            }
        }
    }

    protected ApiResponse updateCollectionItem(long id, long craftItemRootId, boolean removeItem) throws Throwable {
        // One endpoint adds the item to a folder and the other removes it from one. The response
        // is returned as is, and the caller checks its failure.
        ApiResponse response = ApiHelper.getUnsecured("/api/secure/collection/item/" + (removeItem ? "delete" : "save") + ".json", "folderId", id, "craftItemRootId",  craftItemRootId).loadResponse();
        JSONObject json = response.getJson();
        return response;
    }

    /**
     * These exception types label crash reports and retry causes, so each kind of failure can be
     * told apart.
     */
    static class UserNotAuthenticatedException extends Exception {
        public UserNotAuthenticatedException(String message) { super(message); }
    }

    static class CoverPhotoMissingException extends Exception {
        public CoverPhotoMissingException(String message) { super(message); }
    }

    static class SaveCraftItemException extends Exception {
        public SaveCraftItemException(String message) { super(message); }
    }

    static class MediaFileNotFoundException extends Exception {
        public MediaFileNotFoundException(String message) { super(message); }
    }

    static class SaveMediaException extends Exception {
        public SaveMediaException(String message) { super(message); }
    }

    static class SaveCollectionException extends Exception {
        public SaveCollectionException(String message) { super(message); }
    }

    static class PublishCraftException extends Exception {
        public PublishCraftException(String message) { super(message); }
    }

    static class CancelJobException extends Exception {
        public CancelJobException(String message, Throwable throwable) { super(message, throwable); }
    }

    static class ShouldReRunJobException extends Exception {
        public ShouldReRunJobException(String message, Throwable throwable) { super(message, throwable); }
    }
}
