/*
 * Hosts a three-page screen for one craft item (preview, edit and stats) on a ViewPager fed by
 * EditorPagerAdapter, with a TabLayout whose tabs get custom labels in the item's locale. onCreate
 * takes the item JSON from the arguments, then from saved state, and otherwise builds a new draft
 * that opens on the edit tab; onCreateView then builds the pager and tabs from that item and
 * locale. Child pages call updateHeaderOffset while they scroll to move and shade the shared
 * header, and onPageSelected animates the header back when the page changes. updateItem and
 * loadItem replace the item and rebuild the adapter when asked to or when the locale changes,
 * while showLoading and hideLoading keep the overlay in step through a flag.
 */
package com.garralix.android.fragments;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.garralix.android.R;
import com.garralix.android.activities.CraftItemTabActivity;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.JsonUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.http.helper.ApiCallback;
import com.garralix.android.http.helper.ApiHelper;
import com.garralix.android.http.helper.ApiRequest;
import com.garralix.android.http.helper.ApiResponse;
import com.garralix.android.util.BroadcastManagerHelper;
import com.garralix.android.util.CrashReporter;
import com.garralix.android.util.DeviceUtils;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.IntentCache;
import com.garralix.android.util.ItemHelper;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.ViewAnimations;
import com.garralix.android.views.CustomViewPager;
import com.garralix.android.views.adapters.EditorPagerAdapter;
import com.garralix.android.views.collections.SearchViewController;
import com.garralix.android.views.components.ModalContainerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own tab and page listener, so every tab selection and page change in the
 * layout passes through the callbacks below.
 */
public class CraftItemFragment2 extends BaseFragment implements TabLayout.OnTabSelectedListener, ViewPager.OnPageChangeListener, CraftItemFragment.ItemOpenListener, EditorFragment.DismissListener {
  /**
   * The item JSON shown on every page; at the end of onCreate it is never null, because a draft
   * object is built when neither the arguments nor the saved state supply one.
   */
  JSONObject craftItem;
  /**
   * Locale used for the tab labels and handed to the pages; onCreate falls back to the default
   * locale when none can be found.
   */
  CraftLocale locale;

  View rootView;
  ViewStub galleryStub;
  /**
   * Both animators are kept so that the next page selection can cancel a run still in progress
   * before it starts its own.
   */
  ValueAnimator pageAnimator;
  AnimatorSet headerAnimatorSet;

  CustomViewPager viewPager;
  EditorPagerAdapter pagerAdapter;
  View headerContainer;
  View collectionsMask;
  View modalMask;
  FrameLayout cameraContainer;
  ModalContainerView cameraView;
  View galleryWrapper;
  View galleryView;

  Toolbar toolbar;
  private View searchBoxContainer;
  private SearchViewController searchController;
  View optionsIcon;
  View saveIcon;
  TabLayout tabLayout;
  private View loadingOverlay;

  /**
   * Toolbar height plus tab strip height; the collections and modal masks are sized to it so they
   * cover the whole header.
   */
  private int headerHeight;
  int toolbarSize;

  /**
   * These flags mirror the fade state, so repeated show or hide calls do not restart the fade
   * animations.
   */
  boolean headerVisible = true;
  boolean loadingVisible = false;

  int shadowSize;
  /**
   * Set by openNewDraft and cleared by onRefresh, which then moves to the edit tab once.
   */
  private boolean pendingEdit;
  /**
   * Start tab; onResume resets it to 0 after 300 ms, so getTabIndex reports a non-zero start tab
   * only briefly.
   */
  int tabIndex;

