/*
 * Runs a popup that lets the user put the current JSON item into one of the cached collection
 * folders, take it out again, or name and create a new folder. show and showFor set currentObject
 * and slide the list container up, while setObject and openForCreate switch to the naming panel,
 * and hide slides the list back down by translationHeight before reporting onDismissed. Folder
 * clicks go through handleItemClick to toggleItem, which changes CollectionFolderCache and the
 * adapter at once, then sends the request on a background executor and reverts it on failure. The
 * dirty flag, set by any toggle or create, decides whether hide saves the item to the first
 * favorite folder by default.
 */
package com.garralix.android.views.collections;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.JsonUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.http.helper.ApiCallback;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiRequest;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.services.ApiService;
import com.garralix.android.services.AppIndexingService;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CollectionFolderCache;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.KeyboardUtils;
import com.garralix.android.util.MainThread;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.views.adapters.CollectionListAdapter;
import com.garralix.android.views.adapters.PagedListAdapter;
import com.garralix.android.views.cards.CreateCollectionHolder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Actions view which allows the user to select a collection to save an item to.
 */
public class ActionsView {

    /**
     * Pixel distance the list container is pushed down to sit off screen; measureHeight fills it
     * once and hide uses it as the slide-out target, so zero means not yet measured.
     */
    int translationHeight;

    /**
     * True once a toggle or create has happened since the last show; when it is still false in
     * favorite mode, hide saves the item to the first favorite folder.
     */
    boolean dirty = false;
    /**
     * Captured by show: saved in any folder (mode 2) or owned by root id (mode 4); hide uses it to
     * animate the favorite icon only for items that were not saved before.
     */
    boolean itemInCollection;

    /**
     * STATE_SELECT after show; openForCreate sets STATE_ADD, which makes animateAddMode also fade
     * in the container and slide up the list, and makes the close button dismiss instead of
     * returning to the list.
     */
    int state = STATE_SELECT;
    private static final int STATE_ADD = 1, STATE_SELECT = 2;

    /**
     * Source passed to show, reported as "From" in the analytics event for each successful save.
     */
    private String fromSource;
    private boolean visible;

    private Context context;
    private View container;

    TextView titleView;
    private View closeButton;
    private String hintText;
    private View header;
    private View headerButton;
    private final View addButton;
    private View addContainer;
    private EditText editText;
    private FavoriteSelectorListener listener;
    /**
     * Drives show and hide; a running instance is cancelled before a new one starts so the two
     * never animate the same alpha and translation at once.
     */
    AnimatorSet mainAnimator;
    /**
     * Cross-fade between the folder list and the naming panel, owned by animateAddMode.
     */
    AnimatorSet fadeAnimator;
    /**
     * Item being saved; null after hide and when the popup was opened only to create a folder.
     */
    private JSONObject currentObject;
    private final View listContainer;
    private RecyclerView recyclerView;
    private CollectionListAdapter adapter;
    // Folder type: 2 for favorite collections, 4 for personal collections
    private int mode = 2;

    public ActionsView(final Context context, final View view, FavoriteSelectorListener listener) {
        this(context, view, listener, false);
    }

    public ActionsView(final Context context, final View view, FavoriteSelectorListener listener, boolean hasSubnav) {
        this(context, view, listener, hasSubnav, 2);
    }

