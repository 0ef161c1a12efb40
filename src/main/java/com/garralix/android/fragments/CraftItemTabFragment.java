/*
 * Shows one craft item, held as JSON, in a three-page ViewPager with a TabLayout whose tabs use
 * custom label views, and keeps a sliding header, two masks and a loading overlay in step with the
 * pages. onCreate takes the item from the arguments or saved state, or builds a new draft, and
 * works out its language. applyCraftItem later replaces both, either by rebuilding the adapter and
 * tabs or by relabelling them. Pages report scrolling through onHeaderScrolled, which moves the
 * header and sets its elevation, and onPageSelected animates both back to fit the newly selected
 * page. Back presses, search, camera and permission results go first to the search controller or
 * the adapter's pages.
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
import com.garralix.android.api.client.ApiCallback;
import com.garralix.android.api.client.ApiError;
import com.garralix.android.api.client.ApiRequest;
import com.garralix.android.api.client.ApiResponse;
import com.garralix.android.activities.CraftItemTabActivity;
import com.garralix.android.common.CommentTreeHelper;
import com.garralix.android.common.ResourceUtils;
import com.garralix.android.common.StringResources;
import com.garralix.android.common.i18n.Language;
import com.garralix.android.util.BroadcastHelper;
import com.garralix.android.util.BundleUtils;
import com.garralix.android.util.CraftEditor;
import com.garralix.android.util.DebugLog;
import com.garralix.android.util.DialogHelper;
import com.garralix.android.util.ErrorLogger;
import com.garralix.android.util.SessionManager;
import com.garralix.android.util.VersionUtils;
import com.garralix.android.util.ViewUtils;
import com.garralix.android.views.CustomViewPager;
import com.garralix.android.views.adapters.CraftItemPagerAdapter;
import com.garralix.android.views.search.SearchBoxView;
import com.garralix.android.views.components.ModalContainerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the tab listener, the page-change listener, the language-selection callback
 * and the refresh target, so most page and tab events come back into this class.
 */
public class CraftItemTabFragment extends BaseFragment implements TabLayout.OnTabSelectedListener, ViewPager.OnPageChangeListener, CraftItemFragment.OnLanguageSelectedListener, EditorFragment.Refreshable {

    View rootView;
    CustomViewPager viewPager;
    CraftItemPagerAdapter pagerAdapter;
    TabLayout tabLayout;
    View headerContainer;
    View collectionsMask;
    View modalMask;
    View saveIcon;
    View optionsIcon;
    ModalContainerView cameraModalView;
    FrameLayout cameraPreviewContainer;
    ViewStub galleryStub;
    View galleryView;
    View galleryContainerWrapper;
    Toolbar toolbar;
    /**
     * Holds the animation started by onPageSelected, so a later page selection can cancel it while
     * it is still running.
     */
    AnimatorSet animatorSet;
    /**
     * Cancelled before a new one is built, so two elevation animations never write to the header
     * at the same time.
     */
    ValueAnimator elevationAnimator;
    /**
     * Set in onCreate; it is the scroll distance over which header elevation ramps up and the
     * largest distance the header may slide.
     */
    int toolbarSize;
    /**
     * Read in onCreateView; this is the full header elevation once the page has scrolled a
     * toolbar's height or more.
     */
    int shadowSize;
    /**
     * Index of the page to open first: tab_idx from the arguments, forced to 1 for items flagged
     * _openEditor, and reset to 0 shortly after every resume.
     */
    int tabIndex;

    /**
     * Toolbar height plus tab layout height, so both masks cover the whole header area.
     */
    private int tabBarHeight;
    private View searchBoxContainer;
    private View loadingOverlay;
    /**
     * Set by saveOfflineDraft and cleared by refresh, which then moves to the edit page.
     */
    private boolean editorOpenPending;
    private SearchBoxView searchController;

    JSONObject craftItem;
    Language language;

    /**
     * These flags mirror the visibility of the header and the loading overlay, so repeated show or
     * hide calls do nothing after the first.
     */
    boolean headerVisible = true;
    boolean loadingVisible = false;

    /**
     * Stores the item without touching the pages, unlike applyCraftItem, and passes it to the host
     * activity only when that activity is a CraftItemTabActivity.
     */
    public void setCraftItem(JSONObject craftItem) {
        this.craftItem = craftItem;

		if (getActivity() != null && getActivity() instanceof CraftItemTabActivity) {
			((CraftItemTabActivity) getActivity()).onCraftItemChanged(craftItem);
		}
    }

