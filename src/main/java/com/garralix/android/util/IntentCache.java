/*
 * Passes JSON objects between activities and fragments by putting only a numeric or string key
 * into an Intent extra or a Bundle, while the object itself stays in one of several static maps
 * under that key. Each kind of object has an attach or put method that stores it and writes its
 * key, and a get method that reads the key back and looks it up. The combined Intent-and-Bundle
 * getters take the entry out of the map on a hit. Most Bundle-only getters leave it there. When
 * the map has no entry, the readers fall back to parsing a JSON string stored under a second key.
 * The class also holds the signed-in user, the current config and a SessionInfo built from a
 * Google or Facebook sign-in, and every map access runs inside a block synchronized on that map.
 */
package com.garralix.android.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Hands JSON objects between screens: only the id travels in the Intent or Bundle,
 * the object itself is kept in an in-memory cache keyed by that id.
 */
public class IntentCache {
	/**
	 * These values only set the maps' initial capacity; a HashMap grows past them as more keys are
	 * put.
	 */
	private static final int MAX_CACHE_SIZE = 50;
	private static final int MAX_CACHE_SIZE_SMALL = 5;
	
	/**
	 * Set and returned unchanged by their accessors, so they read as null until a setter has run.
	 */
	private static JSONObject currentUser = null;
	private static JSONObject currentConfig = null;
	private static SessionInfo session = null;
	
	/**
	 * Keyed by item id, or by offlineId when id is missing or not positive. A key of -1 can never
	 * be read back, since -1 is the getters' "no key" default.
	 */
	private static HashMap<Long, JSONObject> itemCache = new HashMap<Long, JSONObject>(MAX_CACHE_SIZE);
	private static HashMap<Long, JSONObject> userCache = new HashMap<Long, JSONObject>(MAX_CACHE_SIZE_SMALL);
	private static HashMap<Long, JSONObject> collectionCache = new HashMap<Long, JSONObject>(MAX_CACHE_SIZE_SMALL);
	private static HashMap<Long, JSONObject> forumCache = new HashMap<Long, JSONObject>(MAX_CACHE_SIZE_SMALL);
	private static HashMap<Long, JSONObject> forumThreadCache = new HashMap<Long, JSONObject>(MAX_CACHE_SIZE_SMALL);
	private static HashMap<Long, JSONObject> forumThreadCommentCache = new HashMap<Long, JSONObject>(MAX_CACHE_SIZE_SMALL);
	/**
	 * The only map keyed by a string, because attachment ids are read with optString.
	 */
	private static HashMap<String, JSONObject> attachmentCache = new HashMap<String, JSONObject>(MAX_CACHE_SIZE_SMALL);
	
	public static void setCurrentUser(JSONObject user)
	{
		currentUser = user;
	}
	
	public static JSONObject getCurrentUser()
	{
		return currentUser;
	}
	
	public static SessionInfo getSession()
	{
		return session;
	}
	public static void setSession(SessionInfo sessionVal)
	{
		session = sessionVal;
	}

	public static JSONObject getCraftItem(Intent intent, Bundle fragBundle)
	{
		JSONObject craftItem = null;
		
		if (intent != null) {
			// When the Intent carries no craftItemId, this returns null at once without looking at
			// fragBundle. For example, an Intent with no extra plus a bundle holding craftItemId
			// 42 yields null.
			long itemId = intent.getLongExtra("craftItemId", -1l);
			
			if (itemId == -1l) {
				return null;
			}
			
			// Get and remove share one synchronized block, so two callers cannot both take the
			// same entry. A second call with the same Intent misses the cache and falls through to
			// fragBundle.
			synchronized (itemCache) {
				craftItem = itemCache.get(itemId);
				if (craftItem != null) {
					itemCache.remove(itemId);
					return craftItem;
				}
			}
		}

		// Reached when intent is null, or when the id is present but no longer cached.
		craftItem = getCraftItemFromBundle(fragBundle);

		return craftItem;
	}

	public static void attachCraftItem(Intent intent, JSONObject craftItem)
	{
		if (craftItem != null) {
			// optLong returns 0 for a missing or non-numeric id, so unsaved items are keyed by
			// offlineId. For example, {offlineId: 17} gives key 17, while {id: 5, offlineId: 17}
			// gives key 5.
			long itemId = craftItem.optLong("id");

			if (itemId <= 0l) {
				itemId = craftItem.optLong("offlineId");
			}

			// Only craftItem is null-checked, so intent must not be null.
			intent.putExtra("craftItemId", itemId);

			synchronized (itemCache) {
				itemCache.put(itemId, craftItem);
			}
		}
	}