    /**
     * Starts the container, close button, naming panel and add button fully transparent and the
     * header button gone, so nothing shows until show or openForCreate animates it in. mode goes
     * to the adapter and also picks the folder type used for counts, creation and analytics.
     */
    public ActionsView(final Context context, final View view, FavoriteSelectorListener listener, boolean hasSubnav, int mode) {

        this.context = context;
        this.mode = mode;

        titleView = (TextView) view.findViewById(R.id.collections_container_header_title);
        this.listener = listener;
        container = view.findViewById(R.id.collections_container);
        container.setAlpha(0);
        listContainer = view.findViewById(R.id.collections_list_container);
        addContainer = container.findViewById(R.id.collections_container_add);
        if (hasSubnav) {
            // Put an extra buffer for the bottom navigation bar
            int margin = AppResources.getDimensionPixelSize(R.dimen.video_player_bottom_bar_navigation_size);
            ((LinearLayout.LayoutParams) addContainer.getLayoutParams()).bottomMargin = margin;
        }
        editText = (EditText) container.findViewById(R.id.collections_container_add_edit_text);
        // The same hint string is put in as the prefilled, selected name by openForCreate.
        hintText = StringResources.getString(R.string.new_favorite_board_hint, CraftApplication.getInstance().getCraftType().getCraftName());
        editText.setHint(hintText);

        header = container.findViewById(R.id.collections_container_header);
        headerButton = header.findViewById(R.id.collections_container_header_button);
        headerButton.setVisibility(View.GONE);
        closeButton = header.findViewById(R.id.collections_container_header_button_close);
        closeButton.setAlpha(0);
        addContainer.setAlpha(0);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_collections);
        adapter = new CollectionListAdapter(recyclerView, null, mode);

