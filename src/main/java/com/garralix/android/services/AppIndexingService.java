/*
 * Pushes cached craft items and search pages into the Firebase App Indexing on-device index, and
 * records user actions. toIndexable turns item JSON into an Indexable. Craft items need a title
 * and carry author data; search queries get a generic document. indexAll bulk-updates the cached
 * items with a positive id. indexSearchOrCraftItem updates one item and uses inFlightSearchSlugs
 * so a search slug is submitted once, until it fails or the service clears the set.
 * removeFromIndexUnlessAuthor and clearIndex delete entries, and failures are logged rather than
 * thrown.
 */
package com.garralix.android.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.garralix.android.R;
import com.garralix.android.common.StringResources;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.ImageHelper;
import com.garralix.android.util.ItemHelper;
import com.garralix.android.util.cache.CraftItemCache;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.Indexables;
import com.google.firebase.appindexing.builders.NoteDigitalDocumentBuilder;
import com.google.firebase.appindexing.builders.PersonBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

public class AppIndexingService extends IntentService {

    public AppIndexingService() {
        super("AppIndexingService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // Runs on the IntentService worker thread. It reindexes everything, then clears the slug
        // set so search slugs can be submitted again.
        indexAll();
        synchronized (inFlightSearchSlugs) {
            inFlightSearchSlugs.clear();
        }
    }

    /**
     * A null or empty cache does nothing. Example: cached items with ids 5, 0 and 7, where item 7
     * has no title, give one update holding only item 5. Id 0 fails the id check, and item 7 makes
     * toIndexable return null.
     */
    public static void indexAll() {
        try {
            List<JSONObject> cachedItems = CraftItemCache.getInstance().getItems();
            if (cachedItems != null && cachedItems.size() > 0) {
                ArrayList<Indexable> indexables = new ArrayList<>();
                for (JSONObject item : cachedItems) {
                    if (item != null && item.optLong("id", 0) > 0) {
                        Indexable indexable = toIndexable(item);
                        if (indexable != null) {
                            indexables.add(indexable);
                        }
                    }
                }
                if (indexables.size() > 0) {
                    Indexable[] indexableArray = indexables.toArray(new Indexable[indexables.size()]);
                    // Only failures are observed, and they are logged.
                    FirebaseAppIndex.getInstance().update(indexableArray).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            CrashReporter.logException(e);
                        }
                    });
                }
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    /**
     * Returns null for null JSON, an empty deep link, a type other than craft_item or
     * search_query, a craft item without a title, or any exception.
     */
    public static Indexable toIndexable(JSONObject json) {
        if (json != null) {
            try {
                String url = ImageHelper.buildDeepLink(json);
                if (!TextUtils.isEmpty(url)) {
                    String type = json.optString("type", "");
                    if ("craft_item".equals(type)) {
                        JSONObject media = json.optJSONObject("coverMedia");

                        NoteDigitalDocumentBuilder builder = Indexables.noteDigitalDocumentBuilder()
                                .setUrl(url);

                        // A craft item needs a non-empty title. Without one, the method falls
                        // through to return null.
                        String title = json.optString("title");
                        if (!TextUtils.isEmpty(title)) {
                            builder.setName(title);

                            String subtitle = json.optString("subtitle");
                            if (!TextUtils.isEmpty(subtitle)) {
                                builder.setText(subtitle);
                            }

                            String description = json.optString("description");
                            if (!TextUtils.isEmpty(description)) {
                                builder.setDescription(description);
                            }

                            // The image is set only when coverMedia has a non-empty url.
                            if (media != null) {
                                String image = media.optString("url", "");
                                if (!TextUtils.isEmpty(image)) {
                                    builder.setImage(image);
                                }
                            }

                            JSONObject user = json.optJSONObject("author");
                            // The person is attached only when the author has a non-empty name.
                            // When ItemHelper.isAuthor holds, the person is marked as self and the
                            // document is marked as working offline.
                            if (user != null) {
                                String name = user.optString("name");
                                if (!TextUtils.isEmpty(name)) {
                                    PersonBuilder person = Indexables.personBuilder()
                                            .setName(name);

                                    if (ItemHelper.isAuthor(json)) {
                                        person.setIsSelf(true);
                                        builder.setMetadata(new Indexable.Metadata.Builder().setWorksOffline(true));
                                    }

                                    builder.setAuthor(person);
                                }
                            }
                            return builder.build();
                        }
                    } else if ("search_query".equals(type)) {
                        NoteDigitalDocumentBuilder builder = Indexables.noteDigitalDocumentBuilder()
                                .setUrl(url);

                        // Unlike craft items, the title is optional here. The text is always the
                        // localized "see more projects" string.
                        String title = json.optString("title");
                        if (!TextUtils.isEmpty(title)) {
                            builder.setName(title);
                        }
                        builder.setText(StringResources.getString(R.string.see_more_projects));
                        String image = json.optString("imageUrl", "");
                        if (!TextUtils.isEmpty(image)) {
                            builder.setImage(image);
                        }
                        return builder.build();
                    }
                }
            } catch (Exception e) {
                CrashReporter.logException(e);
            }
        }
        return null;
    }

    /**
     * Every read and write of this set is synchronized on the set itself. onHandleIntent on the
     * worker thread and the callers of indexSearchOrCraftItem can touch it at the same time.
     */
    static final HashSet<String> inFlightSearchSlugs = new HashSet<>();

    public static void indexSearchOrCraftItem(JSONObject json) {
        if (json != null) {
            try {
                String type = json.optString("type");
                String slug = json.optString("slug");
                // Only search queries are deduplicated; craft items are always submitted. Example:
                // two calls with the same search slug before any failure lead to one update,
                // because the second call returns here.
                if ("search_query".equals(type)) {
                    synchronized (inFlightSearchSlugs) {
                        if (inFlightSearchSlugs.contains(slug)) {
                            return;
                        } else {
                            inFlightSearchSlugs.add(slug);
                        }
                    }
                }
                // When toIndexable returns null, the slug stays in the set until onHandleIntent
                // clears it.
                Indexable indexable = toIndexable(json);
                if (indexable != null) {
                    // A failed update removes the slug, so a later call can retry it.
                    FirebaseAppIndex.getInstance().update(indexable).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            CrashReporter.logException(e);
                            if ("search_query".equals(type)) {
                                if (!TextUtils.isEmpty(slug)) {
                                    synchronized (inFlightSearchSlugs) {
                                        inFlightSearchSlugs.remove(slug);
                                    }
                                }
                            }
                        }
                    });
                }
            } catch (Exception e) {
                CrashReporter.logException(e);
            }
        }
    }

    /**
     * Removes only craft items that ItemHelper.isAuthor rejects, so the user's own items stay
     * indexed. The key comes from the same buildDeepLink used by toIndexable.
     */
    public static void removeFromIndexUnlessAuthor(JSONObject json) {
        try {

            if (json != null) {
                if ("craft_item".equals(json.optString("type"))) {
                    if (!ItemHelper.isAuthor(json)) {
                        FirebaseAppIndex.getInstance().remove(ImageHelper.buildDeepLink(json));
                    }
                }
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    public static void clearIndex() {
        try {
            FirebaseAppIndex.getInstance().removeAll();
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }

    /**
     * Ends a user action whose type is the actionUrl argument and whose object is the item's built
     * URL with its title. Nothing is reported when the built URL is empty.
     */
    public static void indexUrlAction(JSONObject object, String actionUrl) {
        try {
            Action action = null;
            String webUrl = ImageHelper.buildCraftUrl(object.optString("url"));
            String url = ImageHelper.buildCraftUrl(object.optString("url"));

            Action.Builder actionBuilder = new Action.Builder(actionUrl);
            if (!TextUtils.isEmpty(url)) {
                String title = object.optString("title");
                if (TextUtils.isEmpty(webUrl)) {
                    actionBuilder.setObject(title, url);
                } else {
                    actionBuilder.setObject(title, url, webUrl);
                }
                action = actionBuilder.build();
            }

            if (action != null) {
                // end() reports the action as completed to Firebase User Actions.
                FirebaseUserActions.getInstance().end(action);
            }
        } catch (Exception e) {
            CrashReporter.logException(e);
        }
    }
}