	public static void putCraftItemInBundle(Bundle bundle, JSONObject craftItem)
	{
		if (craftItem != null) {
			long itemId = craftItem.optLong("id");

			if (itemId <= 0l) {
				itemId = craftItem.optLong("offlineId");
			}

			// Uses the same key name as attachCraftItem, so getCraftItem and
			// getCraftItemFromBundle find items stored either way.
			bundle.putLong("craftItemId", itemId);

			// Put the craftItem in the cache, only its id goes into the bundle
			synchronized (itemCache) {
				itemCache.put(itemId, craftItem);
			}
		}
	}

	public static JSONObject getCraftItemFromBundle(Bundle fragBundle)
	{
		JSONObject craftItem = null;

		if (fragBundle != null) {
			// -1 is the "absent" default, so a bundle without the key skips both the cache and the
			// JSON fallback.
			long itemId = fragBundle.getLong("craftItemId", -1l);

			if (itemId != -1l) {
				synchronized (itemCache) {
					craftItem = itemCache.get(itemId);
					if (craftItem != null) {
						// Unlike the other Bundle readers, this one removes the item from the
						// cache. A second read with the same bundle then returns null unless the
						// bundle also holds a craftItem JSON string.
						itemCache.remove(itemId);
	
						try {
							// if this is our own item, prompt a refresh
							if (ItemHelper.isAuthor(craftItem)) {
								// This flags the very object the sender cached, so the sender's
								// reference also gains shouldRefresh.
								craftItem.put("shouldRefresh", true);
							}
						}
						catch (Exception ex) {
							CrashReporter.logException(ex);
						}

						return craftItem;
					}
				}

				if (craftItem == null) {
					try {
						// Fallback for bundles that carry the item as JSON text. A parse error is
						// logged and leaves craftItem null.
						String itemString = fragBundle.getString("craftItem");
	
						if (!TextUtils.isEmpty(itemString)) {
							craftItem = new JSONObject(itemString);
	
							// if this is our own item, prompt a refresh
							if (ItemHelper.isAuthor(craftItem)) {
								craftItem.put("shouldRefresh", true);
							}
						}
					}
					catch (Exception ex) {
						CrashReporter.logException(ex);
					}
				}
			}
		}

		return craftItem;
	}

	public static void attachUser(Intent intent, JSONObject user)
	{
		// The size is only a capacity hint. putExtras copies the userId key into the Intent, where
		// getUser reads it with getLongExtra.
		Bundle bundle = new Bundle(2);
		putUserInBundle(bundle, user);
		
		intent.putExtras(bundle);
	}

	public static void putUserInBundle(Bundle bundle, JSONObject user)
	{
		// user must not be null, and a user without an id is stored under 0.
		long userId = user.optLong("id");
		bundle.putLong("userId", userId);

		synchronized (userCache) {
			userCache.put(userId, user);
		}
	}

	public static JSONObject getUser(Intent intent, Bundle fragBundle)
	{
		JSONObject user = null;

		if (intent != null) {
			long userId = intent.getLongExtra("userId", -1l);
	
			if (userId == -1l) {
				return null;
			}
			
			synchronized (userCache) {
				user = userCache.get(userId);
				if (user != null) {
					userCache.remove(userId);
					return user;
				}
			}
		}

		user = getUserFromBundle(fragBundle);

		return user;
	}

	public static JSONObject getUserFromBundle(Bundle fragBundle)
	{
		JSONObject user = null;

		if (fragBundle != null) {
			long userId = fragBundle.getLong("userId", -1l);

			if (userId != -1l) {

				// The entry stays cached after this read, so repeated reads with the same bundle
				// return the same object.
				synchronized (userCache) {
					user = userCache.get(userId);
				}

				if (user == null) {
					try {
						String userString = fragBundle.getString("user");
	
						if (!TextUtils.isEmpty(userString)) {
							user = new JSONObject(userString);
						}
					}
					catch (Exception ex) {
						CrashReporter.logException(ex);
					}
				}
			}
		}

		return user;
	}

	public static void attachCollection(Intent intent, JSONObject collection)
	{
		// A null collection leaves both the Intent and the cache untouched.
		long id = 0;

		if (collection != null) {
			id = collection.optLong("id");

			intent.putExtra("collectionId", id);

			synchronized (collectionCache) {
				collectionCache.put(id, collection);
			}
		}
	}