	/**
	 * Saves the item as a JSON string plus its id; optLong yields 0 when the item has no id. Any
	 * failure is logged, so super is still called.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            if (this.craftItem != null) {
                outState.putString("craftItem", this.craftItem.toString());
                outState.putLong("craftItemId", this.craftItem.optLong("id"));
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns the start page index, which reads 0 once the delayed reset in onResume has run.
     */
    public int initJoinPoints() {
        return this.tabIndex;
    }

    /**
     * The item comes from the arguments first, then from saved state, and only when both are empty
     * is a new draft made.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            this.craftItem = BundleUtils.getCraftItem(args);
            this.tabIndex = args.getInt("tab_idx", 0);

        }

        if (this.craftItem == null && savedInstanceState != null) {
            this.craftItem = BundleUtils.getCraftItem(savedInstanceState);
        }

        // A new draft gets a time-based offlineId, the current user as author, the default
        // language and the flags newCraft and _openEditor. A failed put is only logged, so the
        // draft can be left partly filled.
        if (this.craftItem == null) {
            this.craftItem = new JSONObject();
            try {
                this.craftItem.put("offlineId", System.currentTimeMillis());
                this.craftItem.put("author", SessionManager.getInstance().getCurrentUser());
                this.craftItem.put("languageTag", Language.getDefault().getLanguageTag());
                this.craftItem.put("newCraft", true);
                this.craftItem.put("_openEditor", true);
            } catch (JSONException e) {
                ErrorLogger.log(e);
            }
        }

        // jump straight to the editor tab for items flagged to open it
        if (craftItem != null && craftItem.optBoolean("_openEditor")) {
            // Page 1 is the tab labelled edit; this overrides any tab_idx from the arguments.
            this.tabIndex = 1;
        }

        // The language comes from the item's own tag if it has one, otherwise from the session's
        // choice for this item, and falls back to the default when both give null.
        if (CraftEditor.hasLanguageTag(this.craftItem)) {
            language = Language.fromCraftItem(this.craftItem);
        } else {
            language = SessionManager.getInstance().getItemLanguage(this.craftItem);
        }

        if (language == null) {
            language = Language.getDefault();
        }

        this.toolbarSize = ResourceUtils.getDimensionPixelSize(R.dimen.toolbar_size);
        // For example, a 56 px toolbar and a 48 px tab layout give a tabBarHeight of 104 px.
        this.tabBarHeight = ResourceUtils.getDimensionPixelSize(R.dimen.craft_item_tab_layout_height) + toolbarSize;

    }

    /**
     * With toolbarSize 100 and shadowSize 8, an absoluteScroll of 50 gives scrollPercent 0.5 and
     * elevation 4, while any scroll of 100 or more gives the full elevation of 8.
     */
    public void onHeaderScrolled(float absoluteScroll, float translation) {
        float scrollPercent = absoluteScroll / toolbarSize;
        if (scrollPercent > 1) {
            scrollPercent = 1;
        } else if (scrollPercent < 0) {
            scrollPercent = 0;
        }

        // Don't scroll past here
        if (Math.abs(translation) >= toolbarSize) {
            translation = -toolbarSize;
        }

		// The header and both masks move together, so the masks stay over the header as it slides.
		headerContainer.setTranslationY(translation);
        collectionsMask.setTranslationY(translation);
        modalMask.setTranslationY(translation);

        if (absoluteScroll < toolbarSize) {
            float pctShowing = scrollPercent; // if they've scrolled up 50%, show only 50%
            setHeaderElevation(Math.abs(pctShowing * shadowSize));
        } else {
            // keep elevation steady where it is
            float absElevation = Math.abs(shadowSize);
            // Elevation is only set when it has changed, so scroll events past the toolbar height
            // do not set the same Z values again.
            if (ViewCompat.getElevation(headerContainer) != absElevation) {
                setHeaderElevation(absElevation);
            }
        }

        if (pagerAdapter != null) {
            // Passes the raw scroll, cut to an int rather than clamped, so the adapter can use it
            // for its pages.
            pagerAdapter.setScrollOffset((int) absoluteScroll);
        }
    }

    /**
     * The masks, camera modal and search box sit one unit above the header so they draw over it.
     * setZ exists only from Lollipop on, so older versions only get the header elevation through
     * ViewCompat.
     */
    public void setHeaderElevation(float elevation) {
        ViewCompat.setElevation(headerContainer, elevation);
        if (VersionUtils.isLollipopOrAbove()) {
            collectionsMask.setZ(elevation + 1);
            cameraModalView.setZ(elevation + 1);
            modalMask.setZ(elevation + 1);
            searchBoxContainer.setZ(elevation + 1);
        }
    }