  /**
   * Also pushes the item to the host activity when that is a CraftItemTabActivity; the pager is
   * not rebuilt here.
   */
  public void setCraftItem(JSONObject craftItem) {
    this.craftItem = craftItem;
    if (getActivity() != null && getActivity() instanceof CraftItemTabActivity) {
      ((CraftItemTabActivity) getActivity()).setCraftItem(craftItem);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // The item is saved both as JSON text and as its id; optLong yields 0 for a new draft that has
    // no id yet. Any failure is logged so that saving state never throws.
    try {
      if (craftItem != null) {
        savedInstanceState.putString("craftItem", craftItem.toString());
        savedInstanceState.putLong("craftItemId", craftItem.optLong("id"));
      }

    } catch (Exception e) {
      CrashReporter.logException(e);
    }

    super.onSaveInstanceState(savedInstanceState);
  }

  public int getTabIndex() {
    return tabIndex;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The item is looked up in order: fragment arguments, then saved state, then a fresh draft.
    if (getArguments() != null) {
      Bundle bundle = getArguments();
      craftItem = IntentCache.getCraftItemFromBundle(bundle);

      tabIndex = bundle.getInt("tab_idx", 0);
    }

    if (craftItem == null && savedInstanceState != null) {
      craftItem = IntentCache.getCraftItemFromBundle(savedInstanceState);
    }

    if (craftItem == null) {
      // A new draft gets a time-based offlineId, the current user as author, the default language
      // and the flags that mark it new and open it in the editor.
      craftItem = new JSONObject();
      try {
        craftItem.put("offlineId", System.currentTimeMillis());
        craftItem.put("author", SessionManager.getInstance().getUser());
        craftItem.put("languageTag", CraftLocale.getDefault().getLanguageTag());
        craftItem.put("newCraft", true);
        craftItem.put("_openEditor", true);
      } catch (JSONException e) {
        CrashReporter.logException(e);
      }
    }

    // The item flag jumps straight to the edit tab.
    if (craftItem.optBoolean("_openEditor")) {
      // Index 1 is the edit page, the tab TabItemView labels as edit.
      tabIndex = 1;
    }

    // An author gets the locale stored in the item JSON; anyone else gets the session's locale for
    // the item. Either may be null, which the next check covers.
    if (ItemHelper.isAuthor(craftItem)) {
      locale = CraftLocale.fromJson(craftItem);

    } else {
      locale = SessionManager.getInstance().getItemLocale(craftItem);
    }

    if (locale == null) {
      locale = CraftLocale.getDefault();
    }

    toolbarSize = AppResources.getDimensionPixelSize(R.dimen.toolbar_size);
    // For example, a 56 px toolbar and a 48 px tab strip give a 104 px header.
    headerHeight = toolbarSize + AppResources.getDimensionPixelSize(R.dimen.craft_item_tab_layout_height);
  }

  /**
   * offset is how far the child page has scrolled and total is the header translation. With
   * toolbarSize 100 and shadowSize 8, an offset of 50 gives a percentage of 0.5 and an elevation
   * of 4; an offset of 300 clamps to 1.
   */
  public void updateHeaderOffset(float offset, float total) {
    float percentage = offset / toolbarSize;
    if (percentage > 1) {
      percentage = 1;

    } else if (percentage < 0) {
      percentage = 0;
    }

    // Any total whose magnitude reaches toolbarSize becomes -toolbarSize, so the header moves up
    // by at most the toolbar height and the tab strip stays on screen.
    if (Math.abs(total) >= toolbarSize) {
      total = -toolbarSize;
    }

    // Both masks move with the header so that they stay over it when they are faded in.
    headerContainer.setTranslationY(total);
    collectionsMask.setTranslationY(total);
    modalMask.setTranslationY(total);

    // Below the toolbar height the shadow grows in proportion to the offset; past it the full
    // shadow is applied only when it differs, which avoids repeated calls while scrolling.
    if (offset < toolbarSize) {
      setHeaderElevation(Math.abs((shadowSize * percentage)));

    } else {
      float newZ = Math.abs((float) shadowSize);
      if (ViewCompat.getElevation(headerContainer) != newZ) {
        setHeaderElevation(newZ);
      }
    }

    // The preview page receives the offset cut to whole pixels.
    if (pagerAdapter != null) {
      pagerAdapter.onPageSelectedPreview((int) offset);
    }
  }

  /**
   * The masks, camera view and search box are set one unit above the header so they draw over it;
   * the Z values are only set where the platform supports elevation.
   */
  public void setHeaderElevation(float z) {
    ViewCompat.setElevation(headerContainer, z);

    if (DeviceUtils.supportsElevation()) {
      collectionsMask.setZ(z + 1);
      cameraView.setZ(z + 1);
      modalMask.setZ(z + 1);
      searchBoxContainer.setZ(z + 1);
    }
  }

  public int getHeaderHeight() {
    return headerHeight;
  }

  @Override
  public @Nullable View onCreateView(LayoutInflater inflater,
                                     @Nullable ViewGroup container,
                                     @Nullable Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_tab_craft_item, null);

    loadingOverlay = rootView.findViewById(R.id.loading_overlay_container);

    shadowSize = AppResources.getDimensionPixelSize(R.dimen.editor_toolbar_shadow_size);

    headerContainer = rootView.findViewById(R.id.header_container);
    cameraContainer = (FrameLayout) rootView.findViewById(R.id.modal_camera_preview_container);
    cameraView = (ModalContainerView) rootView.findViewById(R.id.modal_camera_view);
    galleryWrapper = rootView.findViewById(R.id.gallery_container_wrapper);
    galleryStub = (ViewStub) rootView.findViewById(R.id.gallery_container_stub);

    // A fixed Z of 1000 keeps the loading, camera and gallery layers above the header and above
    // the views that setHeaderElevation lifts.
    if (DeviceUtils.supportsElevation()) {
      loadingOverlay.setZ(1000.0F);
      cameraView.setZ(1000.0F);
      galleryWrapper.setZ(1000.0F);
    }

    toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);