	public static JSONObject getCollection(Intent intent, Bundle fragBundle)
	{
		JSONObject collection = null;

		if (intent != null) {
			long collectionId = intent.getLongExtra("collectionId", -1l);

			if (collectionId == -1l) {
				return null;
			}

			synchronized (collectionCache) {
				collection = collectionCache.get(collectionId);
				if (collection != null) {
					collectionCache.remove(collectionId);
					return collection;
				}
			}
		}

		// getCollectionFromBundle dereferences its argument, so the null check is made here.
		if (fragBundle != null) {
			collection = getCollectionFromBundle(fragBundle);
		}

		return collection;
	}

	public static JSONObject getCollectionFromIntent(Intent intent)
	{
		JSONObject collection = null;

		// intent must not be null. Unlike getCollection, this keeps the cache entry and falls back
		// to a "collection" JSON string extra.
		long collectionId = intent.getLongExtra("collectionId", -1l);

		if (collectionId == -1l) {
			return collection;
		}

		synchronized (collectionCache) {
			collection = collectionCache.get(collectionId);
		}

		if (collection == null) {
			try {
				String collString = intent.getStringExtra("collection");
	
				if (!TextUtils.isEmpty(collString)) {
					collection = new JSONObject(collString);
				}
			}
			catch (Exception ex) {
				CrashReporter.logException(ex);
			}
		}

		return collection;
	}

	public static void putCollectionInBundle(Bundle bundle, JSONObject collection)
	{
		// collection must not be null, and a missing id stores it under 0.
		long collId = collection.optLong("id");
		bundle.putLong("collectionId", collId);

		synchronized (collectionCache) {
			collectionCache.put(collId, collection);
		}
	}

	/**
	 * fragBundle must not be null; getCollection checks it before calling this.
	 */
	public static JSONObject getCollectionFromBundle(Bundle fragBundle)
	{
		JSONObject collection = null;

		long collectionId = fragBundle.getLong("collectionId", -1l);

		if (collectionId != -1l) {

			synchronized (collectionCache) {
				collection = collectionCache.get(collectionId);
			}

			if (collection == null) {
				try {
					String collectionString = fragBundle.getString("collection", null);

					if (!TextUtils.isEmpty(collectionString)) {
						collection = new JSONObject(collectionString);
					}
				}
				catch (Exception ex) {
					CrashReporter.logException(ex);
				}
			}
		}

		return collection;
	}

	public static boolean shouldRefresh(Intent intent)
	{
		if (intent != null) {
			// A missing extra reads as false.
			boolean shouldRefresh = intent.getBooleanExtra("shouldRefresh", false);
			return shouldRefresh;
		}
		else {
			return false;
		}
	}

	public static Intent createRefreshIntent(boolean shouldRefresh)
	{
		// Builds an Intent whose only extra is the flag that shouldRefresh(Intent) reads back.
		Intent i = new Intent();
		i.putExtra("shouldRefresh", shouldRefresh);

		return i;
	}

	public static void setCurrentConfig(JSONObject config)
	{
		currentConfig = config;
	}

	public static JSONObject getCurrentConfig()
	{
		return currentConfig;
	}

	public static void attachForum(Intent intent, JSONObject forum)
	{
		// forum must not be null; its id defaults to 0 when missing.
		long id = forum.optLong("id");
		intent.putExtra("forumId", id);

		synchronized (forumCache) {
			forumCache.put(id, forum);
		}
	}

	public static void putForumInBundle(Bundle bundle, JSONObject forum)
	{
		long forumId = forum.optLong("id");
		bundle.putLong("forumId", forumId);

		synchronized (forumCache) {
			forumCache.put(forumId, forum);
		}
	}

	public static JSONObject getForum(Intent intent, Bundle fragBundle)
	{
		JSONObject forum = null;

		if (intent != null) {
			long forumId = intent.getLongExtra("forumId", -1l);
	
			if (forumId == -1l) {
				return null;
			}
	
			// Same take-once rule as the other Intent readers: a hit removes the forum, so a
			// repeat falls back to fragBundle.
			synchronized (forumCache) {
				forum = forumCache.get(forumId);
				if (forum != null) {
					forumCache.remove(forumId);
					return forum;
				}
			}
		}

		if (fragBundle != null) {
			forum = getForumFromBundle(fragBundle);
		}

		return forum;
	}

	/**
	 * fragBundle must not be null.
	 */
	public static JSONObject getForumFromBundle(Bundle fragBundle)
	{
		JSONObject forum = null;

		// A missing forumId reads as -1, which returns null without trying the JSON fallback.
		long forumId = fragBundle.getLong("forumId", -1l);

		if (forumId != -1l) {

			synchronized (forumCache) {
				forum = forumCache.get(forumId);
			}

			if (forum == null) {
				try {
					String forumString = fragBundle.getString("forum", null);

					if (!TextUtils.isEmpty(forumString)) {
						forum = new JSONObject(forumString);
					}
				}
				catch (Exception ex) {
					CrashReporter.logException(ex);
				}
			}
		}

		return forum;
	}

