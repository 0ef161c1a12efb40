/*
 * Reads and reshapes item JSON objects. It walks the nested verticalDetail groups to find or count
 * entries, turns cover and step media into a clips list for playback, picks the freshest copy of
 * an item, and builds new item, search-query and video-media objects. Deleting goes through
 * deleteItem, which either calls the delete API or drops an unsynced local copy, and in both cases
 * records ids in the shared deletedIds set that isDeleted and containsDeletedId later read.
 * Session data from SessionManager decides authorship and supplies offline copies.
 */
package com.garralix.android.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.http.helper.ApiCallback;
import com.garralix.android.http.helper.ApiFailure;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiRequest;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.services.AppIndexingService;
import com.garralix.android.util.cache.CraftItemCache;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for various craft related methods
 */
public class ItemHelper {
	/**
	 * Ids of items deleted through deleteItem, holding both remote ids and offline ids in one set;
	 * deleteItem writes to it only inside blocks synchronized on the set itself.
	 */
	public static final HashSet<Long> deletedIds = new HashSet<Long>();
    /**
     * Callback interface for delete item request
     */
    public interface ItemCallback {
        /**
         * local is true when only an unsynced copy was removed and no request was made, in which
         * case response is null; it is false after the server confirmed the delete.
         */
        void onSuccess(boolean local, ApiResponse response);
        void onError(ApiResponse response, ApiFailure failure);
    }

	/**
	 * Returns the first media object found in the item's direction groups, or null.
	 */
	public static JSONObject findFirstMedia(JSONObject itemObject) {
		// Searches groups, then directions, then medias in order and returns the first non-null
		// media object, so an item whose first direction has no media yields media from a later
		// direction or group. Missing or non-object entries at any level are skipped rather than
		// failing.
		if (itemObject != null) {
			JSONObject verticalDetail = itemObject.optJSONObject("verticalDetail");
	        if (verticalDetail != null) {
	            JSONObject dirGroups = verticalDetail.optJSONObject("directionGroups");
	            if (dirGroups != null) {
	            	JSONArray groupsArray = dirGroups.optJSONArray("list");
	                if (groupsArray != null) {
	                	JSONObject group;
	                	JSONArray directionsArray;
	                	JSONObject direction;
	                	JSONArray mediasArray;
	                	JSONObject mediaObject;
	                	int groupSize = groupsArray.length();
	                	int directionsSize;
	                	int mediasSize;
	                	for (int i = 0; i < groupSize; i++) {
	                		group = groupsArray.optJSONObject(i);
	                		if (group != null) {
	                			directionsArray = group.optJSONArray("directions");
	                			if (directionsArray != null) {
	                				directionsSize = directionsArray.length();
		                			for (int j = 0; j < directionsSize; j++) {
		                				direction = directionsArray.optJSONObject(j);
		                				if (direction != null) {
		                					mediasArray = direction.optJSONArray("medias");
		                					if (mediasArray != null) {
		                						mediasSize = mediasArray.length();
		                						for (int k = 0; k < mediasSize; k++) {
		                							mediaObject = mediasArray.optJSONObject(k);
		                							if (mediaObject != null) {
		                								return mediaObject;
		                							}
		                						}
		                					}
		                				}
		                			}
	                			}
	                		}
	                	}
	                }
	            }
	        }
		}
		return null;
	}

    /**
     * Returns the total count of items of the provided group type
     */
	public static int countGroupItems(JSONObject itemObject, String groupType) {
		// Each group counts once, plus the entries inside it; for two groups holding three and one
		// directions the result is 2 + 3 + 1 = 6. An empty groupType, a null item or missing keys
		// give 0.
		int len = 0;
		if (!TextUtils.isEmpty(groupType) && itemObject != null) {
            // Any groupType other than "ingredientGroups" reads its inner entries from
            // "directions".
            String insideArrayKey = "ingredientGroups".equals(groupType) ? "ingredients" : "directions";
            JSONObject verticalDetail = itemObject.optJSONObject("verticalDetail");
            if (verticalDetail != null) {
                JSONObject data = verticalDetail.optJSONObject(groupType);
                if (data != null) {
                    JSONArray list = data.optJSONArray("list");
                    if (list != null) {
                    	int groupSize = list.length();
                    	for (int i = 0; i < groupSize; i++) {
                    		// Counted before the null check, so a list entry that is not an object
                    		// still adds one.
                    		len++;
                    		JSONObject group = list.optJSONObject(i);
                    		if (group != null) {
                    			JSONArray inner = group.optJSONArray(insideArrayKey);
                    			if (inner != null) {
                    				len += inner.length();
                    			}
                    		}
                    	}
                    }
                }
            }
        }
		return len;
	}