    // The toolbar has no shadow of its own; the header container carries it instead.
    ViewCompat.setElevation(toolbar, 0);

    setupToolbarWithTitle(toolbar, null, true);

    View searchIcon = toolbar.findViewById(R.id.toolbar_search_icon);

    View searchOverlay = rootView.findViewById(R.id.search_box_overlay);
    FloatingSearchView searchView = (FloatingSearchView) rootView.findViewById(R.id.floating_search_view);
    searchBoxContainer = rootView.findViewById(R.id.search_box_container);

    searchController = new SearchViewController(getContext(), this, rootView, searchIcon, searchOverlay, searchView, "craft");
    optionsIcon = toolbar.findViewById(R.id.toolbar_craft_item_options);
    saveIcon = toolbar.findViewById(R.id.toolbar_icon_save);

    collectionsMask = rootView.findViewById(R.id.collections_mask);
    // Both masks span the toolbar and the tab strip.
    collectionsMask.getLayoutParams().height = headerHeight;

    modalMask = rootView.findViewById(R.id.modal_mask);
    modalMask.getLayoutParams().height = headerHeight;

    // The adapter is built from the item as it stands now; later changes go through updateItem.
    pagerAdapter = new EditorPagerAdapter(getChildFragmentManager(), craftItem);

    viewPager = (CustomViewPager) rootView.findViewById(R.id.view_pager);
    viewPager.setSmoothScrollEnabled(true);
    viewPager.setSwipeEnable(true);
    // With three pages, a limit of 2 keeps every page alive from any position.
    viewPager.setOffscreenPageLimit(2);
    viewPager.setAdapter(pagerAdapter);
    viewPager.setOnPageChangeListener(this);

    tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);

    setupTabs(false);

    // A non-zero start tab is reached through the pager; tab 0 is selected directly through the
    // tab layout so its tab callbacks run.
    if (tabIndex != 0) {
      viewPager.setCurrentItem(tabIndex);

    } else {
      tabLayout.getTabAt(0).select();
    }

    return rootView;
  }

  /**
   * setupWithViewPager recreates the tabs from the adapter, so the custom views are installed
   * afterwards. The fixed indices 0 to 2 require the adapter to have three pages. A rebuild first
   * clears the old tabs.
   */
  private void setupTabs(boolean rebuild) {
    if (rebuild) {
      tabLayout.removeAllTabs();
    }

    tabLayout.setupWithViewPager(viewPager, true);
    tabLayout.setOnTabSelectedListener(this);

    tabLayout.getTabAt(0).setCustomView(new TabItemView(getContext(), 0, locale));
    tabLayout.getTabAt(1).setCustomView(new TabItemView(getContext(), 1, locale));
    tabLayout.getTabAt(2).setCustomView(new TabItemView(getContext(), 2, locale));
  }

  @Override
  public boolean handleBackPress() {
    if (searchController != null && searchController.onBackPressed()) {
      return true;
    }

    if (pagerAdapter != null && pagerAdapter.handleBackPress()) {
      return true;
    }

    if (viewPager.getCurrentItem() != 0) {
      viewPager.setCurrentItem(0, true);
      return true;
    }

    return super.handleBackPress();
  }

  public Toolbar getToolbar() {
    return toolbar;
  }

  public SearchViewController getSearchController() {
    return searchController;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public BroadcastManagerHelper.ActionReceiver getScreenListener() {
    return new BroadcastManagerHelper.ActionReceiver("ApiService.UPDATE_CRAFT_ITEM_PAGE",
        "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_DELETE") {
      @Override
      public void onItemUpdate(Intent intent, long itemId, long rootId, long offlineId) {
        if (!JsonUtils.hasLong("offlineId", craftItem, offlineId) && JsonUtils.hasLong("id", craftItem, itemId)) {
          // Matching item updates are not handled here
        }
      }

      @Override
      public void onItemDelete(Intent intent, long itemId, long rootId, long offlineId, boolean isPublished) {

      }
    };
  }

  public void lockCollectionsSwipe() {
    lockSwipe(false);
  }

  /**
   * Stops paging and fades in either the modal mask or the collections mask over the header;
   * unlockSwipe undoes the same pair.
   */
  public void lockSwipe(boolean forceModal) {
    viewPager.setSwipeEnable(false);
    if (forceModal) {
      ViewAnimations.fadeIn(modalMask);

    } else {
      ViewAnimations.fadeIn(collectionsMask);
    }
  }

  public void unlockCollectionsSwipe() {
    unlockSwipe(false);
  }

  public void unlockSwipe(boolean forceModal) {
    viewPager.setSwipeEnable(true);

    if (forceModal) {
      ViewAnimations.fadeOut(modalMask);

    } else {
      ViewAnimations.fadeOut(collectionsMask);
    }
  }

  /**
   * Turns paging back on without fading any mask.
   */
  public void enableSwipe() {
    viewPager.setSwipeEnable(true);
  }

  public ModalContainerView getCameraView() {
    return cameraView;
  }

  public void showHeader() {
    if (!headerVisible) {
      headerVisible = true;
      ViewAnimations.fadeIn(headerContainer);
    }
  }

  public void hideHeader() {
    if (headerVisible) {
      headerVisible = false;
      ViewAnimations.fadeOut(headerContainer);
    }
  }

  public void showLoading() {
    if (!loadingVisible) {
      loadingVisible = true;
      ViewAnimations.fadeIn(loadingOverlay);
    }
  }

  public void hideLoading() {
    if (loadingVisible) {
      loadingVisible = false;
      ViewAnimations.fadeOut(loadingOverlay);
    }
  }

  /**
   * The item is always stored, but the locale and pages are only updated once onCreateView has
   * built the adapter.
   */
  public void updateItem(CraftLocale locale, JSONObject craftItem, boolean reload) {
    this.craftItem = craftItem;
    if (pagerAdapter != null) {
      this.locale = locale;

      if (reload) {
        int currentPage = viewPager.getCurrentItem();

        // Listeners are detached while the adapter is swapped and the tabs are rebuilt, so no page
        // or tab callback runs against a half-built state.
        viewPager.setOnPageChangeListener(null);
        tabLayout.setOnTabSelectedListener(null);

        pagerAdapter = new EditorPagerAdapter(getChildFragmentManager(), this.craftItem);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        setupTabs(true);

        // Setting a new adapter returns the pager to page 0, so any other page is restored here.
        // On the edit page the loading overlay stays up, and onRefresh is one place that hides it.
        if (currentPage != 0) {
          viewPager.setCurrentItem(currentPage, true);
        }
        if (currentPage != 1) {
          hideLoading();
        }

      } else {
        ((TabItemView) tabLayout.getTabAt(0).getCustomView()).bindLocale(this.locale);
        ((TabItemView) tabLayout.getTabAt(1).getCustomView()).bindLocale(this.locale);
        ((TabItemView) tabLayout.getTabAt(2).getCustomView()).bindLocale(this.locale);

        // Without a reload the tabs are relabelled and the existing adapter gets the new data; the
        // reload value passed here is always false.
        pagerAdapter.setData(locale, craftItem, reload);
      }
    }
  }


  public JSONObject getCraftItem() {
    return craftItem;
  }

  public CraftLocale getLocale() {
    return locale;
  }

  /**
   * A new time-based offlineId marks the item as a separate draft. pendingEdit is set after the
   * rebuild, so the next onRefresh switches to the edit tab.
   */
  public void openNewDraft(JSONObject craftItem, CraftLocale locale) {
    try {
      craftItem.put("offlineId", System.currentTimeMillis());

    } catch (JSONException e) {
      CrashReporter.logException(e);
    }
    updateItem(locale, craftItem, true);
    pendingEdit = true;
  }

  @Override
  public void onOpenItem(Long itemId, CraftLocale locale, CraftItemFragment.JsonFilter jsonFilter) {
    loadItem(itemId, locale, jsonFilter, false);
  }

  /**
   * The overlay is shown first, and each success or error path below hides it, except a locale
   * change, which rebuilds through updateItem instead.
   */
  public void loadItem(Long itemId, final CraftLocale locale, final CraftItemFragment.JsonFilter jsonFilter, boolean refreshCache) {
    showLoading();

    ApiHelper.getUnsecured("/api/item/get.json",
        "id", itemId,
        "languageTag", locale.toString(),
        "refreshCache", true)
        .enqueue(new ApiCallback() {
          @Override
          public void onSuccess(ApiResponse response) {
            JSONObject result = response.getResult();
            // A null filter accepts every result. With an unchanged locale the new JSON is stored
            // in craftItem only and the pager is not rebuilt.
            if (jsonFilter == null || jsonFilter.matches(result)) {
              if (result != null) {
                craftItem = result;
                if (!locale.equals(CraftItemFragment2.this.locale)) {
                  CraftItemFragment2.this.locale = locale;
                  updateItem(locale, craftItem, true);

                } else {
                  hideLoading();
                }

              } else {
                hideLoading();
              }

            } else {
              hideLoading();
            }
          }

          @Override
          public void onStart(ApiRequest request) {

          }

          @Override
          public void onError(ApiResponse error) {
            hideLoading();
            // An error dialog is shown only when the response carries a failure.
            if (error.getFailure() != null) {
              DialogHelper.showResponseError(CraftItemFragment2.this.getActivity(), error.getFailure());
            }
          }
        });
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
  }

  /**
   * The new page's scroll offset sets the target elevation with the same rule as
   * updateHeaderOffset: with toolbarSize 100 and shadowSize 8, a topOffset of 25 gives 2. Each
   * page must be a BaseFragment for the cast.
   */
  @Override
  public void onPageSelected(int position) {
    int topOffset = ((BaseFragment) pagerAdapter.getItem(position)).getTopOffset();
    float currentZ = ViewCompat.getElevation(headerContainer);
    float newZ;
    if (topOffset < toolbarSize) {
      float progress = (float) topOffset / (float) toolbarSize;
      newZ = progress * shadowSize;

    } else {
      newZ = Math.abs((float) shadowSize);
    }

    List<Animator> animatorList = null;
    if (currentZ != newZ) {
      // The previous elevation animator is cancelled so two runs do not both call
      // setHeaderElevation.
      if (pageAnimator != null) {
        pageAnimator.cancel();
      }

      animatorList = new ArrayList<>();
      pageAnimator = ValueAnimator.ofFloat(currentZ, newZ);
      pageAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          setHeaderElevation((float) animation.getAnimatedValue());
        }
      });

      animatorList.add(pageAnimator);
    }

    // Run a slide up
    if (headerContainer.getTranslationY() != 0) {
      // The list is created only when something is to be animated, so an already settled header
      // starts no set.
      if (animatorList == null) {
        animatorList = new ArrayList<>();
      }
      animatorList.add(ObjectAnimator.ofFloat(headerContainer, "translationY", headerContainer.getTranslationY(), 0));
    }

    // Inform the fragment that the header has reset so they can run animations if needed
    if (pagerAdapter != null && pagerAdapter.getPreviewFragment() != null) {
      if (animatorList == null) {
        animatorList = new ArrayList<>();
      }

      Animator animation = pagerAdapter.getPreviewFragment().createTitleAnimator(topOffset);
      if (animation != null) {
        animatorList.add(animation);
      }
    }

    // Run the animations
    if (animatorList != null && animatorList.size() > 0) {
      // Elevation, slide-back and title animation run together over 200 ms, and any set still
      // running is cancelled first.
      if (headerAnimatorSet != null && headerAnimatorSet.isRunning()) {
        headerAnimatorSet.cancel();
      }

      headerAnimatorSet = new AnimatorSet();
      headerAnimatorSet.setDuration(200L);
      headerAnimatorSet.playTogether(animatorList);
      headerAnimatorSet.start();
    }
  }

  @Override
  public void onPageScrollStateChanged(int state) {
  }

  @Override
  public void onTabSelected(TabLayout.Tab tab) {
    ((TabItemView) tab.getCustomView()).setHighlighted(true);

    // The preview page shows the options icon, the edit page the save icon and the stats page
    // neither.
    if (tab.getPosition() == 0) {
      optionsIcon.setVisibility(View.VISIBLE);
      saveIcon.setVisibility(View.GONE);

    } else if (tab.getPosition() == 1) {
      optionsIcon.setVisibility(View.GONE);
      saveIcon.setVisibility(View.VISIBLE);

    } else if (tab.getPosition() == 2) {
      optionsIcon.setVisibility(View.GONE);
      saveIcon.setVisibility(View.GONE);
    }
  }

  @Override
  public void onTabUnselected(TabLayout.Tab tab) {
    ((TabItemView) tab.getCustomView()).setHighlighted(false);
  }

  @Override
  public void onTabReselected(TabLayout.Tab tab) {
    ((TabItemView) tab.getCustomView()).setHighlighted(true);
  }

  @Override
  public void onRefresh() {
    // The pending jump to the edit tab happens once; the overlay is hidden every time.
    if (pendingEdit) {
      pendingEdit = false;
      if (viewPager != null && viewPager.getCurrentItem() != 1) {
        viewPager.setCurrentItem(1, true);
      }
    }

    hideLoading();
  }

  public View getGalleryView() {
    // A ViewStub can be inflated only once, so the inflated view is cached and returned on later
    // calls.
    if (galleryView == null) {
      galleryView = galleryStub.inflate();
    }
    return galleryView;
  }

  @Override
  public void onResume() {
    super.onResume();
    // postDelayed schedules the reset of the start tab to 0 after 300 ms.
    postDelayed(300L, new Runnable() {
      @Override
      public void run() {
        tabIndex = 0;
      }
    });

    if (searchController != null) {
      searchController.onResume();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (searchController != null) {
      searchController.onPause();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    if (searchController != null) {
      searchController.onPause();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (searchController != null) {
      // Pending search work is cancelled when the fragment is destroyed.
      searchController.cancelPendingActions();
    }
  }

  public void setPreviewText(String text) {
    if (pagerAdapter != null) {
      pagerAdapter.setPreviewText(text);
    }
  }

  public void closeEditWhenReady() {
    // Each of these edit-page forwards does nothing when the edit page has not been created.
    if (pagerAdapter != null && pagerAdapter.getEditFragment() != null) {
      pagerAdapter.getEditFragment().closeWhenReady();
    }
  }

  public void closeEditIfOpen() {
    if (pagerAdapter != null && pagerAdapter.getEditFragment() != null) {
      pagerAdapter.getEditFragment().closeIfOpen();
    }
  }

  /**
   * Passes the keyboard coming up on to the edit tab.
   */
  public void onKeyboardShown(int keyboardHeight) {
    if (pagerAdapter != null && pagerAdapter.getEditFragment() != null) {
      pagerAdapter.getEditFragment().onKeyboardShown();
    }
  }

  public void onKeyboardHidden() {
    if (pagerAdapter != null && pagerAdapter.getEditFragment() != null) {
      pagerAdapter.getEditFragment().onKeyboardHidden();
    }
  }

  public void selectBoard() {
    if (pagerAdapter != null && pagerAdapter.getEditFragment() != null) {
      pagerAdapter.getEditFragment().selectBoard();
    }
  }

  /**
   * The adapter is told the pager's current item rather than the position argument.
   */
  public void notifyPageSelected(int position) {
    if (viewPager != null && pagerAdapter != null) {
      pagerAdapter.onPageSelected(viewPager.getCurrentItem());
    }
  }

  public void notifyPageUnselected() {
    if (viewPager != null && pagerAdapter != null) {
      pagerAdapter.onPageUnselected(viewPager.getCurrentItem());
    }
  }

  public void setRecentSearches(JSONArray recentSearches) {
    if (searchController != null) {
      searchController.setRecentSearches(recentSearches);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Permission results reach the pages only while the activity is active.
    if (isActivityActive()) {
      pagerAdapter.dispatchPermissionResult(requestCode, permissions, grantResults);
    }
  }

  /**
   * Tab label view: type 0 shows the localized preview text, type 1 the localized edit text and
   * type 2 the fixed text Stats; any other type shows an empty label.
   */
  private class TabItemView extends FrameLayout {
    int type;
    CraftLocale tabLocale;
    TextView label;

    public TabItemView(@NonNull Context context, int type, CraftLocale locale) {
      super(context);
      this.type = type;
      this.tabLocale = locale;

      init();
    }

    private void init() {
      inflate(getContext(), R.layout.view_tab_craft_item, this);
      label = (TextView) findViewById(R.id.text_view);

      bindLocale(tabLocale);
    }

    public void bindLocale(CraftLocale locale) {
      String text = "";
      if (type == 0) {
        text = StringResources.getLocalizedString(locale, R.string.preview);

      } else if (type == 1) {
        text = StringResources.getLocalizedString(locale, R.string.edit);

      } else if (type == 2) {
        text = "Stats";
      }

      label.setText(text);
    }

    /**
     * Selected and reselected tabs get the selected colour, and unselected tabs go back to the
     * normal colour.
     */
    public void setHighlighted(boolean highlighted) {
      if (highlighted) {
        label.setTextColor(AppResources.getColor(R.color.craft_item_tab_bar_item_selected));

      } else {
        label.setTextColor(AppResources.getColor(R.color.craft_item_tab_bar_item));
      }
    }
  }

}