	public static void attachForumThread(Intent intent, JSONObject forumThread)
	{
		// forumThread must not be null; a thread without id is cached under 0.
		long id = forumThread.optLong("id");
		intent.putExtra("forumThreadId", id);

		synchronized (forumThreadCache) {
			forumThreadCache.put(id, forumThread);
		}
	}

	public static void putForumThreadInBundle(Bundle bundle, JSONObject forumThread)
	{
		long threadId = forumThread.optLong("id");
		bundle.putLong("forumThreadId", threadId);

		synchronized (forumThreadCache) {
			forumThreadCache.put(threadId, forumThread);
		}
	}

	public static JSONObject getForumThread(Intent intent, Bundle fragBundle)
	{
		JSONObject thread = null;

		if (intent != null) {
			long threadId = intent.getLongExtra("forumThreadId", -1l);
	
			if (threadId == -1l) {
				return null;
			}
	
			synchronized (forumThreadCache) {
				thread = forumThreadCache.get(threadId);
				if (thread != null) {
					forumThreadCache.remove(threadId);
					return thread;
				}
			}
		}

		// getForumThreadFromBundle checks for a null bundle itself, so none is needed here.
		thread = getForumThreadFromBundle(fragBundle);

		return thread;
	}

	public static JSONObject getForumThreadFromBundle(Bundle fragBundle)
	{
		JSONObject thread = null;

		if (fragBundle != null) {
			long threadId = fragBundle.getLong("forumThreadId", -1l);

			if (threadId != -1l) {

				synchronized (forumThreadCache) {
					// The thread is read but not removed, so the bundle can be read again and
					// still find it.
					thread = forumThreadCache.get(threadId);
				}

				if (thread == null) {
					try {
						String threadString = fragBundle.getString("forumThread", null);

						if (!TextUtils.isEmpty(threadString)) {
							thread = new JSONObject(threadString);
						}
					}
					catch (Exception ex) {
						CrashReporter.logException(ex);
					}
				}
			}
		}

		return thread;
	}

	public static void attachForumThreadComment(Intent intent, JSONObject comment)
	{
		// comment must not be null, since its id is read before anything else.
		long id = comment.optLong("id");
		intent.putExtra("forumThreadCommentId", id);

		// The put goes to forumThreadCommentCache, under that map's own lock.
		synchronized (forumThreadCommentCache) {
			forumThreadCommentCache.put(id, comment);
		}
	}

	public static JSONObject getForumThreadComment(Intent intent, Bundle fragBundle)
	{
		JSONObject comment = null;

		if (intent != null) {
			long commentId = intent.getLongExtra("forumThreadCommentId", -1l);
	
			if (commentId == -1l) {
				return null;
			}
	
			synchronized (forumThreadCommentCache) {
				comment = forumThreadCommentCache.get(commentId);
				if (comment != null) {
					forumThreadCommentCache.remove(commentId);
					return comment;
				}
			}
		}

		// Also reached when the id is in the Intent but the cached comment was already taken.
		comment = getForumThreadCommentFromBundle(fragBundle);

		return comment;
	}

	public static JSONObject getForumThreadCommentFromBundle(Bundle fragBundle)
	{
		JSONObject comment = null;

		if (fragBundle != null) {
			long commentId = fragBundle.getLong("forumThreadCommentId", -1l);

			if (commentId != -1l) {

				synchronized (forumThreadCommentCache) {
					// The comment is left in the cache after this read.
					comment = forumThreadCommentCache.get(commentId);
				}

				if (comment == null) {
					try {
						String commString = fragBundle.getString("forumThreadComment", null);

						if (!TextUtils.isEmpty(commString)) {
							comment = new JSONObject(commString);
						}
					}
					catch (Exception ex) {
						CrashReporter.logException(ex);
					}
				}
			}
		}

		return comment;
	}

	/**
	 * Parses a JSON string extra under any name. Any exception from the lookup or the parse is
	 * logged and yields null, so callers only need a null check.
	 */
	public static JSONObject parseJsonExtra(Intent intent, String name)
	{
		JSONObject obj = null;
		
		try {
			String jsonString = intent.getStringExtra(name);
			obj = new JSONObject(jsonString);
		} catch (Exception e) {
			CrashReporter.logException(e);
		}

		return obj;
	}
	