    public int getTabBarHeight() {
        return tabBarHeight;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated with no parent. The masks below need tabBarHeight, which is only
        // ready once onCreate has run.
        rootView = inflater.inflate(R.layout.fragment_tab_craft_item, null);

        loadingOverlay = rootView.findViewById(R.id.loading_overlay_container);
        shadowSize = ResourceUtils.getDimensionPixelSize(R.dimen.editor_toolbar_shadow_size);
        headerContainer = rootView.findViewById(R.id.header_container);

        cameraPreviewContainer = (FrameLayout) rootView.findViewById(R.id.modal_camera_preview_container);
        cameraModalView = (ModalContainerView) rootView.findViewById(R.id.modal_camera_view);
        galleryContainerWrapper = rootView.findViewById(R.id.gallery_container_wrapper);
        galleryStub = (ViewStub) rootView.findViewById(R.id.gallery_container_stub);

        // Z of 1000 keeps the loading overlay, camera modal and gallery above the header and
        // masks, whose Z is only the header elevation plus one.
        if (VersionUtils.isLollipopOrAbove()) {
            loadingOverlay.setZ(1000);
            cameraModalView.setZ(1000);
            galleryContainerWrapper.setZ(1000);
        }

        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ViewCompat.setElevation(toolbar, 0);

        setToolbarTitle(toolbar, null, true);

		// search feature
		View searchIcon = toolbar.findViewById(R.id.toolbar_search_icon);
		View searchOverlay = rootView.findViewById(R.id.search_box_overlay);
		FloatingSearchView searchBox = (FloatingSearchView) rootView.findViewById(R.id.floating_search_view);
		this.searchBoxContainer = rootView.findViewById(R.id.search_box_container);
		// The search controller gets the toolbar icon, overlay and floating search view, along
		// with the craft key.
		this.searchController = new SearchBoxView(getContext(), this, rootView, searchIcon, searchOverlay, searchBox, "craft");

        optionsIcon = toolbar.findViewById(R.id.toolbar_craft_item_options);
        saveIcon = toolbar.findViewById(R.id.toolbar_icon_save);
        collectionsMask = rootView.findViewById(R.id.collections_mask);
        collectionsMask.getLayoutParams().height = tabBarHeight;
        modalMask = rootView.findViewById(R.id.modal_mask);
        modalMask.getLayoutParams().height = tabBarHeight;

        // The adapter must be set on the pager before setupTabs, because setupWithViewPager builds
        // the tabs from the adapter.
        pagerAdapter = new CraftItemPagerAdapter(getChildFragmentManager(), craftItem);
        viewPager = (CustomViewPager) rootView.findViewById(R.id.view_pager);
        viewPager.setSmoothScrollEnabled(true);
        viewPager.setSwipeEnable(true);
        // A limit of 2 keeps all three pages alive whichever one is showing.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
        setupTabs(false);

        // A start page other than 0 is reached by moving the pager, which the tab layout follows.
        // For page 0 the first tab is selected directly, so the tab listener runs for it.
        if (tabIndex != 0) {
            viewPager.setCurrentItem(tabIndex);
        } else {
            tabLayout.getTabAt(0).select();
        }

        return rootView;
    }

    /**
     * setupWithViewPager makes one tab per adapter page. The code then fills tabs 0 to 2 with
     * label views, so the adapter must supply at least three pages. The listener is set after
     * setup, so it replaces whatever listener setup installed.
     */
    private void setupTabs(boolean isRebuild) {
        if (isRebuild) {
            tabLayout.removeAllTabs();
        }

        tabLayout.setupWithViewPager(viewPager, true);
        tabLayout.setOnTabSelectedListener(this);

        TabItemView one = new TabItemView(getContext(), 0, language);
        tabLayout.getTabAt(0).setCustomView(one);

        TabItemView two = new TabItemView(getContext(), 1, language);
        tabLayout.getTabAt(1).setCustomView(two);

		TabItemView three = new TabItemView(getContext(), 2, language);
		tabLayout.getTabAt(2).setCustomView(three);

    }