    /**
     * Remove item locally, and remote if appropriate
     */
	public static void deleteItem(final Context context, final JSONObject item, final ItemCallback callback) {
		// Only an id above zero sends a server request; otherwise the else branch treats the item
		// as an unsynced local copy.
		if (item.optLong("id", -1) > 0) {
			final long itemId = item.optLong("id", -1);
			final long rootId = item.optLong("rootId", -1);
			ApiHelper.getUnsecured("/api/item/delete.json", "id", item.optLong("id", -1)).enqueue(new ApiCallback() {
				
				@Override
				public void onStart(ApiRequest request) {
					return;
				}
				
				@Override
				public void onSuccess(ApiResponse response) {
					// Local cleanup runs only after the server confirms the delete, so a failed
					// request leaves the offline copy, the cache and deletedIds untouched.
					OfflineCraftHelper.cancelOfflineCraftSave(item);
					SessionManager.getInstance().removeOfflineItemByOfflineId(item.optLong("offlineId", -1));
					// Both the remote id and any positive offline id are recorded, so isDeleted
					// matches a later copy of the item whichever id it carries.
					synchronized (deletedIds) {
						deletedIds.add(itemId);
						long offlineId = item.optLong("offlineId", 0);
						if (offlineId > 0)
							deletedIds.add(offlineId);
					}
					if (itemId > 0) {
						CraftItemCache.getInstance().remove(String.valueOf(itemId));
						AppIndexingService.removeFromIndexUnlessAuthor(item);
					}
					if (context != null)
						BroadcastManagerHelper.triggerItemDelete(context.getApplicationContext(), itemId, rootId, item.optLong("published", 0) > 0);
					if (callback != null)
						callback.onSuccess(false, response);
				}
				
				@Override
				public void onError(ApiResponse response) {
					// The error path does no local cleanup and hands the callback the response
					// together with its own failure.
					if (callback != null)
						callback.onError(response, response.getFailure());
				}
			});
		} else {
			// delete has not been synced - just remove local copy
			OfflineCraftHelper.cancelOfflineCraftSave(item);
			long offlineId = item.optLong("offlineId", -1);
			SessionManager.getInstance().removeOfflineItemByOfflineId(offlineId);
			// No remote id exists here, so the broadcast carries -1 for both the item id and the
			// root id.
			BroadcastManagerHelper.triggerItemDelete(context.getApplicationContext(), -1L, -1L, item.optLong("published", 0) > 0);
			if (offlineId > 0)
				synchronized (deletedIds) {
					deletedIds.add(offlineId);
				}
			if (callback != null)
				callback.onSuccess(true, null);
		}
	}
	
