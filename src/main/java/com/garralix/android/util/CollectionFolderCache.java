/*
 * Keeps an in-memory, process-wide cache of collection folders held as JSON objects, plus indexes
 * that link root item ids to the folders that hold them and to folder types. replaceFolders
 * rebuilds everything from a full list. addFolder, addRootItemFull, removeRootItemFull and
 * updateCoverMedia then change the cached folders and their indexes in place, and most of them
 * broadcast a collections update afterwards. Type 2 is the type isSavedRoot checks and type 4 the
 * one isOwnedRoot checks. The folder list is saved through SessionManager after bulk and folder
 * changes. Invite redemption and sharing call the API and then feed their results back into this
 * cache.
 */
package com.garralix.android.util;

import android.app.Activity;
import android.content.Context;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.CollectionItemsActivity;
import com.garralix.android.common.JsonUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.http.helper.ApiCallback;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiRequest;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.services.ApiService;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionFolderCache {
	public static boolean initialized = false;
	public static final LinkedList<JSONObject> pendingObjects = new LinkedList<>();
	/**
	 * Master folder list that findFolderById scans and syncCache saves; replaceFolders makes the
	 * caller's own list this field, and resetCaches swaps in a fresh one.
	 */
	public static List<JSONObject> folders = new ArrayList<>();
	/**
	 * Keyed by root item id, each value holding the ids of the folders that contain that root,
	 * with the most recently added folder first.
	 */
	public static Map<Long, Set<Long>> itemParentIds = new HashMap<>();
	public static Set<Long> knownRootIds = new HashSet<>();
	/**
	 * Read by containsMedia and removeMedia only; no method here puts entries into it.
	 */
	public static Map<Long, Set<Long>> mediaFolderIds = new HashMap<>();
	/**
	 * Types 2 and 4 are pre-seeded so that isOwnedRootId, containsRootOfType and resetCaches can
	 * call get without a null check; other types get a set on first use in addRootItemFull.
	 */
	public static Map<Integer, Set<Long>> rootIdsByFolderType = new HashMap<Integer, Set<Long>>() {{
		put(2, new LinkedHashSet<Long>());
		put(4, new LinkedHashSet<Long>());
	}};
	/**
	 * Folders grouped by their folderType for getFoldersByType, kept in display order with the
	 * most recently touched folder at index 0.
	 */
	public static Map<Integer, List<JSONObject>> foldersByType = new HashMap<Integer, List<JSONObject>>() {{
		put(2, new ArrayList<JSONObject>());
		put(4, new ArrayList<JSONObject>());
	}};

	public static boolean isOwnedByRootId(JSONObject jo){
		// A missing rootId reads as 0, which is then looked up like any other id.
		return isOwnedRoot(jo.optLong("rootId"));
	}

	public static boolean isOwnedRoot(long rootId){
		return containsRootOfType(4, rootId);
	}

	public static boolean isSavedObject(JSONObject jo) {
		// A null folder counts as not saved.
		return jo == null ? false : isSavedRoot(jo.optLong("rootId"));
	}

	public static boolean isSavedRoot(long rootId) {
		return containsRootOfType(2, rootId);
	}

	public static boolean hasCachedObject(long id) {
		return findFolderById(id) != null;
	}

	/**
	 * Looks up the set stored in itemParentIds under the second argument, so the result is false
	 * whenever no set exists for that key.
	 */
	public static boolean containsItemInParent(Long itemId, Long folderId) {
		boolean res = false;
		Set<Long> set = itemParentIds.get(folderId);
		if (set != null) {
			res = set.contains(itemId);
		}
		return res;
	}

	public static boolean isOwned(JSONObject folder) {
		boolean owned = false;
		if (folder != null) {
			owned = isOwnedRootId(folder.optLong("rootId"));
		}
		return owned;
	}

	public static boolean isOwnedRootId(Long rootId) {
		return rootIdsByFolderType.get(4).contains(rootId);
	}

	/**
	 * Rebuilds the cache in order: reset the indexes, adopt the list, save it, rebuild the type
	 * lists, then register each folder's root ids. Roots are added with modifyJson false because
	 * the ids come from the folder's own craftItemRootIds, and with notify false so there is only
	 * one broadcast at the end.
	 */
	public static void replaceFolders(Context context, List<JSONObject> folderList) {
		resetCaches();
		final List<JSONObject> useFolders = folderList;
		folders = useFolders;
		syncCache();
		synchronized (folders) {
			foldersByType.get(2).clear();
			foldersByType.get(4).clear();
			for (final JSONObject jo : folders) {
				indexFolder(jo);

				final JSONArray rootIds = jo.optJSONArray("craftItemRootIds");
				if (rootIds != null) {
					for (int j = 0, jl = rootIds.length(); j < jl; j++) {
						// Entries that cannot be read as a long give -1 and are skipped.
						final long rootId = rootIds.optLong(j, -1);
						if (rootId != -1) {
							try {
								// A failure for one root is swallowed so that the remaining roots
								// and folders are still indexed.
								addRootItemFull(rootId, jo, null, false, false);
							} catch (Exception e) {

							}
						}
					}
				}
			}
		}

		// Insert the follow placeholder when there are no saved collections
		List<JSONObject> savedFolders = foldersByType.get(2);
		if (savedFolders == null) {
			savedFolders = new ArrayList<>();
			foldersByType.put(2, savedFolders);
		}
		// The placeholder is appended to folders and to the type index but not to itemParentIds or
		// the root sets.
		if (savedFolders.size() == 0) {
			final JSONObject placeholder = FollowItemUtil.createFavoriteBoardPlaceholder();
			indexFolder(placeholder);
			folders.add(placeholder);
		}
		BroadcastManagerHelper.triggerCollectionsUpdate(context);
	}

	/**
	 * Does nothing and broadcasts nothing if a folder with a matching id is already cached. If the
	 * only cached folder is a placeholder of the same folderType, jo is merged into that
	 * placeholder. Otherwise jo is put first in both folders and its type list. Afterwards it
	 * broadcasts and saves.
	 */
	public static void addFolder(final Context context, final JSONObject jo) {
		synchronized (folders) {
			boolean replacedPlaceholder = false;
			for (JSONObject folder : folders) {
				final long currentId = folder.optLong("", 0);
				final long newId = jo.optLong("", -1);
				if (currentId == newId) {
					return;
				}
			}

			// if only a placeholder remains, replace it
			if (folders.size() == 1) {
				try {
					final JSONObject current = folders.get(0);
					// only replace a placeholder of the same folder type
					if (current != null && current.optBoolean("_placeholder", false) &&
							jo.optInt("folderType", -1) == current.optInt("folderType", 0)) {
						// Clears the flag first, then copies jo's fields over the placeholder
						// while keeping the placeholder's own root ids and covers, which are saved
						// beforehand and put back afterwards.
						current.put("_placeholder", false);
						final JSONArray rootIds = current.optJSONArray("craftItemRootIds");
						final JSONArray coverMedias = current.optJSONArray("coverMedias");
						JsonUtils.copyFields(jo, current);
						current.put("craftItemRootIds", rootIds);
						current.put("coverMedias", coverMedias);
						replacedPlaceholder = true;
					} else {
						replacedPlaceholder = false;
					}
				} catch (Exception e) {
					CrashReporter.logException(e);
				}
			}

			if (!replacedPlaceholder) {
				folders.add(0, jo);
				addToIndex(jo, 0);
			}
		}
		BroadcastManagerHelper.triggerCollectionsUpdate(context);
		syncCache();
	}

	private static void indexFolder(final JSONObject jo) {
		addToIndex(jo, -1);
	}

	/**
	 * A pos of -1 appends; any other value inserts at that index, so addFolder's 0 puts the folder
	 * at the front of its type list.
	 */
	private static void addToIndex(final JSONObject jo, final int pos) {
		synchronized (foldersByType) {
			final int folderType = jo.optInt("folderType");
			List<JSONObject> array = foldersByType.get(folderType);
			if (array == null) {
				array = new ArrayList<>();
				// Creates the list for a type not seen before, so folders of any type can be
				// indexed.
				foldersByType.put(folderType, array);
			}
			if (pos != -1) {
				array.add(pos, jo);
			} else {
				array.add(jo);
			}
		}
	}

	public static boolean containsMedia(final JSONObject mediaJson, Long folderId) {
		boolean res = false;
		final Set<Long> folderIds = mediaFolderIds.get(folderId);
		if (folderIds != null) {
			res = folderIds.contains(mediaJson.optLong(""));
		}
		return res;
	}

	public static void removeMedia(final JSONObject mediaJson, Long folderId) {
		synchronized (mediaFolderIds) {
			final Set<Long> folderIds = mediaFolderIds.get(folderId);
			if (folderIds != null) {
				folderIds.remove(mediaJson.optLong(""));
			}
		}
	}

	public static void addRootItem(final Long rootId, final JSONObject folder) throws JSONException {
		addRootItem(rootId, folder, true);
	}

	public static void addRootItem(final Long rootId, final JSONObject folder, final boolean updateJson) throws JSONException {
		addRootItem(rootId, folder, null, updateJson);
	}

	public static void addRootItem(final Long rootId, final JSONObject folder, final JSONObject coverMediaFromRoot) throws JSONException {
		addRootItem(rootId, folder, coverMediaFromRoot, true);
	}

	/**
	 * Returns a new set rather than changing the one passed in, so callers must store the result.
	 * For {5,7} and 9 it gives {9,5,7}. An id already present moves to the front, because its
	 * first occurrence in the list wins: {7,5} with 5 gives the list [5,7,5] and the set {5,7}.
	 */
	public static Set<Long> prependId(final Set<Long> set, final Long eid) {
		final List<Long> largeEventIds = new ArrayList<>(set);
		largeEventIds.add(0, eid);
		return new LinkedHashSet<>(largeEventIds);
	}

	public static void addRootItem(final Long rootId, final JSONObject folder, final JSONObject coverMediaFromRoot, final boolean modifyJson) throws JSONException {
		addRootItemFull(rootId, folder, coverMediaFromRoot, modifyJson, true);
	}

	/**
	 * Registers rootId under folder in itemParentIds, knownRootIds and the root set for the
	 * folder's type, placing it at the front of each ordered set. With modifyJson it also puts the
	 * id and any cover first in the folder JSON. With notify it moves the folder to the front of
	 * its type list and broadcasts.
	 */
	public static void addRootItemFull(final Long rootId, final JSONObject folder, final JSONObject coverMediaFromRoot, final boolean modifyJson, final boolean notify) throws JSONException {
		synchronized (itemParentIds) {
			final Long folderId = folder.optLong("");
			final int folderType = folder.optInt("folderType");

			knownRootIds.add(rootId);

			Set<Long> folderIds = itemParentIds.get(rootId);
			if (folderIds == null) {
				folderIds = new HashSet<>();
				itemParentIds.put(rootId, folderIds);
			}
			// The empty HashSet put just above is replaced by the LinkedHashSet from prependId,
			// which keeps the newest folder first.
			itemParentIds.put(rootId, prependId(folderIds, folderId));

			Set<Long> rootIds = rootIdsByFolderType.get(folderType);
			if (rootIds == null) {
				rootIds = new LinkedHashSet<>();
				rootIdsByFolderType.put(folderType, rootIds);
			}
			rootIdsByFolderType.put(folderType, prependId(rootIds, rootId));

			if (modifyJson) {
				final JSONArray rootIdsJson = new JSONArray();
				// The new root id goes into a fresh array before the existing ids, so it ends up
				// first.
				rootIdsJson.put(rootId);
				JsonUtils.appendAll(folder.optJSONArray("craftItemRootIds"), rootIdsJson);
				folder.put("craftItemRootIds", rootIdsJson);

				// add coverMedias
				if (coverMediaFromRoot != null) {
					try {
						JSONArray covers = folder.optJSONArray("coverMedias");
						if (covers == null) {
							final JSONArray coversArray = new JSONArray();
							coversArray.put(coverMediaFromRoot);
							folder.put("coverMedias", coversArray);
						} else if (covers.length() >= 0) {
							final int coverCount = covers.length();
							// Puts the new cover before the old ones: with covers [a,b] and new
							// cover c the result is [c,a,b].
							final JSONArray coversArray = new JSONArray();
							coversArray.put(coverMediaFromRoot);
							for (int i = 0; i < coverCount; i++) {
								coversArray.put(covers.optJSONObject(i));
							}
							folder.put("coverMedias", coversArray);
						}
					} catch (Exception e) {
						CrashReporter.logException(e);
					}
				}
			}

			if (notify) {
				synchronized (foldersByType) {
					List<JSONObject> array = foldersByType.get(folderType);
					if (array != null) {
						// Matches by equals on the same JSONObject instance, so a copy of the
						// folder is not found and nothing is moved.
						final int pos = array.indexOf(folder);
						if (pos != -1) {
							final JSONObject o = array.get(pos);
							array.remove(pos);
							array.add(0, o);
						}
					}
				}
			}
			if (notify) {
				BroadcastManagerHelper.triggerCollectionsUpdate(CraftApplication.getInstance());
			}

		}
	}

	/**
	 * Takes the item's root out of every folder that holds it, using that item's coverMedia, with
	 * notify off, and then sends one broadcast. Items without a positive rootId are ignored.
	 */
	public static void refreshCoverMedia(final JSONObject item) {
		if (item != null) {
			final long rootId = item.optLong("rootId", 0);
			if (rootId > 0L) {
				synchronized (itemParentIds) {
					final Set<Long> folderIds = itemParentIds.get(rootId);
					if (folderIds != null) {
						synchronized (folderIds) {
							// iterate over a copy, removing the item changes the set
							for (Long fid : new ArrayList<>(folderIds)) {
								if (fid == null) {
									continue;
								}
								// Folder ids with no cached folder are skipped, and their entries
								// stay in the set.
								final JSONObject folder = findFolderById(fid);
								if (folder != null) {
									removeRootItemFull(rootId, folder, item.optJSONObject("coverMedia"), false);
								}
							}
						}
						BroadcastManagerHelper.triggerCollectionsUpdate(CraftApplication.getInstance());
					}
				}
			}
		}
	}

	public static void removeRootItem(final Long rootId, final JSONObject folder, final JSONObject coverMediaFromRoot) {
		removeRootItemFull(rootId, folder, coverMediaFromRoot, true);
	}

	/**
	 * Reverses addRootItemFull for one folder. It drops the folder id from the root's set, and
	 * forgets the root entirely once no folder holds it. It filters the id out of craftItemRootIds
	 * and removes the matching cover by id. It then removes the root from its type's set when no
	 * remaining folder of that type holds it. Any exception in the JSON part is logged and the
	 * rest of that block is skipped.
	 */
	public static void removeRootItemFull(final Long rootId, final JSONObject folder, final JSONObject coverMediaFromRoot, final boolean notify) {
		synchronized (itemParentIds) {
			final Long folderId = folder.optLong("");
			final Set<Long> folderIds = itemParentIds.get(rootId);
			if (folderIds != null) {
				folderIds.remove(folderId);
				if (folderIds.size() <= 0) {
					knownRootIds.remove(rootId);
					itemParentIds.remove(rootId);
				}
			}
			try {
				final JSONArray rootIdsJson = folder.optJSONArray("craftItemRootIds");
				final JSONArray newRootIdsJson = new JSONArray();
				for (int i = 0, len = rootIdsJson.length(); i < len; i++) {
					long id = rootIdsJson.optLong(i);
					if (id != rootId) {
						newRootIdsJson.put(id);
					}
				}
				folder.put("craftItemRootIds", newRootIdsJson);

				if (coverMediaFromRoot != null) {
					JSONArray covers = folder.optJSONArray("coverMedias");
					if (covers != null && covers.length() > 0) {
						final int coverCount = covers.length();
						final Long coverId = coverMediaFromRoot.optLong("");
						final JSONArray newCovers = new JSONArray();
						for (int i = 0; i < coverCount; i++) {
							final JSONObject obj = covers.optJSONObject(i);
							if (obj.optLong("") != coverId) {
								newCovers.put(obj);
							}
						}
						folder.put("coverMedias", newCovers);
					}
				}

				final int folderType = folder.optInt("folderType");
				// Counted after this folder was removed above. If root 10 is in folder A (type 2)
				// and folder B (type 4), removing it from A gives a type-2 count of 0, so 10
				// leaves the type-2 set but stays in the type-4 set.
				final int rootChildCount = countFoldersOfType(rootId, folderType);
				final Set<Long> rootSet = rootIdsByFolderType.get(folderType);
				if (rootChildCount <= 0) {
					rootSet.remove(rootId);
				}
			} catch (Exception e) {
				CrashReporter.logException(e);
			}

			if (notify) {
				BroadcastManagerHelper.triggerCollectionsUpdate(CraftApplication.getInstance());
			}
		}
		// Runs after the lock is released, on every call, whether or not notify is set.
		syncCache();
	}

	/**
	 * A linear scan that returns the first folder whose id matches, or null for a null id or no
	 * match.
	 */
	public static JSONObject findFolderById(Long folderId) {
		JSONObject folder = null;
		if (folderId != null) {
			for (JSONObject jo : folders) {
				final long id = jo.optLong("");
				if (id == folderId) {
					folder = jo;
					break;
				}
			}
		}
		return folder;
	}

	public static List<JSONObject> getFoldersByType(int type) {
		return foldersByType.get(type);
	}

	/**
	 * Replaces the folder list, itemParentIds and knownRootIds with new empty collections, but
	 * clears the type-2 and type-4 root sets in place. Root sets of other types, foldersByType and
	 * mediaFolderIds are left as they are.
	 */
	public static void resetCaches() {
		folders = new ArrayList<>();
		itemParentIds = new HashMap<>();
		knownRootIds = new HashSet<>();
		rootIdsByFolderType.get(2).clear();
		rootIdsByFolderType.get(4).clear();
	}

	public static void redeemInvite(final Activity activity, String inviteToken, final String collectionName) {
		ApiHelper.getUnsecured("/api/secure/collection/folder/redeem-invite.json", "token", inviteToken).enqueue(new ApiCallback() {
			@Override
			public void onStart(ApiRequest apiRequest) {
			}

			@Override
			public void onSuccess(ApiResponse apiResponse) {
				// Only a response without a failure is handled: it logs, confirms with a toast,
				// caches and opens the folder if one was returned, and always starts a collections
				// refresh.
				if (apiResponse.getFailure() == null) {
					final JSONObject jo = apiResponse.getResult();
					Logger.log(String.valueOf(jo));

					final String inviteText = StringResources.getString(R.string.your_access_to_collection_has_been_granted,
							collectionName
					);
					ToastUtils.showToast(activity, inviteText);

					if (jo != null) {
						CollectionFolderCache.addFolder(activity, jo);
						CollectionItemsActivity.start(activity, jo);
					}
					// and launch a sync
					ApiService.startRefreshCollections(activity);
				}
			}

			@Override
			public void onError(ApiResponse apiResponse) {
				if (apiResponse.getFailure() != null) {
					ToastUtils.showErrorToast(activity, apiResponse.getFailure());
				}
			}
		});
	}

	/**
	 * For each cached folder holding rootId, rebuilds coverMedias. When adding, cm goes in front
	 * of the old covers. When removing, an old cover is kept only if both its offlineId and its id
	 * differ from cm's. With cm offlineId 3 and id 8, the covers {offlineId 3}, {id 8} and {id 9}
	 * reduce to {id 9}.
	 */
	public static void updateCoverMedia(final Long rootId, final JSONObject cm, boolean remove) {
		if (rootId != null && (remove || cm != null)) {
			// The set is read before the lock is taken; a root with no set gets an empty one, so
			// the loop runs zero times and only the broadcast follows.
			Set<Long> folderIds = itemParentIds.get(rootId);
			synchronized (itemParentIds) {
				try {
					if (folderIds == null) {
						folderIds = new HashSet<>();
						itemParentIds.put(rootId, folderIds);
					}
					final long cmId = cm.optLong("", 0);
					final long cmOfflineId = cm.optLong("offlineId", 0);
					for (final Long fid : folderIds) {
						JSONObject folder = findFolderById(fid);
						if (folder != null) {
							final JSONArray oldCoverMedias = folder.optJSONArray("coverMedias");
							final JSONArray coverMedias = new JSONArray();
							if (!remove) {
								coverMedias.put(cm);
							}
							if (oldCoverMedias != null) {
								for (int i = 0, len = oldCoverMedias.length(); i < len; i++) {
									JSONObject obj = oldCoverMedias.optJSONObject(i);
									if (remove) {
										if (obj.optLong("offlineId", -1) != cmOfflineId &&
												obj.optLong("", -1) != cmId) {
											coverMedias.put(obj);
										}
									} else {
										coverMedias.put(obj);
									}
								}
							}
							folder.put("coverMedias", coverMedias);
						}
					}
					BroadcastManagerHelper.triggerCollectionsUpdate(CraftApplication.getInstance());
				} catch (Exception e) {
					CrashReporter.logException(e);
				}
			}
		}
	}


	/**
	 * Shows a loader, asks the API for an invite token, and builds a Branch short link whose
	 * canonical identifier embeds the token and whose metadata names the folder and current user.
	 * It then opens a share chooser with the body text and link. The loader is dismissed when the
	 * link callback runs or the request errors.
	 */
	public static void shareCollectionInvite(final Context context, final JSONObject folder) {
		final String userName = StringUtils.capitalizeFirst(CraftApplication.getInstance().getCraftType().getCraftName());
		final LoadingOverlay loader = new LoadingOverlay(context);
		final String folderName = folder.optString("name");
		final String folderId = folder.optString("");
		final String messageTitle = StringResources.getString(R.string.collection_invite_email_subject, "\"" + folderName + "\"", userName);
		final String messageBody = StringResources.getString(R.string.collection_invite_body, "\"" + folderName + "\"", userName);

		loader.show();

		ApiHelper.getUnsecured("/api/secure/collection/folder/create-invite.json", "folderId", folderId).enqueue(new ApiCallback() {
			@Override
			public void onStart(ApiRequest apiRequest) {

			}

			@Override
			public void onSuccess(ApiResponse apiResponse) {
				final JSONObject jo = apiResponse.getResult();
				if (jo != null) {
					final String token = jo.optString("token");
					final BranchUniversalObject branchUniversalObject = new BranchUniversalObject()
							.setCanonicalIdentifier("collection-invite/" + token)
							.setTitle(messageTitle)
							.setContentDescription(messageBody)
							.setContentIndexingMode(
									BranchUniversalObject.CONTENT_INDEX_MODE.PUBLIC
							).addContentMetadata("collection_invite_token",
									token
							).addContentMetadata("collection_id", folderId
							).addContentMetadata("collection_name", folderName
							).addContentMetadata("user_id", SessionManager.getInstance().getUser().optString(""));
					if (folder != null) {
						final JSONArray coverMedias = folder.optJSONArray("coverMedias");
						// The first cover's url, if any, becomes the link's preview image.
						if (coverMedias != null && coverMedias.length() > 0) {
							final JSONObject first = coverMedias.optJSONObject(0);
							if (first != null) {
								final String url = first.optString("url");
								if (url != null) {
									branchUniversalObject.setContentImageUrl(url);
								}
							}
						}
					}
					final LinkProperties lp = new LinkProperties()
							.setChannel("app")
							.setFeature("collection_invite");

					branchUniversalObject.generateShortUrl(context, lp, new Branch.BranchLinkCreateListener() {
						@Override
						public void onLinkCreate(String url, BranchError error) {
							loader.dismiss();
							if (error == null) {
								// Produces share text of the form "<body> - <url>".
								final String shareText = messageBody + " - " + url;
								IntentLauncher.shareTextWithChooser(context, StringResources.getString(R.string.invite_someone_with), shareText);
							} else {
								ToastUtils.showToast(context, error.getMessage());
							}
						}
					});
				}
			}

			@Override
			public void onError(ApiResponse apiResponse) {
				loader.dismiss();
				Logger.log("onFailure - " + apiResponse.getText());
				if (apiResponse.getFailure() != null) {
					DialogHelper.showResponseError(context, apiResponse.getFailure());
				}
			}
		});

	}

	public static boolean hasRole(JSONObject folder, final int roles) {
		return hasRoleFor(SessionManager.getInstance().getUserIdValue(), folder, roles);
	}
	
	/**
	 * Finds the first accessList entry whose user matches userId and requires every bit of roles
	 * to be set in that entry's roles. For roles 3, an entry with roles 7 passes (7 & 3 = 3) and
	 * one with roles 1 fails (1 & 3 = 1). With no matching entry, or a null userId or folder, the
	 * result is false.
	 */
	public static boolean hasRoleFor(final Long userId, final JSONObject folder, int roles){
		boolean res = false;
		if(userId != null && folder != null){
			JSONArray jaAccessList = folder.optJSONArray("accessList");
			JSONObject userEntry = null;
			if(jaAccessList != null){
				for(int i = 0, l = jaAccessList.length(); i < l; i++){
					JSONObject entry = jaAccessList.optJSONObject(i);
					JSONObject user = entry.optJSONObject("user");
					if(userId.equals(user.optLong(""))){
						userEntry = entry;
						break;
					}
				}
			}
			// verify roles
			if(userEntry != null && (userEntry.optInt("roles") & roles) == roles){
				res = true;
			}
		}
		return res;
	}

	public static boolean containsRootOfType(final int type, final Long id) {
		// Only types that already have a set in rootIdsByFolderType can be queried; 2 and 4 are
		// always present.
		return rootIdsByFolderType.get(type).contains(id);
	}

	/**
	 * Counts the cached folders of the given type that still list rootId in itemParentIds; ids
	 * with no cached folder are not counted.
	 */
	public static int countFoldersOfType(final long rootId, int type) {
		int ret = 0;

		final Set<Long> folderIds = itemParentIds.get(rootId);
		if (folderIds != null && folderIds.size() > 0) {
			for (final Long id : folderIds) {
				final JSONObject folder = findFolderById(id);
				if (folder != null) {
					final int folderType = folder.optInt("folderType");
					if (folderType == type) {
						ret++;
					}
				}
			}
		}

		return ret;
	}

	private static void syncCache() {
		SessionManager.getInstance().saveOfflineCollections(folders);
	}

	public static int countRootsOfType(int folderType) {
		Set<Long> rootIds = rootIdsByFolderType.get(folderType);
		return rootIds != null ? rootIds.size() : 0;
	}

	public static boolean containsRootId(final JSONObject folder, final JSONObject item) {
		boolean ret = false;

		if (item != null && folder != null) {
			// A missing rootId reads as -1, and the rId > 0 check keeps it and non-positive ids
			// from ever matching.
			final long rootId = item.optLong("rootId", -1);
			final JSONArray rootIds = folder.optJSONArray("craftItemRootIds");
			for (int i = 0, len = rootIds.length(); i < len; i++) {
				long rId = rootIds.optLong(i);
				if (rId > 0 && rId == rootId) {
					return true;
				}
			}
		}

		return ret;
	}

	/**
	 * All three checks must pass: folder creation is enabled on the device, the given object's
	 * root is not already a type-2 root, and fewer than 10 type-2 roots are registered.
	 */
	public static boolean canCreateFolder(final JSONObject followsFolder) {
		boolean ret = true;

		ret = ret && DeviceUtils.isFolderCreationEnabled();

		// not when the object is already saved
		ret = ret && !isSavedObject(followsFolder);

		// limit on saved collections
		ret = ret && countRootsOfType(2) < 10;

		return ret;
	}

}
