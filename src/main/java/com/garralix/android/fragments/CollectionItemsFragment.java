/*
 * Shows one collection folder: a header listing the folder's users above a scrolling list of its
 * items, with the header and toolbar sliding away as the list scrolls. The folder is looked up by
 * the id in the fragment arguments, first in CollectionFolderCache and then in the bundle. Users
 * holding the admin role get a CollectionFeedAdapter with comment, reaction and media callbacks,
 * plus a ten-second timer that switches to locally stored items if the feed is still loading.
 * Everyone else gets a read-only CraftItemListAdapter that reloads on each resume. Adding or
 * removing an item changes the cache first, then sends the request on a background executor and
 * reverts the cache if the request fails. Broadcasts about collections and items trigger reloads,
 * and pendingReloads skips one collections broadcast after the fragment's own successful change.
 */
package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.BottomPopupActivity;
import com.garralix.android.activities.CollectionInviteOptionsActivity;
import com.garralix.android.activities.CollectionSettingsActivity;
import com.garralix.android.activities.ForumThreadCommentsListActivity;
import com.garralix.android.activities.HomeActivity;
import com.garralix.android.activities.UserSearchActivity;
import com.garralix.android.common.AccessRoles;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.JsonUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.http.helper.ApiCall;
import com.garralix.android.http.helper.ApiCallback;
import com.garralix.android.http.helper.ApiFailure;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiRequest;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.services.ApiService;
import com.garralix.android.util.AnalyticsHelper;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CollectionFolderCache;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.IntentCache;
import com.garralix.android.util.IntentLauncher;
import com.garralix.android.util.KeyboardUtils;
import com.garralix.android.util.Logger;
import com.garralix.android.util.MainThread;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ToastUtils;
import com.garralix.android.util.UiHelper;
import com.garralix.android.views.adapters.CollectionFeedAdapter;
import com.garralix.android.views.adapters.CraftItemListAdapter;
import com.garralix.android.views.adapters.HorizontalUserAdapter;
import com.garralix.android.views.adapters.PagedListAdapter;
import com.garralix.android.views.collections.CommentActionsMenu;
import com.garralix.android.views.popups.AttachmentSearchPopup;
import com.garralix.android.views.components.CommentView;
import com.garralix.android.views.components.CustomImageView;
import com.garralix.android.views.components.ModalContainerView;
import com.garralix.android.views.components.TextIconDrawable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectionItemsFragment extends BaseListFragment {
	private SwipeRefreshLayout refreshLayout;
	private FloatingActionButton fab;
	private View headerContainer;

	private RecyclerView friendsRecyclerView;
	private CraftItemListAdapter itemsAdapter;
	private HorizontalUserAdapter friendsAdapter;

	private TextView usersAreaTitle;

	/**
	 * Read from the "collectionId" argument. The fab is wired only when this is above zero.
	 */
	private Long collectionId;
	private JSONObject collection;
	/**
	 * Taken from the folder's "folderType", defaulting to 2. A value of 4 gives the fab a plus
	 * icon and opens the attachment search popup; any other value opens BottomPopupActivity.
	 */
	private int folderType;
	private View settingsIcon;

	private ModalContainerView modalContainer;

	private UiHelper.Size cameraInsets;

	private TextView toolbarTitle;

	private Toolbar toolbar;

	private AttachmentSearchPopup popupMenu;
	private View rootView;
	/**
	 * Set when the user lacks the admin role. Only then does onResume reload the item list.
	 */
	private boolean readOnly;
	private RecyclerView itemsRecyclerView;
	private CommentActionsMenu actions;
	/**
	 * Pixel sizes of the half and full inset spacing, used for the item list padding.
	 */
	int halfSpacing;
	int insetSpacing;

	String offlineMessage;

	/**
	 * Feed entries of type "collection_item" carry the craft item under "subject", while
	 * "craft_item" entries are the item itself. Any other type shows no dialog. The single dialog
	 * option calls toggleItem with removeOnly set.
	 */
	PagedListAdapter.OnItemActionListener itemMenuListener = new PagedListAdapter.OnItemActionListener() {
		@Override
		public void onItemAction(JSONObject item, int position, RecyclerView.ViewHolder holder) {
			JSONObject craftItem = null;
			final String itemType = item.optString("type");

			if ("collection_item".equals(itemType)) {
				craftItem = item.optJSONObject("subject");
			} else if ("craft_item".equals(itemType)) {
				craftItem = item;
			}
			if (craftItem != null) {
				String[] options = new String[]{StringResources.getString(R.string.remove_from_collection)};

				final JSONObject itemFinal = craftItem;

				DialogHelper.showItemsDialog(getContext(), null, (dialog, which) -> {
					toggleItem(itemFinal, true);
				}, options);
			}
		}
	};

	/**
	 * Registered in onActivityCreated and unregistered in onDestroy.
	 */
	BroadcastReceiver receiver = new BroadcastManagerHelper.ActionReceiver() {
		@Override
		public void onCollectionsUpdate(Intent intent) {
			// A positive pendingReloads means the fragment has already refreshed after its own
			// change, so this broadcast is skipped and the counter drops by one. For example,
			// after a successful toggle sets it to 1, the next broadcast is skipped and the
			// counter becomes 0. The one after that refreshes.
			if (pendingReloads <= 0) {
				refreshAdapter();
			}
			if (pendingReloads > 0) {
				pendingReloads--;
			}
		}

		@Override
		public void onItemUpdate(Intent intent, long itemId, long itemRootId, long offlineId) {
			try {
				// The extra holds a JSON array of folder ids. The list reloads only when this
				// folder's id is among them.
				String folderIdsJson = intent.getStringExtra("ApiService.CRAFT_ITEM_PERSONAL_FOLDER_IDS");
				if ( ! TextUtils.isEmpty(folderIdsJson)) {
					JSONArray folderIds = new JSONArray(folderIdsJson);
					Set<Long> longs = JsonUtils.toLongSet(folderIds);
					if (longs.contains(collectionId)) {
						refreshAdapter();
					}
				}

			} catch (Exception ex) {
				CrashReporter.logException(ex);
			}
		}

		@Override
		public void onItemDelete(Intent intent, long itemId, long itemRootId, long offlineId, boolean isPublished) {
			// Every delete refreshes the list, whichever folder the item belonged to.
			refreshAdapter();
		}
	};

	/**
	 * Header height in pixels, including the action bar height. It sets the list's top padding,
	 * the refresh spinner offsets and how far the header slides.
	 */
	private int headerHeight = 0;
	private int toolbarHeight;
	private int extraOffset = 0;

	/**
	 * Holds only showOfflineTask. onRefreshChanged and onDetach clear it with
	 * removeCallbacksAndMessages(null).
	 */
	private Handler handler = new Handler();
	private boolean offlineShown = false;

	// Falls back to locally stored items while the feed is still loading
	private Runnable showOfflineTask = new Runnable() {
		@Override
		public void run() {
			// Acts only while the feed adapter is still loading. It cancels the feed's pending
			// callbacks and replaces it with a CraftItemListAdapter on the same RecyclerView, so
			// late feed results cannot overwrite the local items.
			if (itemsAdapter instanceof CollectionFeedAdapter && itemsAdapter.isLoadInProgress()) {
				offlineShown = true;
				itemsAdapter.cancelPendingCallbacks();
				initItemsAdapter();
				itemsAdapter.loadLocalItems();
				Toast.makeText(getActivity(), offlineMessage, Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * With a null collection no arguments are set, and onCreate skips the lookup entirely.
	 */
	public static CollectionItemsFragment newInstance(JSONObject collection) {
		CollectionItemsFragment fragment = new CollectionItemsFragment();
		if (collection != null) {
			Bundle args = new Bundle(1);
			IntentCache.putCollectionInBundle(args, collection);

			fragment.setArguments(args);
		}
		return fragment;
	}

	/**
	 * Does nothing when the source fragment has no parent container to replace into.
	 */
	public static void openCollection(BaseFragment from, JSONObject collectionObj) {
		if (from.getParentContainer() != null) {
			CollectionItemsFragment fragment = CollectionItemsFragment.newInstance(collectionObj);
			from.getParentContainer().replaceFragment(fragment, fragment.getSessionId());
		}
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		offlineMessage = StringResources.getString(R.string.showing_offline_items);
		if (getArguments() != null) {
			Bundle args = getArguments();
			collectionId = args.getLong("collectionId");
			// The cached folder is preferred over the copy in the bundle, so changes made
			// elsewhere through the cache are shown.
			collection = CollectionFolderCache.findFolderById(collectionId);
			if (collection == null) {
				collection = IntentCache.getCollectionFromBundle(args);
			}
			if (collection != null) {
				folderType = collection.optInt("folderType", 2);
			} else {
				// No folder in either place closes the hosting activity with a not-found toast.
				finishIfMissing();
			}
		}
	}

	private void finishIfMissing() {
		// The guard keeps the toast and finish from running when the activity is gone or already
		// finishing.
		if (getActivity() != null && ! getActivity().isFinishing()) {
			ToastUtils.showToastResource(getAppContext(), R.string.item_not_found);
			getActivity().finish();
		}
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// When hosted in a parent container, the inflated view is kept and returned as is on later
		// calls. Its adapters, listeners and scroll state are reused instead of being rebuilt.
		if (hasParentContainer() && rootView != null) {
			return rootView;

		} else {
			rootView = inflater.inflate(R.layout.fragment_collection_items, container, false);
		}
		fab = rootView.findViewById(R.id.fab_create);

		if (folderType == 4) {
			UiHelper.setFabPlusIcon(getContext(), fab);
		} else {
			fab.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_favorite_off_white));
		}

		// The fab is usable only for a logged-in user whose folder is present in the cache;
		// otherwise it is hidden.
		if (SessionManager.getInstance().isLoggedIn() && collectionId > 0 &&
			CollectionFolderCache.hasCachedObject(collectionId)) {
			fab.setOnClickListener(view -> {
				if (folderType == 4) {
					showPopupMenu();
				} else {
					BottomPopupActivity.start(getActivity(), "", collectionId);
				}
			});
		} else {
			fab.setVisibility(View.GONE);
		}

		refreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
		this.itemsRecyclerView = rootView.findViewById(R.id.recycler_view);
		friendsRecyclerView = rootView.findViewById(R.id.recycler_view_friends);
		usersAreaTitle = rootView.findViewById(R.id.users_area_title);
		modalContainer = rootView.findViewById(R.id.modal_container_view);
		modalContainer.setToolbarHeight(UiHelper.getActionBarHeight(getActivity()));
		cameraInsets = UiHelper.createContentSize(getActivity(), modalContainer.getPadding());
		modalContainer.setupModalCameraPreview(cameraInsets);

		halfSpacing = AppResources.getDimensionPixelSize(R.dimen.spacing_inset_half);
		insetSpacing = AppResources.getDimensionPixelSize(R.dimen.spacing_inset);

		headerContainer = rootView.findViewById(R.id.header_container);
		// measure(0, 0) passes UNSPECIFIED for both dimensions, giving the header's natural height
		// before layout.
		headerContainer.measure(0, 0);
		headerHeight = headerContainer.getMeasuredHeight() + UiHelper.getActionBarHeight(getContext());


		float defaultElevation = AppResources.getDimensionPixelSize(R.dimen.default_toolbar_elevation);
		toolbarHeight = AppResources.getDimensionPixelSize(R.dimen.toolbar_size);
		// The refresh spinner appears just below the header and toolbar and travels 40dp further.
		// For example, with headerHeight 200 px and toolbar 56 px, it starts at 256 px and ends at
		// 256 px plus 40dp.
		int start = headerHeight + toolbarHeight;
		int end = start + DisplayUtils.dpToPx(getActivity(), 40);
		refreshLayout.setProgressViewOffset(false, start, end);
		refreshLayout.setProgressViewEndTarget(false, end);

		toolbar = rootView.findViewById(R.id.toolbar);
		settingsIcon = rootView.findViewById(R.id.toolbar_settings_icon);
		settingsIcon.setOnClickListener((v) -> {
			CollectionSettingsActivity.start(this, collection);
		});

		// Shown directly inside HomeActivity without a container, this fragment hides its own
		// toolbar. Otherwise it shows the folder name as the title and turns off nested scrolling
		// for the list.
		if ( ! hasParentContainer() && getActivity() instanceof HomeActivity) {
			toolbar.setVisibility(View.GONE);
		} else {
			toolbarTitle = toolbar.findViewById(R.id.toolbar_title_text_view);

			String title = collection != null ? collection.optString("name", "") : "";

			setupToolbarWithTitle(toolbar, "", true);

			setToolbarTitle(title);

			this.itemsRecyclerView.setNestedScrollingEnabled(false);
		}

		ViewCompat.setElevation(toolbar, 0);
		// Moves the header and toolbar with the list's absolute scroll offset and raises the
		// toolbar's elevation as content scrolls under it.
		this.itemsRecyclerView.addOnScrollListener(
			new RecyclerView.OnScrollListener() {

				public int previousScrollOffset;
				int toolbarOffset;
				private int lastOffset = 0;
				private int lastTranslation = 0;

				float lastElevation = 0;

				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					int offset = itemsRecyclerView.computeVerticalScrollOffset();

					// Elevation grows linearly with the offset and is capped at the default. For
					// example, with toolbarHeight 56 and default elevation 8, an offset of 28
					// gives 4, and an offset of 112 gives 16, which is capped to 8.
					float elevation = offset / (float)toolbarHeight * defaultElevation;
					if (elevation > defaultElevation) {
						elevation = defaultElevation;
					}

					// The header moves up one pixel per scrolled pixel until it reaches header
					// plus toolbar height, then stays pinned at that translation.
					int totalAdd = headerHeight + toolbarHeight;
					if (offset <= 0) {
						headerContainer.setTranslationY(0);
					} else if (offset <= totalAdd) {
						headerContainer.setTranslationY(-offset);
						lastTranslation = offset;
					} else if (offset > totalAdd && lastTranslation != totalAdd) {
						headerContainer.setTranslationY(-totalAdd);
						lastTranslation = headerHeight;
					}

					// Back at the top, the toolbar and header return to their resting place and
					// the toolbar loses its shadow.
					if (offset <= 0) {
						toolbarOffset = 0;
						toolbar.setTranslationY(toolbarOffset);
						headerContainer.setTranslationY(toolbarOffset);
						elevation = 0;

					} else {
						// toolbarOffset is clamped to 0..toolbarHeight before it is applied, then
						// accumulates dy only while it can still move that way. Scrolling down
						// hides the toolbar and scrolling up shows it again. For example, with
						// height 56, offset 50 and dy 10, the toolbar moves to -50 and the offset
						// becomes 60, which the next call clamps to 56.
						if (toolbarOffset > toolbarHeight) {
							toolbarOffset = toolbarHeight;

						} else if (toolbarOffset < 0) {
							toolbarOffset = 0;
						}
						toolbar.setTranslationY(-toolbarOffset);
						if (toolbarOffset < toolbarHeight && dy > 0 || toolbarOffset > 0 && dy < 0) {
							toolbarOffset += dy;
						}
					}

					// Elevation is set only when it changed, avoiding a redundant call on every
					// scroll event.
					if (elevation != lastElevation) {
						ViewCompat.setElevation(toolbar, elevation);
					}

					previousScrollOffset = offset;
					lastElevation = elevation;
					lastOffset = offset;
				}
			});

		this.itemsRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Logger.log("RecyclerView Three OnGlobalLayout");
			}
		});

		actions = new CommentActionsMenu(this);

		// The admin role on the folder decides between the interactive feed and the read-only
		// list.
		boolean userCanAccessFolder = CollectionFolderCache.hasRole(collection, AccessRoles.ADMIN);
		// The top padding starts the first item below the header and toolbar, minus half spacing.
		// Only admins get bottom padding.
		itemsRecyclerView.setPadding(0, headerHeight - halfSpacing + toolbarHeight , 0, userCanAccessFolder ? insetSpacing : 0);
		if (userCanAccessFolder) {
			usersAreaTitle.setText(R.string.invite_friends_to_join);
			itemsRecyclerView.setBackgroundColor(AppResources.getColor(R.color.home_grid_view_background));

			itemsAdapter = new CollectionFeedAdapter(itemsRecyclerView, refreshLayout, collectionId, collection);
			// After 10 seconds without a refresh-state change, showOfflineTask falls back to local
			// items.
			handler.postDelayed(showOfflineTask, 10000);

			itemsAdapter.setItemActionListener(itemMenuListener);

			if (itemsAdapter instanceof CollectionFeedAdapter) {
				CollectionFeedAdapter feedAdapter = (CollectionFeedAdapter)itemsAdapter;

				feedAdapter.setLoadListener(new PagedListAdapter.LoadStateListener() {
					@Override
					public void onRefreshChanged(boolean isRefreshing) {
						// Any refresh-state change clears every pending handler task, including
						// the offline fallback, and hides the loading dialog on the main thread.
						handler.removeCallbacksAndMessages(null);
						MainThread.handler.post(CollectionItemsFragment.this::hideLoadingDialog);
					}

					@Override
					public void onLoadStarted() { }

					@Override
					public void onLoadFinished(ApiFailure failure) {
					}
				});

				feedAdapter.setItemClickListener(new PagedListAdapter.OnItemClickListener() {
					@Override
					public void onItemClick(JSONObject object, int position, RecyclerView.ViewHolder holder) {
						// Feed entries wrap the item under "subject". Every subject is opened, but
						// openItem reports the view only for craft items.
						JSONObject craftItem = object.optJSONObject("subject");

						if (craftItem != null) {
							IntentLauncher.openTypedItem(getFragment(), craftItem);
							if ("craft_item".equals(craftItem.optString("type"))) {
								openItem(craftItem);
							}
						}
					}
				});

				feedAdapter.setListener(new CollectionFeedAdapter.CollectionItemListener() {
					@Override
					public void onCommentButtonClick(JSONObject item, int position) {
						// When the entry has no thread yet, the server is asked to create one. The
						// returned reference is stored on the entry so the next tap opens the
						// thread directly.
						JSONObject threadReference = item.optJSONObject("threadReference");
						if (threadReference != null) {
							ForumThreadCommentsListActivity.startFromFragment(getFragment(), threadReference, -1L, null, true, true);

						} else {
							showLoadingDialog(null);
							ApiHelper.getUnsecured("/api/secure/forum/thread/create-by-subject.json",
								"subjectId", item.optString(""),
								"subjectType", "collection_item"
							).enqueue(new ApiCallback() {
								@Override
								public void onSuccess(ApiResponse apiResponse) {
									try {
										hideLoadingDialog();
										JSONObject result = apiResponse.getResult();

										if (result != null) {
											long threadId = result.optLong("");
											JSONObject newThreadReference = new JSONObject();
											newThreadReference.put("", threadId);
											item.put("threadReference", newThreadReference);
											ForumThreadCommentsListActivity.startFromFragment(getFragment(), newThreadReference, -1L, null, true, true);
										}
									} catch (Exception ex) {
										CrashReporter.logException(ex);
									}
								}

								@Override
								public void onError(ApiResponse apiResponse) {
									hideLoadingDialog();
									if (apiResponse.getFailure() != null) {
										DialogHelper.showResponseError(getActivity(), apiResponse.getFailure());
									}
								}

								@Override
								public void onStart(ApiRequest apiRequest) { }
							});
						}
					}

					@Override
					public void onSubCommentLongClick(JSONObject item, JSONObject comment, int position, CommentView commentView) {
						actions.showActions(comment, commentView);
					}

					@Override
					public void onSubCommentClick(JSONObject item, JSONObject comment, int position, CommentView commentView) {
						JSONObject threadReference = item.optJSONObject("threadReference");
						ForumThreadCommentsListActivity.startFromFragment(getFragment(), threadReference, -1L, null, true, true);
					}

					@Override
					public void onUserAreaClick(JSONObject item, JSONObject comment, int position, View listItemView, CustomImageView avatar) {
						// The avatar's width and view are passed so the profile can animate from
						// the tapped avatar.
						IntentLauncher.openUserProfile(getActivity(), comment, avatar.getLayoutParams().width, avatar);
					}

					@Override
					public void onShowAllCommentsClick(JSONObject item, JSONObject content, int position) {
						ForumThreadCommentsListActivity.startFromFragment(getFragment(), content, -1L, null, true, true);
					}

					@Override
					public void onMediaClick(JSONObject item, JSONObject content, CustomImageView imageView, int index, int type) {
						CollectionItemsFragment.this.openModalImage(content, cameraInsets, imageView);
					}

					@Override
					public void onCommentRowClicked(JSONObject item, int position, CommentView commentView) {
						actions.showEmojiPicker(item, commentView);
					}

					@Override
					public void onCommentReactionClicked(JSONObject comment, int position, CommentView commentView, String emoji) {
						actions.addReaction(comment, emoji, commentView);
					}

					@Override
					public void onReplyAction(JSONObject comment, JSONObject threadRef, int position, boolean replyToPost) {
						ForumThreadCommentsListActivity.startWithParent(getActivity(), threadRef, -1L, null, replyToPost, comment.optLong(""));
					}
				});
			}
			// Starts the first feed load. The read-only path instead loads in onResume.
			itemsAdapter.refresh();

		} else {
			readOnly = true;
			usersAreaTitle.setText(R.string.editors);
			initItemsAdapter();
		}

		// The add button and its behaviour depend on the same admin check as the item list.
		friendsAdapter = new HorizontalUserAdapter(friendsRecyclerView, userCanAccessFolder);
		friendsAdapter.setAddClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The channel picked there comes back in onActivityResult (1006).
				startActivityForResult(new Intent(getActivity(), CollectionInviteOptionsActivity.class)
					.putExtra(CollectionInviteOptionsActivity.COLLECTION_ID_EXTRA, collectionId), 1006);
			}
		});

		friendsAdapter.setItemClickListener(new PagedListAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(JSONObject object, int position, RecyclerView.ViewHolder holder) {
				// The cast expects every clickable holder of this adapter to be a
				// UserAvatarViewHolder.
				CustomImageView avatar = ((HorizontalUserAdapter.UserAvatarViewHolder) holder).getAvatar();
				IntentLauncher.openUserProfile(getActivity(), object.optJSONObject("user"), avatar.getLayoutParams().width, avatar);
			}
		});

		return rootView;
	}

	@Override
	public ModalContainerView getModalContainerView() {
		return modalContainer;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The access list is filled from the folder's stored copy before the receiver starts
		// listening for collection, item-update and item-delete broadcasts.
		refreshAccessList();
		BroadcastManagerHelper.registerReceiver(getActivity(), receiver,
				"com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_COLLECTIONS_UPDATE",
				"com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_UPDATE",
				"com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_DELETE");
	}

	/**
	 * Records the view in analytics and reports the open to the server on the
	 * "defaultSingleThread" tag. Every server result is ignored.
	 */
	private void openItem(JSONObject item) {
		AnalyticsHelper.logEventAsync("Favorite View",
			"Item ID", item.optString(""),
			"Item Root ID", item.optInt("rootId"),
			"Language", item.optString("languageTag"));

		ApiHelper.getUnsecured("/api/secure/collection/item/open.json",
			"folderId", collectionId,
			"craftItemRootId", item.optLong("rootId")
		).setTag("defaultSingleThread").submit(new ApiCallback() {
			@Override
			public void onSuccess(ApiResponse apiResponse) { }

			@Override
			public void onError(ApiResponse apiResponse) { }

			@Override
			public void onStart(ApiRequest apiRequest) { }
		});
	}

	/**
	 * Replaces the current adapter without loading it, so callers must follow with loadLocalItems
	 * or refresh. Both paths that call it do so.
	 */
	private void initItemsAdapter() {
		itemsAdapter = new CraftItemListAdapter(itemsRecyclerView, refreshLayout, collectionId, collection);
		itemsAdapter.setItemActionListener(itemMenuListener);

		itemsAdapter.setItemClickListener((object, position, holder) -> {
			IntentLauncher.handleVerticalLink(this, object);

			openItem(object);
		});
	}

	/**
	 * Does nothing when the folder or its "accessList" is missing, leaving the current list in
	 * place.
	 */
	private void refreshAccessList() {
		if (collection != null) {
			JSONArray accessList = collection.optJSONArray("accessList");
			if (accessList != null) {
				List<JSONObject> list = JsonUtils.toObjectList(accessList);
				showAccessList(list);
			}
		}
	}

	private void showAccessList(List<JSONObject> list) {
		// An empty list switches the adapter to its empty view.
		friendsAdapter.setShowEmptyView(list.size() == 0);
		friendsAdapter.setItems(list);
		friendsAdapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1004 && resultCode == 6667) {
			// Inside a parent container a back press pops this screen; otherwise the whole
			// activity is finished.
			if (hasParentContainer()) {
				getActivity().onBackPressed();
			} else {
				getActivity().finish();
			}

		} else if (requestCode == 1005 && resultCode == Activity.RESULT_OK) {
			// The user picked in UserSearchActivity is given the admin role. A missing extra
			// yields -1.
			updateAccess(data.getLongExtra("UserSearchActivity.USER_ID", -1), AccessRoles.ADMIN);

		} else if (requestCode == 1012 && resultCode == Activity.RESULT_OK) {
			long threadId = data.getLongExtra("forumThreadId", -1);
			// Only the feed adapter can reload a single thread, so the read-only list ignores this
			// result.
			if (threadId != -1 && itemsAdapter instanceof CollectionFeedAdapter) {
				((CollectionFeedAdapter)itemsAdapter).reloadByThreadId(threadId);
			}

		} else if (requestCode == 1006 && resultCode != Activity.RESULT_CANCELED) {
			// Subject and body stay empty when the invite screen returns no data. The result code
			// picks the sharing channel.
			String subject = "", message = "";
			if (data != null) {
				subject = data.getStringExtra(CollectionInviteOptionsActivity.MESSAGE_SUBJECT_EXTRA);
				message = data.getStringExtra(CollectionInviteOptionsActivity.MESSAGE_BODY_EXTRA);
			}
			if (resultCode == CollectionInviteOptionsActivity.REQUEST_USERS) {
				UserSearchActivity.start(this, 1005);

			} else if (resultCode == CollectionInviteOptionsActivity.REQUEST_EMAIL) {
				IntentLauncher.sendEmail(getContext(), "", subject, message);

			} else if (resultCode == CollectionInviteOptionsActivity.REQUEST_SMS) {
				IntentLauncher.sendSms(getContext(), "", message);

			} else if (resultCode == CollectionInviteOptionsActivity.REQUEST_WHATSAPP) {
				IntentLauncher.shareViaWhatsApp(getContext(), message);

			} else if (resultCode == CollectionInviteOptionsActivity.REQUEST_MESSENGER) {
				IntentLauncher.shareViaMessenger(getContext(), message);

			} else if (resultCode == CollectionInviteOptionsActivity.REQUEST_OTHERS) {
				IntentLauncher.shareText(getContext(), message);
			}
		} else {
			// Request codes not handled here are passed on unchanged.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The access list is redrawn from the folder each time, so changes made in other screens
		// appear on return.
		refreshAccessList();
		if (readOnly) {
			if (itemsAdapter.isLocalOnly()) {
				itemsAdapter.loadLocalItems();
			} else {
				itemsAdapter.refresh();
			}
		}
	}

	@Override
	public void onDetach() {
		// Removes the pending offline fallback so it cannot replace the adapter or toast after
		// detach.
		handler.removeCallbacksAndMessages(null);
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		BroadcastManagerHelper.unregisterReceiver(getActivity(), receiver);
		super.onDestroy();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The settings menu exists only for admins. Its first item gets a cog icon drawn from
		// text.
		if (CollectionFolderCache.hasRole(collection, AccessRoles.ADMIN)) {
			inflater.inflate(R.menu.menu_collection_items, menu);
			menu.getItem(0).setIcon(new TextIconDrawable(getActivity(), R.string.icon_cog).setColorRes(R.color.toolbar_icon_color));
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_settings) {
			CollectionSettingsActivity.start(this, collection);
		}
		return super.onOptionsItemSelected(item);
	}

	private void updateAccess(final Long userId, int roleValue) {
		Object[] params;
		// A roleValue of -1 leaves out the roles parameter altogether.
		if (roleValue != -1) {
			params = new Object[]{"folderId", collectionId, "userId", userId, "roles", roleValue};
		} else {
			params = new Object[]{"folderId", collectionId, "userId", userId};
		}

		ApiHelper.getUnsecured("/api/secure/collection/folder/update-access.json", params).enqueue(new ApiCallback() {
			@Override
			public void onSuccess(ApiResponse response) {
				try {
					JSONObject updatedFolder = response.getResult();

					if (updatedFolder != null) {
						JSONArray accessList = updatedFolder.optJSONArray("accessList");
						// The new access list is stored on the folder object as well as shown, so
						// refreshAccessList later shows the same users.
						collection.put("accessList", accessList);
						ArrayList<JSONObject> objectList = JsonUtils.toObjectList(accessList);
						showAccessList(objectList);
					}
				} catch (Exception ex) {
					return;
				}
			}

			@Override
			public void onError(ApiResponse response) {
				if (response.getFailure() != null) {
					DialogHelper.showResponseError(getContext(), response.getFailure());
				}
			}

			@Override
			public void onStart(ApiRequest apiRequest) { }
		});
	}

	@Override
	public String getTrackingName() {
		// Folder type 2 is tracked under the favorite name, and every other type under the
		// personal name.
		return collection.optInt("folderType") == 2 ?
			"Favorite Collection View" : "Personal Collection View";
	}

	@Override
	public Object[] getTrackingArgs() {
		return new Object[]{"Collection ID", collection.optInt(""), "Collection Name", collection.optString("name")};
	}

	@Override
	public void onUserVisible(boolean isVisible) {
		// Rebinds the visible rows and relays the layout change to the modal preview when
		// visibility changes.
		itemsAdapter.notifyDataSetChanged();
		modalContainer.refreshPreviewLayout();
	}

	@Override
	public void scrollToTop() {
		if (itemsRecyclerView != null) {
			itemsRecyclerView.smoothScrollToPosition(0);
		}
	}

	public void setToolbarTitle(String value) {
		if (toolbarTitle != null) {
			toolbarTitle.setText(value);
		}
	}

	/**
	 * Created once on first use, collapsed, and anchored to the root view. Later calls return the
	 * same popup.
	 */
	public AttachmentSearchPopup getPopupMenu() {
		if (popupMenu == null) {
			popupMenu = new AttachmentSearchPopup(getContext(), rootView, -1L, -1L, true);
			popupMenu.setExpanded(false);
		}
		return popupMenu;
	}

	public void showPopupMenu() {
		// The listener is replaced on each show. A selection toggles the item only after the hide
		// animation ends and the keyboard is dismissed.
		getPopupMenu().setListener(new AttachmentSearchPopup.AttachmentSearchListener() {
			@Override
			public void onItemSelected(JSONObject content, JSONObject craftItem, View view) {
				getPopupMenu().hideAnimated(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						KeyboardUtils.hideKeyboardFor(getActivity());
						toggleItem(craftItem, false);
					}
				});
			}

			@Override
			public void onHideStart() { }


			@Override
			public void onHidden() {
				KeyboardUtils.hideKeyboardFor(getActivity());
			}

			@Override
			public void onSearchSubmitted() {
				KeyboardUtils.hideKeyboardFor(getActivity());
			}
		});
		getPopupMenu().show();
	}

	/**
	 * Number of upcoming collections broadcasts to skip, because the fragment has already
	 * refreshed for them.
	 */
	private int pendingReloads = 0;

	public void toggleItem(JSONObject item, boolean removeOnly) {
		try {
			Long folderId = collection.optLong("");
			Long rootId = item.optLong("rootId");
			JSONObject attachedMedia = item.optJSONObject("coverMedia");

			// True when the item's root id is already in this folder according to the cache.
			boolean canRemove = CollectionFolderCache.containsItemInParent(folderId, rootId);

			// An item missing from the folder is always added. One already present is removed only
			// when removeOnly is set; otherwise nothing happens.
			if (!canRemove || removeOnly) {
				if (canRemove) {
					// The cache changes before the request so the list shows the new state at
					// once.
					CollectionFolderCache.removeRootItemFull(rootId, collection, attachedMedia, false);
				} else {
					CollectionFolderCache.addRootItemFull(rootId, collection, attachedMedia, false,
						false);
				}

				ApiCall apiCall = ApiHelper.getUnsecured("/api/secure/collection/item/" + (canRemove ? "delete" : "save") + ".json",
					"folderId", collectionId,
					"craftItemRootId", rootId
				);
				// Dismissing the loading dialog cancels the request.
				showLoadingDialog((dialog) -> apiCall.cancel());

				final boolean deleteAction = canRemove;

				// loadResponse blocks, so it runs on the single background executor, and all UI
				// work is posted back to the main thread.
				CraftApplication.singleExecutor.submit(() -> {
					ApiResponse response = apiCall.loadResponse();
					if (response.getFailure() != null) {
						// Without a context, the failure toast and the cache revert are both
						// skipped, but the loading dialog is still hidden.
						if (getContext() != null) {
							MainThread.handler.post(() -> {
								ToastUtils.showToast(getContext(), response.getFailure().message);
								// Revert the local change made before the request
								if (!deleteAction) {
									CollectionFolderCache.removeRootItem(rootId, collection, attachedMedia);
								} else {
									try {
										CollectionFolderCache.addRootItem(rootId, collection, attachedMedia);
									} catch (Exception ex) {
										CrashReporter.logException(ex);
									}
								}
							});
						}
						MainThread.handler.post(this::hideLoadingDialog);

					} else {
						MainThread.handler.post(() -> {
							// The counter is set before starting the collections refresh so its
							// broadcast does not trigger a second reload after the direct refresh
							// below.
							pendingReloads = 1;
							ApiService.startRefreshCollections(getActivity());
							refreshAdapter();
						});
					}
				});
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Local-only adapters reload from local storage and others refresh from the server. With no
	 * adapter yet, nothing happens.
	 */
	private void refreshAdapter() {
		if (itemsAdapter != null) {
			if (itemsAdapter.isLocalOnly()) {
				itemsAdapter.loadLocalItems();
			} else {
				itemsAdapter.refresh();
			}
		}
	}
}