	/**
	 * Iterates through the itemObject and creates an equivalent "clips" object for rendering.
	 * 
	 * @return Object of clips for help viewpager
	 * @throws JSONException 
	 */
	public static JSONObject buildClips(Context context, JSONObject itemObject) throws JSONException {
		// Cover media comes first, followed by every step media in group, direction and media
		// order, each converted by buildMedia.
		if (itemObject == null)
			return null;
		
		JSONObject finalData = new JSONObject();
        JSONArray clipArray = new JSONArray();

        JSONObject coverMedia = itemObject.optJSONObject("coverMedia");
        if (coverMedia != null) {
        	clipArray.put(buildMedia(context, coverMedia));
		}

        JSONObject verticalDetail = itemObject.optJSONObject("verticalDetail");
        if (verticalDetail != null) {
            JSONObject dirGroups = verticalDetail.optJSONObject("directionGroups");
            if (dirGroups != null) {
            	JSONArray groupsArray = dirGroups.optJSONArray("list");
                if (groupsArray != null) {
                	JSONObject group;
                	JSONArray directionsArray;
                	JSONObject direction;
                	JSONArray mediasArray;
                	JSONObject mediaObject;
                	int groupSize = groupsArray.length();
                	int directionsSize;
                	int mediasSize;
                	for (int i = 0; i < groupSize; i++) {
                		group = groupsArray.optJSONObject(i);
                		if (group != null) {
                			directionsArray = group.optJSONArray("directions");
                			if (directionsArray != null) {
                				directionsSize = directionsArray.length();
	                			for (int j = 0; j < directionsSize; j++) {
	                				direction = directionsArray.optJSONObject(j);
	                				if (direction != null) {
	                					mediasArray = direction.optJSONArray("medias");
	                					if (mediasArray != null) {
	                						mediasSize = mediasArray.length();
	                						for (int k = 0; k < mediasSize; k++) {
	                							mediaObject = mediasArray.optJSONObject(k);
	        		                			if (mediaObject != null)
	        		                				clipArray.put(buildMedia(context, mediaObject));
	                						}
	                					}
	                				}
	                			}
                			}
                		}
                	}
                }
            }
        }
        // The result always holds a "clips" array, empty when the item has no cover or step media.
        finalData.put("clips", clipArray);
		return finalData;
	}
	
	/**
	 * Converts one media entry into the clip fields mediaFile, mediaFilePreview, isVideo and
	 * duration; an empty or missing url yields an empty object.
	 */
	public static JSONObject buildMedia(Context context, JSONObject mediaObject) throws JSONException {
		JSONObject data = new JSONObject();
		
		boolean isVideo = mediaObject.optBoolean("isVideo", false);
		String url = mediaObject.optString("url");
		
		if (!TextUtils.isEmpty(url)) {
			long duration;
			if (isVideo) {
				Uri.parse(!url.startsWith("file://") ? CraftApplication.getInstance().getVideoCache().getProxyUrl(url) : url);
				// Video duration is the media's "duration" rounded to the nearest whole number, or
				// 0 when absent; the preview is set only when thumbUrl is present.
				duration = Math.round(mediaObject.optDouble("duration", 0));
				
				String thumbUrl = mediaObject.optString("thumbUrl", null);
				if (thumbUrl != null)
					data.put("mediaFilePreview", thumbUrl);
			} else {
				// Images get a fixed duration of 4000: the original url becomes the preview, and
				// the playback url swaps the "/m/i/" segment for "/m/iv/" and appends "/4000", so
				// ".../m/i/abc" becomes ".../m/iv/abc/4000".
				duration = 4000;
				data.put("mediaFilePreview", url);
				url = url.replace("/m/i/", "/m/iv/") + "/4000";
			}
			
	    	data.put("mediaFile", url);
			data.put("isVideo", isVideo);
			data.put("duration", duration);
		}
		return data;
	}
	
	/**
	 * Returns true if the current user is the author or the item's experience is enabled.
	 */
	public static boolean canEdit(JSONObject itemObject) {
		JSONObject experienceObject = itemObject.optJSONObject("experience");
		
		// A missing "enabled" flag counts as enabled, so any item with an experience object is
		// editable even for a user who is not the author.
		return (ItemHelper.isAuthor(itemObject) || (experienceObject != null && experienceObject.optBoolean("enabled", true) == true));
	}
	