	public static void attachAttachment(Intent intent, JSONObject attachment)
	{
		// With a null fallback, optString returns null when id is absent, and a numeric id comes
		// back as its decimal text.
		String id = attachment.optString("id", null);

		// With an empty or missing id, nothing goes into the Intent or the cache, and
		// getAttachment returns null for that Intent.
		if (!TextUtils.isEmpty(id)) {
			intent.putExtra("attachmentId", id);
		} else {
			return;
		}

		synchronized (attachmentCache) {
			attachmentCache.put(id, attachment);
		}
	}

	public static JSONObject getAttachment(Intent intent, Bundle fragBundle)
	{
		JSONObject attachment = null;

		if (intent != null) {
			String attachId = intent.getStringExtra("attachmentId");

			// An empty string is treated like a missing extra.
			if (TextUtils.isEmpty(attachId)) {
				return null;
			}

			synchronized (attachmentCache) {
				attachment = attachmentCache.get(attachId);
				if (attachment != null) {
					attachmentCache.remove(attachId);
					return attachment;
				}
			}
		}

		attachment = getAttachmentFromBundle(fragBundle);

		return attachment;
	}

	public static JSONObject getAttachmentFromBundle(Bundle fragBundle)
	{
		JSONObject attachment = null;

		if (fragBundle != null) {
			// The empty default makes a missing key fail the isEmpty check below.
			String attachId = fragBundle.getString("attachmentId", "");

			if (!TextUtils.isEmpty(attachId)) {

				synchronized (attachmentCache) {
					attachment = attachmentCache.get(attachId);
				}

				if (attachment == null) {
					try {
						String attachString = fragBundle.getString("attachment", null);

						if (!TextUtils.isEmpty(attachString)) {
							attachment = new JSONObject(attachString);
						}
					}
					catch (Exception ex) {
						CrashReporter.logException(ex);
					}
				}
			}
		}

		return attachment;
	}


	/**
	 * Holds what a Google or Facebook sign-in returned, plus the login time in milliseconds. The
	 * provider string decides how getPictureUri builds the picture address.
	 */
	public static class SessionInfo
	{
		/**
		 * Fields start as empty strings, but the constructors overwrite them with whatever the
		 * provider objects return.
		 */
		public String provider = "";
		public String userId = "";
		public String name = "";
		public String lastName = "";
		public String email = "";
		public String gender = "";
		/**
		 * Social sign-ins bring no password, so this stays empty and the register screen makes
		 * one up.
		 */
		public String password = "";
		public String token = "";
		public String tokenExpiry = "";
		public String pictureUrl = "";
		public String idToken = "";
		
		public Uri pictureUri = null;
		public long loginTime = 0l;

		public SessionInfo(com.google.firebase.auth.FirebaseUser userProfile, String token)
		{
			// A null profile leaves every field at its default, with provider empty and loginTime
			// 0, so isGoogle and isFacebook both return false.
			if (userProfile != null) {
				loginTime = System.currentTimeMillis();
				provider = "google";

				name = userProfile.getDisplayName();
				email = userProfile.getEmail();
				// The token argument is stored as idToken, so token and tokenExpiry stay empty for
				// Google sessions.
				idToken = token;
				userId = userProfile.getUid();

				if (userProfile.getPhotoUrl() != null) {
					pictureUri = userProfile.getPhotoUrl();
					pictureUrl = pictureUri.toString();
				}
			}
		}

		public SessionInfo(String email, com.facebook.Profile profile, com.facebook.AccessToken token, String gender)
		{
			// Unlike the Google constructor, this sets provider and loginTime even when profile
			// and token are null.
			loginTime = System.currentTimeMillis();
			provider = "facebook";

			if (profile != null) {
				// Stores a 512 by 512 picture address; getPictureUri can build other sizes from
				// userId.
				pictureUrl = profile.getProfilePictureUri(512, 512).toString();
				name = profile.getName();
				userId = profile.getId();
			}
			
			this.email = email;
			
			if(token != null)
			{
				this.token = token.getToken();
				// The expiry is kept as milliseconds since the epoch in decimal text.
				this.tokenExpiry = new Long(token.getExpires().getTime()).toString();
			}
			this.gender = gender;
		}

		
		public Uri getPictureUri(int width, int height)
		{
			// width and height only matter for Facebook. Google returns the single photo stored at
			// sign-in, and any other provider gets null.
			if (isFacebook()) {
				return com.facebook.internal.ImageRequest.getProfilePictureUri(userId, width, height);
			}
			else if (isGoogle()) {
				return pictureUri;
			}
			else {
				return null;
			}
		}
		
		public boolean isFacebook()
		{
			return "facebook".equals(provider);
		}
		
		public boolean isGoogle()
		{
			return "google".equals(provider);
		}
	}

}