    @Override
    public boolean handleBackPressed() {
        if (searchController != null && searchController.handleBackPressed()) {
            return true;
        }

        if (pagerAdapter != null && pagerAdapter.handleBackPressed()) {
            return true;
        } else {
            if (viewPager.getCurrentItem() != 0) {
                viewPager.setCurrentItem(0, true);
                return true;
            }
        }
        return super.handleBackPressed();
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public SearchBoxView getSearchController() {
        return searchController;
    }

    /**
     * Label view for one tab. tabType picks the text and language picks its translation.
     */
    private class TabItemView extends FrameLayout {

        TextView label;
        int tabType;
        Language language;

        public TabItemView(@NonNull Context context, int tabType, Language language) {
            super(context);
            this.tabType = tabType;
            this.language = language;
            initView();
        }

        private void initView() {
            inflate(getContext(), R.layout.view_tab_craft_item, this);
            this.label = (TextView) findViewById(R.id.text_view);
            setLanguage(language);
        }

        /**
         * Type 0 shows the translated preview string and type 1 the translated edit string. Type 2
         * always shows Stats, and any other type shows empty text.
         */
        public void setLanguage(Language language) {
            String value = "";
            if (tabType == 0) {
                value = StringResources.getString(language, R.string.preview);
            } else if (tabType == 1){
                value = StringResources.getString(language, R.string.edit);
            } else if (tabType == 2) {
                value = "Stats";
            }
            label.setText(value);

        }

        /**
         * Swaps the label colour only; the tab listener methods below call this on select,
         * unselect and reselect.
         */
        public void setSelectedState(boolean isSelected) {
            if (isSelected) {
                label.setTextColor(ResourceUtils.getColor(R.color.craft_item_tab_bar_item_selected));
            } else {
                label.setTextColor(ResourceUtils.getColor(R.color.craft_item_tab_bar_item));
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public BroadcastHelper.ActionReceiver createListener() {
        // Listens for an item page update and an item delete broadcast.
        return new BroadcastHelper.ActionReceiver("ApiService.UPDATE_CRAFT_ITEM_PAGE", "com.garralix.android.util.BroadcastManagerHelper.BROADCAST_RECEIVER_ITEM_DELETE") {
            @Override
            public void onItemBroadcast(Intent intent, long craftItemId, long userId, long offlineId, boolean merge) {
            }

            @Override
            public void onItemBroadcast(Intent intent, long craftItemId, long userId, long offlineId) {
                // An item that matches by offlineId returns here, before the id check runs.
                boolean matches = CommentTreeHelper.matchesId("offlineId", craftItem, offlineId);
                if (matches) {
                    return;
                }

                matches = CommentTreeHelper.matchesId("id", craftItem, craftItemId);
                if (matches) {
                }
            }

        };
    }
    
    public void showCollectionsMask() {
        this.showMask(false);           
    }
    
    /**
     * Showing either mask turns off swiping, so the page cannot change under it. isComment chooses
     * the modal mask over the collections mask.
     */
    public void showMask(boolean isComment) {
        viewPager.setSwipeEnable(false);
		if (isComment) {
			ViewUtils.show(modalMask);
		} else {
			ViewUtils.show(collectionsMask);
		}

    }

    public void hideCollectionsMask() {
        this.hideMask(false);
    }

    /**
     * Matches showMask: it turns swiping back on and hides whichever mask isComment chooses.
     */
    public void hideMask(boolean isComment) {
        viewPager.setSwipeEnable(true);
		if (isComment) {
			ViewUtils.hide(modalMask);
		} else {
			ViewUtils.hide(collectionsMask);
		}
    }

    public void enableSwipe() {
        viewPager.setSwipeEnable(true);
    }

    public ModalContainerView getCameraModalView() {
        return cameraModalView;
    }

    public FrameLayout getCameraPreviewContainer() {
        return cameraPreviewContainer;
    }

	public void showHeader() {
		if (!headerVisible) {
			headerVisible = true;
			ViewUtils.show(headerContainer);
		}
	}

	public void hideHeader() {
		if (headerVisible) {
			headerVisible = false;
			ViewUtils.hide(headerContainer);
		}
    }

	public void showLoading() {
		if (!loadingVisible) {
			loadingVisible = true;
			ViewUtils.show(loadingOverlay);
		}
    }

	public void hideLoading2() {
		if (loadingVisible) {
			loadingVisible = false;
			ViewUtils.hide(loadingOverlay);
		}
	}

    /**
     * The item is stored even before the view exists. If there is no adapter yet, the language is
     * left as it was and nothing else changes.
     */
    public void applyCraftItem(Language language, JSONObject craftItem, boolean animate) {
        this.craftItem = craftItem;
        if (pagerAdapter == null) {
            return;
        }
        this.language = language;
        if (animate) {
            // force rebuild
            int position = viewPager.getCurrentItem();
            viewPager.setOnPageChangeListener(null);
            tabLayout.setOnTabSelectedListener(null);
            pagerAdapter = new CraftItemPagerAdapter(getChildFragmentManager(), this.craftItem);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOnPageChangeListener(this);
            setupTabs(true);
            // end force rebuild

            if (position != 0) {
                viewPager.setCurrentItem(position, true);
                if (position != 1) {
                    hideLoading2();
                }
            }
        } else {
            ((TabItemView) tabLayout.getTabAt(0).getCustomView()).setLanguage(this.language);
            ((TabItemView) tabLayout.getTabAt(1).getCustomView()).setLanguage(this.language);
			((TabItemView) tabLayout.getTabAt(2).getCustomView()).setLanguage(this.language);
            // Without animation the pages are kept; the tabs are relabelled and the new item and
            // language go to the adapter.
            pagerAdapter.applyCraftItem(language, craftItem, animate);
        }
    }

    public JSONObject getCraftItem() {
        return craftItem;
    }

    public Language getLanguage() {
        return language;
    }

    /**
     * Gives the draft a new time-based offlineId, rebuilds the pages around it, and sets
     * editorOpenPending so the next refresh moves to the edit page.
     */
    public void saveOfflineDraft(JSONObject jsonObject, Language language) {
        try {
            jsonObject.put("offlineId", System.currentTimeMillis());
        } catch (JSONException e) {
            ErrorLogger.log(e);
        }

        applyCraftItem(language, jsonObject, true);
        editorOpenPending = true;
    }

    @Override
    public void onLanguageSelected(Long itemId, Language requestLanguage, CraftItemFragment.JsonFilter jsonFilter) {
        loadItemFromServer(itemId, requestLanguage, jsonFilter, false);
    }

	/**
	 * Shows the loading overlay and requests the item by id in the given language, with
	 * refreshCache set. Each outcome below decides whether the overlay is hidden.
	 */
	public void loadItemFromServer(Long itemId, Language requestLanguage, CraftItemFragment.JsonFilter jsonFilter, final boolean forceReload) {
        showLoading();

        ApiRequest
                .create("/api/item/get.json", "id", itemId, "languageTag", requestLanguage.toString(), "refreshCache", true)
                .execute(new ApiCallback() {
                    @Override
                    public void onSuccess(ApiResponse response) {
                        // craftItem is replaced only by an accepted, non-null response.
                        JSONObject item = response.getJsonObject();
                        if (jsonFilter == null || jsonFilter.accept(item)) {
                            if (item != null) {
                                craftItem = item;
                                // A new language rebuilds the pages through applyCraftItem, which
                                // decides on the overlay from the current page. For the same
                                // language the new item is only stored in the field and the
                                // overlay is hidden.
                                if (!requestLanguage.equals(language)) {
                                    language = requestLanguage;
                                    applyCraftItem(requestLanguage, craftItem, true);
                                } else {
                                    hideLoading2();
                                }
                            } else {
                                hideLoading2();
                            }
                        } else {
                            hideLoading2();
                        }
                    }

                    @Override
                    public void onFailure(ApiResponse response) {
                        // The overlay is always hidden, but an error dialog appears only when the
                        // response carries a message.
                        hideLoading2();

                        if (response.getErrorMessage() != null) {
                            DialogHelper.showError(getActivity(), response.getErrorMessage());
                        }
                    }

                    @Override
                    public void onError(ApiError error) {
						// leave loading up
                    }
                });
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Target elevation follows the selected page's spacing. With toolbarSize 100 and
        // shadowSize 8, a spacing of 40 gives 0.4 times 8, or 3.2, and any spacing of 100 or more
        // gives the full 8.
        final BaseFragment fragment = (BaseFragment) pagerAdapter.getItem(position);
        final int spacing = fragment.getSpacing();

        float currentElevation = ViewCompat.getElevation(headerContainer);
        float calculatedElevation;
        if (spacing < toolbarSize) {
            float pct = (float) spacing / toolbarSize;
            calculatedElevation = pct * shadowSize;
        } else {
            calculatedElevation = Math.abs(shadowSize);
        }
        List<Animator> animList = null;
        // The elevation is animated only when it differs from the current one, and any earlier
        // elevation animation is cancelled first.
        if (currentElevation != calculatedElevation) {
            if (elevationAnimator != null) {
                elevationAnimator.cancel();
            }
            animList = new ArrayList<>();
            elevationAnimator = ValueAnimator.ofFloat(currentElevation, calculatedElevation);
            elevationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setHeaderElevation((Float) animation.getAnimatedValue());
                }
            });
            animList.add(elevationAnimator);
        }
        // A header that was slid away is brought back to 0 along with the elevation.
        if (headerContainer.getTranslationY() != 0) {
            if (animList == null) {
                animList = new ArrayList<>();
            }
            animList.add(ObjectAnimator.ofFloat(headerContainer, "translationY", headerContainer.getTranslationY(), 0));
        }
        if (pagerAdapter != null && pagerAdapter.getScrollablePage() != null) {
            if (animList == null) {
                animList = new ArrayList<>();
            }

            // The scrollable page may add its own animator for the same spacing, and a null one is
            // skipped.
            Animator useScrollDistance = pagerAdapter.getScrollablePage().createScrollAnimator(spacing);
            if (useScrollDistance != null) {
                animList.add(useScrollDistance);
            }
        }
        // All the parts run together for 200 ms, and a set that is still running is cancelled so
        // two never fight over the header.
        if (animList != null && animList.size() > 0) {
            if (animatorSet != null && animatorSet.isRunning()) {
                animatorSet.cancel();
            }
            animatorSet = new AnimatorSet();
            animatorSet.setDuration(200);
            animatorSet.playTogether(animList);
            animatorSet.start();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        ((TabItemView)tab.getCustomView()).setSelectedState(true);
        
        // Page 0 shows the options icon, page 1 the save icon, and page 2 neither.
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
        ((TabItemView) tab.getCustomView()).setSelectedState(false);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        ((TabItemView) tab.getCustomView()).setSelectedState(true);
    }

    @Override
    public void refresh() {
		// Consumes the flag set by saveOfflineDraft and moves to the edit page if it is not
		// already showing; the overlay is hidden either way.
		if (editorOpenPending) {
			editorOpenPending = false;
			if (viewPager != null && viewPager.getCurrentItem() != 1) {
				viewPager.setCurrentItem(1, true);
			}
		}

        hideLoading2();
    }

    /**
     * A ViewStub can be inflated only once, so the inflated view is kept and returned on every
     * later call.
     */
    public View getGalleryView() {
        if (galleryView == null) {
            galleryView = galleryStub.inflate();
        }
        return galleryView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // About 300 ms after each resume the start page is reset to 0, so a rebuilt view opens on
        // the first page instead of the earlier tab_idx or editor page.
        postDelayed2(300, new Runnable() {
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
            searchController.onStop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (searchController != null) {
            searchController.onDestroy();
        }
    }

    public void filterItems(String query) {
        if (pagerAdapter != null) {
            pagerAdapter.filter(query);
        }
    }

    /**
     * The camera calls here and in the two methods below go to the editor page if the adapter has
     * one; otherwise they do nothing.
     */
    public void pauseCamera() {
        if (pagerAdapter != null && pagerAdapter.getEditorPage() != null) {
            pagerAdapter.getEditorPage().pauseCamera();
        }
    }

    public void resumeCamera() {
        if (pagerAdapter != null && pagerAdapter.getEditorPage() != null) {
            pagerAdapter.getEditorPage().resumeCamera();
        }
    }

    public void releaseCamera() {
        if (pagerAdapter != null && pagerAdapter.getEditorPage() != null) {
            pagerAdapter.getEditorPage().releaseCamera();
        }
    }

    /**
     * Tells the adapter which page is current; returnCode is not passed on.
     */
    public void notifyCurrentPage(int returnCode) {
        if (viewPager != null && pagerAdapter != null) {
            int position = viewPager.getCurrentItem();
            pagerAdapter.notifyPage(position);
        }
    }

	/**
	 * Tells the adapter which page is now visible, using the pager's current position.
	 */
	public void notifyCurrentPageVisible() {
		if (viewPager != null && pagerAdapter != null) {
			int position = viewPager.getCurrentItem();
			pagerAdapter.notifyPageVisible(position);
		}
	}

    public void setSuggestions(JSONArray suggestions) {
        if (searchController != null) {
            searchController.setSuggestions(suggestions);
        }
    }

    /**
     * Results go to the adapter's pages only while isActive reports true.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(CraftItemTabFragment.this.isActive()) {
            pagerAdapter.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