	/**
	 * Tries to add a draft language to the item's existing languages (or create it). Failures are consumed as non-critical.
	 */
	public static void addDraftLanguage(CraftLocale currentLocale, JSONObject itemObject) {
		// A null locale or any JSON failure is logged and leaves the item as it stood at that
		// point.
		try {
			// handle language logic
			JSONObject languages = itemObject.optJSONObject("languages");
			if (languages != null) {
				JSONArray draft = languages.optJSONArray("draft");
				if (draft == null) {
					draft = new JSONArray();
					languages.put("draft", draft);
				}
				String currentLang = currentLocale.toString();
				int size = draft.length();
				// The locale string is appended only if not already present, so repeated calls
				// keep one entry per language.
				if (size > 0) {
					String lang;
					// make sure the language doesn't exist
					boolean exists = false;
					for (int i = 0; i < size; i++) {
						lang = draft.optString(i);
						if (currentLang.equals(lang)) {
							exists = true;
							break;
						}
					}
					
					if (!exists)
						draft.put(currentLang);
				} else {
					draft.put(currentLang);
				}
			} else {
				// With no languages object, one is created holding the locale as its only draft
				// and an empty published list.
				languages = new JSONObject();
				JSONArray draftArray = new JSONArray();
				draftArray.put(currentLocale.toString());
				languages.putOpt("draft", draftArray);
				languages.putOpt("published", new JSONArray());
				itemObject.put("languages", languages);
			}
		} catch (Exception e) {
			CrashReporter.logException(e);
		}
		
	}
	
    /**
     * Takes an item object and determines the freshest copy between the item, the user's offline copies and the
     * item cache
     */
    public static JSONObject resolveLatest(JSONObject itemObject) {
        // Precedence: an offline copy found by offlineId wins, then an offline copy found by
        // remote id, then the cached copy only when its lastUpdated is strictly greater; otherwise
        // the passed object is returned unchanged, null included.
        JSONObject latest = itemObject;
        if (itemObject != null) {
            SessionManager session = SessionManager.getInstance();
            // see if offline version is the freshest, and report it
            JSONObject offlineItem = session.getOfflineItemByOfflineId(itemObject.optLong("offlineId", -1));
            if (offlineItem != null) {
                latest = offlineItem;
            } else if (itemObject.optLong("id", -1) > 0) {
                offlineItem = session.getOfflineItemById(itemObject.optLong("id", -1));
                if (offlineItem != null) {
                    latest = offlineItem;
                } else {
                    JSONObject cached = CraftItemCache.getInstance().findByField("id", itemObject.optLong("id", 0));
                    // With an item lastUpdated of 100 and a cached value of 120 the cached copy is
                    // returned; with equal values the passed item is kept. A missing lastUpdated
                    // reads as 0.
                    if (cached != null && cached.optLong("lastUpdated") > itemObject.optLong("lastUpdated")) {
                        latest = cached;
                    }
                }
            }
        }
        return latest;
    }
	
	/**
	 * Returns true if the item is made by the current user.
	 */
	public static boolean isAuthor(JSONObject itemObject) {
		boolean isAuthor = false;
		if (itemObject != null) {
			JSONObject authorObj = itemObject.optJSONObject("author");
			if (authorObj != null) {
				JSONObject userObj = SessionManager.getInstance().getUser();
				// Authorship compares the "id" fields of the session user and the item's author as
				// ints; with no session user the result is false.
				if (userObj != null && userObj.optInt("id") == authorObj.optInt("id"))
					isAuthor = true;
			}
		}
        return isAuthor;
	}
	
	/**
	 * Determine whether the string represented language is a CJK (Chinese, Japanese, Korean) language.
	 */
	public static boolean isCjkLanguage(String value) {
		// Only the leading characters are tested, so "zh_TW" and "ja" both match, and the
		// comparison is case-sensitive.
		return value != null && (value.startsWith("ja") || value.startsWith("ko") || value.startsWith("zh"));
	}
	
    /**
     * Create a new item object with an offline ID which links directly to the current user
     */
    public static JSONObject createNewItem(String trackingSource) {
        JSONObject newItem = new JSONObject();
        try {
            // The current time in milliseconds serves as the local identifier for an item that has
            // no remote id yet.
            newItem.put("offlineId", System.currentTimeMillis());
            newItem.put("author", SessionManager.getInstance().getUser());
            newItem.put("newCraft", true);
            // _openEditor is set on every new item, while _editorFromTracking is added only when a
            // tracking source is given.
            newItem.put("_openEditor", true);
            if (!TextUtils.isEmpty(trackingSource)) {
                newItem.put("_editorFromTracking", trackingSource);
            }
        } catch (JSONException e) {
            CrashReporter.logException(e);
        }
        return newItem;
    }