        // The create row in the list reopens the naming panel for the same item.
        adapter.setCreateCollectionListener(new CreateCollectionHolder.CreateCollectionListener() {
            @Override
            public void onCreateClicked() {
                setObject(currentObject);
            }
        });
        adapter.setItemClickListener(new PagedListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(JSONObject item, int position, RecyclerView.ViewHolder holder) {
                // handleItemClick always runs first; the popup then stays open only when the click
                // removed the item and it is still saved in some other folder, so any add, or a
                // removal from its last folder, dismisses it.
                if (!handleItemClick(item, position) || !CollectionFolderCache.isSavedObject(currentObject)) {
                    hide();
                }
            }
        });

        // Setup events
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        headerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setObject(currentObject);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With folders of this mode present and the popup opened from the list, close
                // returns to the list; with zero folders, or when opened by openForCreate, it
                // dismisses.
                if (getCollectionCount() > 0 && state != STATE_ADD) {
                    titleView.setText(StringResources.getString(R.string.select_a_board));
                    animateAddMode(false);
                } else {
                    hide();
                }
                // Both paths end by hiding the keyboard and moving focus off the name field.
                focusContainer(editText);
            }
        });

        addButton = view.findViewById(R.id.collections_container_add_button);
        addButton.setAlpha(0);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hide runs right after the request is sent and clears currentObject, so
                // createCollection captures the item itself before the server replies.
                createCollection(editText.getText().toString(), false);
                dirty = true;
                // Animate the favorite icon whenever we have created and saved an item, even if we do not toggle it
                try {
                    // currentObject is null when opened by openForCreate, so no flags are set
                    // then; otherwise the flags travel to the listener through onDismissed.
                    if (currentObject != null) {
                        currentObject.put("_animateFavoriteIcon", true);
                        currentObject.put("_favoritePlaceholder", true);
                    }
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
                hide();
            }
        });
    }

    /**
     * Adds the current object to the clicked collection, or removes it if it is already there.
     *
     * @return `true` if removed, else `false`.
     */
    private boolean handleItemClick(JSONObject item, int position) {
        // Result only becomes true in the two removal paths; a first placeholder click and a click
        // with no current item both return false.
        boolean removed = false;
        // A placeholder row stands for a folder the server has not created yet, so it has no
        // usable id.
        if (item.optBoolean("_placeholder", false)) {
            // We need to use a placeholder as we do not know the collection ID yet.
            if (CollectionFolderCache.initialized) {
                try {
                    // -1 when the item has no rootId.
                    long itemRootId = currentObject.optLong("rootId", -1);

                    removed = CollectionFolderCache.containsRootId(item, currentObject);
                    JSONObject coverMedia = currentObject.optJSONObject("coverMedia");
                    if (removed) {
                        CollectionFolderCache.removeRootItem(itemRootId, item, coverMedia);
                        // Remove item from pending objects if it is currently pending
                        synchronized (CollectionFolderCache.pendingObjects) {
                            CollectionFolderCache.pendingObjects.remove(currentObject);
                        }
                    } else {
                        CollectionFolderCache.addRootItem(itemRootId, item, coverMedia, true);
                        // Add item to pending objects
                        synchronized (CollectionFolderCache.pendingObjects) {
                            CollectionFolderCache.pendingObjects.add(currentObject);
                        }
                    }
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }
            } else {
                // Add the placeholder item into the collection, and create a new collection too
                try {
                    CollectionFolderCache.addRootItem(currentObject.optLong("rootId"), item, currentObject.optJSONObject("coverMedia"), true);
                } catch (Exception e) {
                    CrashReporter.logException(e);
                }

                // Add item to pending objects
                synchronized (CollectionFolderCache.pendingObjects) {
                    CollectionFolderCache.pendingObjects.add(currentObject);
                }

                adapter.addCollection(item);
                createCollection(item.optString("name"), true);
            }
        } else {
            // With no current item nothing is toggled, but the listener below is still called with
            // a null object.
            if (currentObject != null) {
                removed = toggleItem(item, position, currentObject);
            }
        }
        // Always fire the listener, even if the item was not changed.
        if (listener != null) {
            listener.onItemToggled(currentObject, item, position);
        }
        return removed;
    }

    /**
     * Cross-fades between the folder list (add false) and the naming panel (add true) over 200 ms
     * after a 500 ms delay. Views fading in are made visible first; views fading out are set GONE
     * only in the end listener, so they stay laid out while they fade.
     */
    private void animateAddMode(final boolean add) {
        // Cancelling first lets the new fade start from whatever alpha each view reached, since
        // every animator below reads the current alpha as its start.
        if (fadeAnimator != null && fadeAnimator.isRunning()) {
            fadeAnimator.cancel();
        }

        if (add) {
            addButton.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
            addContainer.setVisibility(View.VISIBLE);
        } else {
            addButton.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
        }

        float buttonAlpha = add ? 1 : 0;
        float listAlpha = add ? 0 : 1;
        ObjectAnimator addAnimator = ObjectAnimator.ofFloat(addButton, View.ALPHA, new float[]{addButton.getAlpha(), buttonAlpha});
        ObjectAnimator closeAnimator = ObjectAnimator.ofFloat(closeButton, View.ALPHA, new float[]{closeButton.getAlpha(), buttonAlpha});
        ObjectAnimator addContainerAnimator = ObjectAnimator.ofFloat(addContainer, View.ALPHA, new float[]{addContainer.getAlpha(), buttonAlpha});
        ObjectAnimator listAnimator = ObjectAnimator.ofFloat(recyclerView, View.ALPHA, new float[]{recyclerView.getAlpha(), listAlpha});

        fadeAnimator = new AnimatorSet();
        fadeAnimator.setDuration(200);
        fadeAnimator.setStartDelay(500);

        // When opened by openForCreate the container may still be hidden with the list off screen,
        // so the container is also faded in and the list slid to 0; measureHeight ensures the list
        // starts below the screen.
        if (state == STATE_ADD) {
            container.setVisibility(View.VISIBLE);
            measureHeight();

            ObjectAnimator listPositionAnimator = ObjectAnimator.ofFloat(listContainer, View.TRANSLATION_Y, new float[]{listContainer.getTranslationY(), 0});
            listPositionAnimator.setStartDelay(250);
            listPositionAnimator.setInterpolator(new DecelerateInterpolator());
            listPositionAnimator.setDuration(400);

            ObjectAnimator containerAnimator = ObjectAnimator.ofFloat(container, View.ALPHA, new float[]{container.getAlpha(), 1});

            fadeAnimator.playTogether(addAnimator, closeAnimator, containerAnimator, listPositionAnimator, addContainerAnimator, listAnimator);
        } else {
            fadeAnimator.playTogether(addAnimator, closeAnimator, addContainerAnimator, listAnimator);
        }

        fadeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // After fading to the naming panel the list is removed and the field focused;
                // after fading back, the panel views are removed.
                if (add) {
                    recyclerView.setVisibility(View.GONE);
                    editText.requestFocus();
                } else {
                    addButton.setVisibility(View.GONE);
                    closeButton.setVisibility(View.GONE);
                    addContainer.setVisibility(View.GONE);
                }
            }
        });
        fadeAnimator.start();
        // The keyboard opens at once rather than after the fade; leaving add mode hides it again.
        if (add) {
            showKeyboard();
        } else {
            focusContainer(editText);
        }
    }

    /**
     * Creates a folder of the current mode named name. previous is captured because hide, called
     * by the add button right after this, clears currentObject before the server replies.
     */
    private void createCollection(final String name, final boolean asPlaceholder) {
        dirty = true;

        final JSONObject previous = currentObject;

        // Marks a placeholder creation as in flight so further placeholder clicks queue items
        // instead of creating again; both callbacks clear it.
        if (asPlaceholder) {
            CollectionFolderCache.initialized = true;
        }

        // Create the folder locally right away for personal collections
        JSONObject newFolder = null;
        // Personal folders enter the cache at once with a negated current time as id and
        // offlineId, so the list shows them before the server answers.
        if (mode == 4) {
            newFolder = new JSONObject();
            long id = -System.currentTimeMillis();
            try {
                newFolder.put("id", id);
                newFolder.put("offlineId", id);
                newFolder.put("folderType", 4);
                newFolder.put("name", name);
                newFolder.put("craftItemRootIds", new JSONArray());
                CollectionFolderCache.addFolder(getContext(), newFolder);
            } catch (Exception e) {
                CrashReporter.logException(e);
            }
        }
        final JSONObject createdFolder = newFolder;

        // Sends the folder type and the name; the callbacks run when the response arrives.
        ApiHelper.post("/api/secure/collection/folder/create.json", "type", mode, "name", name).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                JSONObject serverFolder = response.getResult();
                // With no folder in the result nothing is inserted and the popup is not hidden,
                // but initialized is still cleared below.
                if (serverFolder != null) {
                    adapter.insertCollection(serverFolder, mode == 2);
                    if (previous != null) {
                        // Placeholder creation empties the whole queue, force-adding each item
                        // (force skips the contains check) and then refreshes collections; a
                        // normal creation saves only the captured item.
                        if (asPlaceholder) {
                            synchronized (CollectionFolderCache.pendingObjects) {
                                // Process pending objects
                                while (!CollectionFolderCache.pendingObjects.isEmpty()) {
                                    // poll takes each queued item out, so the queue is empty when
                                    // the loop ends.
                                    JSONObject pendingObject = CollectionFolderCache.pendingObjects.poll();
                                    toggleItem(serverFolder, -1, asPlaceholder, pendingObject);
                                }
                            }
                            ApiService.startRefreshCollections(getContext());
                        } else {
                            toggleItem(serverFolder, -1, asPlaceholder, previous);
                        }
                        if (listener != null) {
                            listener.onItemToggled(previous, serverFolder, -1);
                        }
                    }
                    // Copies the server's fields onto the local folder object added above, so the
                    // cached entry picks up the real id.
                    if (mode == 4) {
                        JsonUtils.copyFields(serverFolder, createdFolder);
                    }
                    BroadcastManagerHelper.triggerCollectionsUpdate(getContext());
                    // The collection count is read after insertion, so it includes the new folder.
                    AnalyticsHelper.logEventAsync(mode == 2 ? "Favorite Collection Created" : "Personal Collection Created", "Collection Count", CollectionFolderCache.foldersByType.get(mode).size(), "Collection ID", serverFolder.optString("id"));
                    hide();
                }
                CollectionFolderCache.initialized = false;
            }

            @Override
            public void onError(ApiResponse response) {
                if (response.getFailure() != null && getContext() != null) {
                    ToastUtils.showErrorToast(getContext(), response.getFailure());
                }
                CollectionFolderCache.initialized = false;
            }

            @Override
            public void onStart(ApiRequest request) {
            }
        });
    }

    /**
     * Gives the same end states as animateAddMode without animating; showFor and the dismiss
     * callback use it to reset to list mode.
     */
    public void setAddModeImmediate(boolean add) {
        if (add) {
            closeButton.setVisibility(View.VISIBLE);
            closeButton.setAlpha(1);

            addButton.setVisibility(View.VISIBLE);
            addButton.setAlpha(1);

            addContainer.setVisibility(View.VISIBLE);
            addContainer.setAlpha(1);

            recyclerView.setVisibility(View.GONE);
            recyclerView.setAlpha(0);
        } else {
            addButton.setVisibility(View.GONE);
            addButton.setAlpha(0);

            closeButton.setVisibility(View.GONE);
            closeButton.setAlpha(0);

            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setAlpha(1);

            addContainer.setVisibility(View.GONE);
            addContainer.setAlpha(0);
        }
    }

    /**
     * onItemToggled fires on every folder click, even when nothing changed, and after a newly
     * created folder receives the item with position -1; onDismissed fires after the hide
     * animation with the item that was shown.
     */
    public interface FavoriteSelectorListener {
        void onItemToggled(JSONObject object, JSONObject folder, int position);

        void onDismissed(JSONObject object);
    }

    /**
     * Marks the popup hidden at once, then slides the list down by translationHeight and fades the
     * container over 400 ms; the listener hears about it only when the animation ends.
     */
    public void hide() {
        visible = false;

        if (mainAnimator != null && mainAnimator.isRunning()) {
            mainAnimator.cancel();
        }

        ObjectAnimator containerAnimator = ObjectAnimator.ofFloat(container, View.ALPHA, new float[]{container.getAlpha(), 0});
        ObjectAnimator listAnimator = ObjectAnimator.ofFloat(listContainer, View.TRANSLATION_Y, new float[]{listContainer.getTranslationY(), translationHeight});
        listAnimator.setInterpolator(new AccelerateInterpolator());

        mainAnimator = new AnimatorSet();
        mainAnimator.setDuration(400);
        mainAnimator.playTogether(listAnimator, containerAnimator);

        // If nothing was changed, save the item to the first favorite collection when hiding
        if (!dirty && isFavoriteMode()) {
            try {
                if (!CollectionFolderCache.isSavedObject(currentObject)) {
                    handleItemClick(CollectionFolderCache.getFoldersByType(2).get(0), 0);
                }
            } catch (Exception e) {
                CrashReporter.logException(e);
            }
        }

        // Animate favorite icon if we mark a recently added item as favorite
        if (listener != null && isFavoriteMode() && dirty && !itemInCollection && CollectionFolderCache.isSavedObject(currentObject)) {
            try {
                currentObject.put("_animateFavoriteIcon", true);
            } catch (Exception e) {
                CrashReporter.logException(e);
            }
        }

        // Captured because currentObject is cleared below while the animation is still running.
        final JSONObject current = currentObject;
        mainAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The reset to list mode and the hiding of the container sit inside the listener
                // check along with the callback.
                if (listener != null) {
                    listener.onDismissed(current);
                    setAddModeImmediate(false);
                    container.setVisibility(View.GONE);
                }
            }
        });
        mainAnimator.start();
        currentObject = null;
        focusContainer(editText);
    }

    /**
     * Opens straight into the naming panel with no item: sets the folder type, STATE_ADD so
     * animateAddMode also shows the container and list, and prefills the hint fully selected so
     * typing replaces it. The text is set after setObject, which clears the field.
     */
    public void openForCreate(int type) {
        mode = type;
        state = STATE_ADD;
        visible = true;
        setAddModeImmediate(true);
        setObject(null, true);
        editText.setText(hintText);
        editText.setSelection(hintText.length());
        editText.selectAll();
    }

    /**
     * Only acts while translationHeight is zero, so the first measurement is kept for later show
     * and hide calls.
     */
    protected void measureHeight() {
        if (translationHeight == 0) {
            // Set translation Y to be equal to view height so that it is just off screen.
            translationHeight = listContainer.getMeasuredHeight();
            if (translationHeight == 0) {
                // Fallback
                translationHeight = DisplayUtils.dpToPx(getContext(), 700);
            }
            listContainer.setTranslationY(translationHeight);
        }
    }

    /**
     * A null object is ignored with no state change. Modes other than 2 and 4 leave
     * itemInCollection at its previous value.
     */
    public void show(JSONObject object, String source) {
        if (object != null) {
            fromSource = source;
            state = STATE_SELECT;
            if (mode == 2) {
                itemInCollection = CollectionFolderCache.isSavedObject(object);
            } else if (mode == 4) {
                itemInCollection = CollectionFolderCache.isOwnedByRootId(object);
            }
            dirty = false;
            showFor(object);
            AnalyticsHelper.logEventAsync("Favorite Selector Popup", "From", source);
        }
    }

    /**
     * Resets to list mode, points the adapter at the item so rows show its membership, then fades
     * the container in over 200 ms and slides the list up over 400 ms. measureHeight runs first so
     * the very first show starts from off screen.
     */
    private void showFor(JSONObject object) {
        state = STATE_SELECT;
        dirty = false;
        measureHeight();
        recyclerView.scrollToPosition(0);
        titleView.setText(StringResources.getString(R.string.select_a_board));

        currentObject = object;
        adapter.setCollection(object);

        visible = true;
        if (mainAnimator != null && mainAnimator.isRunning()) {
            mainAnimator.cancel();
        }

        container.setVisibility(View.VISIBLE);
        setAddModeImmediate(false);
        ObjectAnimator containerAnimator = ObjectAnimator.ofFloat(container, View.ALPHA, new float[]{container.getAlpha(), 1});
        ObjectAnimator listAnimator = ObjectAnimator.ofFloat(listContainer, View.TRANSLATION_Y, new float[]{listContainer.getTranslationY(), 0});
        listAnimator.setInterpolator(new DecelerateInterpolator());

        containerAnimator.setDuration(200);
        listAnimator.setDuration(400);

        mainAnimator = new AnimatorSet();
        mainAnimator.playTogether(containerAnimator, listAnimator);
        mainAnimator.start();
    }

    public void setObject(JSONObject object) {
        setObject(object, true);
    }

    /**
     * Switches to the naming panel: a non-null object becomes currentObject and refreshes the
     * adapter, null clears it, and the name field is emptied. With animate false only the keyboard
     * opens and no visibility changes.
     */
    public void setObject(JSONObject object, boolean animate) {
        titleView.setText(StringResources.getString(R.string.name_of_board));
        if (object != null) {
            currentObject = object;
            adapter.setCollection(currentObject);
        } else {
            currentObject = null;
        }
        editText.getText().clear();

        if (animate) {
            animateAddMode(true);
        } else {
            showKeyboard();
        }
    }

    protected void showKeyboard() {
        editText.requestFocus();
        KeyboardUtils.showKeyboard(getContext(), editText);
    }

    public boolean isVisible() {
        return visible;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Counts cached folders of the current mode; close uses it to decide between returning to the
     * list and dismissing.
     */
    public int getCollectionCount() {
        return CollectionFolderCache.getFoldersByType(mode).size();
    }

    private boolean toggleItem(JSONObject folder, int position, JSONObject craftItem) {
        return toggleItem(folder, position, false, craftItem);
    }

    /**
     * folder supplies the folder id; craftItem supplies the item's id, rootId, language and
     * cover. The cache and list change immediately, and the request runs on singleExecutor. If the
     * request fails, the change is reverted on the main thread. With force, the contains check is
     * skipped, so the call always adds. Returns true when removing.
     */
    private boolean toggleItem(final JSONObject folder, final int position, final boolean force, final JSONObject craftItem) {
        boolean remove = false;
        try {
            dirty = true; // Item was changed
            // optLong gives 0 for a missing field, so a folder or item without id sends 0.
            final Long collectionId = folder.optLong("id");
            final Long itemId = craftItem.optLong("id");
            final Long rootId = craftItem.optLong("rootId");
            final String languageTag = craftItem.optString("languageTag");
            final CraftLocale languageCode = CraftLocale.forLanguageTag(languageTag);
            final JSONObject coverMedia = craftItem.optJSONObject("coverMedia");
            if (!force) {
                // If a collection is being saved, then force the saved state to work
                remove = CollectionFolderCache.containsItemInParent(collectionId, rootId);
            }
            if (remove) {
                CollectionFolderCache.removeRootItem(rootId, folder, coverMedia);
            } else {
                CollectionFolderCache.addRootItem(rootId, folder, coverMedia);
            }
            // Position -1 comes from createCollection, where the new folder's row is not known, so
            // the whole list is refreshed.
            if (position != -1) {
                adapter.notifyItemChanged(position);
            } else {
                adapter.notifyDataSetChanged();
            }
            final String url = ("/api/secure/collection/item/" + (remove ? "delete" : "save") + ".json");
            final boolean removing = remove;
            // The adapter already shows the change; only the request waits for the executor, and
            // its result is handled back on the main thread.
            CraftApplication.singleExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    final ApiResponse response = ApiHelper.post(url, "folderId", collectionId, "craftItemRootId", rootId).execute();
                    if (response.getFailure() != null) {
                        if (getContext() != null) {
                            MainThread.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.showToast(getContext(), response.getFailure().message);
                                    // Revert the local change
                                    if (!removing) {
                                        CollectionFolderCache.removeRootItem(rootId, folder, coverMedia);
                                    } else {
                                        try {
                                            CollectionFolderCache.addRootItem(rootId, folder, coverMedia);
                                        } catch (Exception e) {
                                            CrashReporter.logException(e);
                                        }
                                    }
                                    if (position != -1) {
                                        adapter.notifyItemChanged(position);
                                    } else {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    } else {
                        // A save is logged and indexed, a delete removes the item from the index,
                        // and forced placeholder saves also refresh collections from the server.
                        MainThread.handler.post(new Runnable() {
                            public void run() {
                                if (!removing) {
                                    AnalyticsHelper.logEventAsync("Item Favorite", "Item ID", itemId, "Item Root ID", rootId, "Collection ID", collectionId, "Language", languageCode != null ? languageCode.toString() : null, "From", self().fromSource);
                                    AppIndexingService.indexSearchOrCraftItem(craftItem);
                                    AppIndexingService.indexUrlAction(craftItem, "BookmarkAction");
                                } else {
                                    AppIndexingService.removeFromIndexUnlessAuthor(craftItem);
                                }
                                BroadcastManagerHelper.triggerCollectionsUpdate(context);
                                if (force) {
                                    ApiService.startRefreshCollections(getContext());
                                }
                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            // An exception before submission is logged and the removal flag computed so far is
            // returned.
            CrashReporter.logException(e);
        }
        return remove;
    }

    public void setListener(FavoriteSelectorListener listener) {
        this.listener = listener;
    }

    private void focusContainer(View view) {
        KeyboardUtils.hideKeyboard(view);
        container.requestFocus();
    }

    /**
     * Lets the nested runnables reach the outer instance's fromSource.
     */
    private ActionsView self() {
        return this;
    }

    public EditText getEditText() {
        return editText;
    }

    /**
     * Favorite mode is folder type 2; hide's default save and icon animation apply only there.
     */
    public boolean isFavoriteMode() {
        return mode == 2;
    }

}