    /**
     * @see #createSearchQueryWithSlug(String, String, String, com.garralix.android.common.i18n.CraftLocale, String)
     */
	public static JSONObject createSearchQuery(String query, String label, String link, CraftLocale cLocale) {
		return createSearchQueryWithSlug(query, label, link, cLocale, null);
	}
	/**
	 * Creates a JSONObject that represents searchable metadata.
	 */
	public static JSONObject createSearchQueryWithSlug(String query, String label, String link, CraftLocale cLocale, String slug) {

		// If a put throws, the partly filled object is returned rather than null.
		JSONObject searchObject = null;
		try {
			searchObject = new JSONObject();
			String explore = StringResources.getString(R.string.explore_title, StringUtils.capitalizeWords(label));
            String slugName = slug;
            // With no slug supplied, one is derived from the label through the locale; a supplied
            // slug is used unchanged.
            if (TextUtils.isEmpty(slug)) {
                slugName = StringUtils.slugify(cLocale, label);
            }
			searchObject.put("type", "search_query");
			searchObject.put("query", query);
			searchObject.put("label", explore);
			searchObject.put("title", explore);
			searchObject.put("slug", slugName);
			searchObject.put("url", link);
			if (searchObject.optString("language", null) == null && cLocale != null)
				searchObject.put("language", cLocale.getLanguage());
			// A null locale gives country "us"; otherwise the locale's country is used in lower
			// case.
			searchObject.put("country", (cLocale != null && cLocale.getLocale().getCountry() != null ? cLocale.getLocale().getCountry().toLowerCase() : "us"));
            // Built last so buildMediaUrl receives the object with all other fields already set.
            searchObject.put("imageUrl", ImageHelper.buildMediaUrl(cLocale, searchObject));
		} catch (JSONException e) {
			CrashReporter.logException(e);
		}
		return searchObject;
	}

	/**
	 * Builds a video media object for an enabled experience, or returns null when the experience is missing or disabled.
	 */
	public static JSONObject createVideoMedia(JSONObject item, JSONObject expObject, JSONObject fileObject, String trackingSrc) {
		JSONObject mediaObject = null;
		// optBoolean defaults to false here, so an experience lacking "enabled" yields null,
		// unlike canEdit where a missing flag counts as enabled.
		if (expObject != null && expObject.optBoolean("enabled")) {
			mediaObject = new JSONObject();
			try {
				// The uploaded file supplies id, thumbnail and b64; without it the first step
				// media from findFirstMedia supplies thumbnail and b64, and with neither only url,
				// isVideo and p are set.
				if (fileObject != null) {
					mediaObject.put("id", fileObject.optString("id"));
					mediaObject.put("thumbUrl", fileObject.optString("url"));
					mediaObject.put("b64", fileObject.optString("b64"));
				} else {
					// if no video file exists, fall back on the first image
					JSONObject media = ItemHelper.findFirstMedia(item);
					if (media != null) {
						mediaObject.put("b64", media.optString("b64"));
						mediaObject.put("thumbUrl", media.optString("url"));
					}
				}

				mediaObject.put("url", StringUtils.buildExperienceUrl(expObject, "inapp", trackingSrc));
				mediaObject.put("isVideo", true);
				mediaObject.put("p", 1.3333333730697632f);
			} catch (Exception ex) {
				CrashReporter.logException(ex);
			}
		}
		return mediaObject;
	}

	/**
	 * Whether the item has an experience video that the player can show.
	 */
	public static boolean isPlayable(JSONObject item) {
		// Only the presence of the experience object is checked, not its enabled flag.
		return item.optJSONObject("experience") != null;
	}

	public static boolean isDeleted(JSONObject item) {
		// Missing ids read as 0 and are then ignored, because containsDeletedId only looks up
		// positive ids.
		return containsDeletedId(item.optLong("offlineId", 0), item.optLong("id", 0));
	}

	public static boolean containsDeletedId(long offlineId, long remoteId) {
		// True when either positive id is in deletedIds.
		return (offlineId > 0 && deletedIds.contains(offlineId)) || (remoteId > 0 && deletedIds.contains(remoteId));
	}
}
