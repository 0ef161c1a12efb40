/*
 * Shows the emoji picker in a popup at the bottom of the root view, sized to the soft keyboard. A
 * global-layout listener compares the root view's height with the bottom of its visible frame to
 * learn whether the keyboard is up and how tall it is. It resizes the popup to that height,
 * reports open and close changes to the PopupListener, and shows a panel that was asked for before
 * the keyboard appeared. Taps in any grid come back here and are passed on to the recents page,
 * and the selected page is saved through EmojiconRecentsManager.
 */
package com.garralix.android.emojicon;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.garralix.android.emojicon.emoji.CarEmojiCategory;
import com.garralix.android.emojicon.emoji.Emojicon;
import com.garralix.android.emojicon.emoji.NatureEmojiCategory;
import com.garralix.android.emojicon.emoji.ObjectEmojiCategory;
import com.garralix.android.emojicon.emoji.PeopleEmojiCategory;
import com.garralix.android.emojicon.emoji.PunctuationEmojiCategory;

import java.util.Arrays;
import java.util.List;

/**
 * The emoji panel shown in place of the soft keyboard under a text input: the same six pages as
 * EmojiconDialog (recents first) with a backspace key. It watches the root view's visible frame
 * to learn whether the keyboard is up and how tall it is, takes that height, and tells its
 * PopupListener when the keyboard opens or closes.
 */
public class EmojiPopup extends PopupWindow implements ViewPager.OnPageChangeListener, EmojiconClickListener, EmojiconRecentsListener {

    /**
     * Told when the soft keyboard appears (with its height) and disappears.
     */
    public interface PopupListener {
        void onKeyboardOpen(int height);

        void onKeyboardClose();
    }

    /**
     * Told when the panel's backspace key is pressed.
     */
    public interface BackspaceListener {
        void onBackspace(View backspace);
    }

    /**
     * Pages of emoji grids for a ViewPager, in the order given.
     */
    public static class EmojiconPagerAdapter extends PagerAdapter {
        /**
         * The same view objects are added and removed again as the pager pages, so each page keeps
         * its state.
         */
        private final List<EmojiconGridView> views;

        public EmojiconPagerAdapter(List<EmojiconGridView> views) {
            this.views = views;
        }

        /**
         * The recents page among the pages, or null if there is none.
         */
        public EmojiconRecentsPage getRecentsPage() {
            for (EmojiconGridView view : views) {
                if (view instanceof EmojiconRecentsPage) {
                    return (EmojiconRecentsPage) view;
                }
            }
            return null;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The page itself serves as the pager's key object, which is why isViewFromObject
            // compares identity.
            View view = views.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the page from the container leaves it in the list, so it can be added again
            // later.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Height used until the keyboard has been seen once.
     */
    private static final int DEFAULT_HEIGHT_DP = 250;
    /**
     * A smaller gap under the visible frame is a navigation bar, not a keyboard.
     */
    private static final int MIN_KEYBOARD_HEIGHT_DP = 100;

    private final View rootView;
    private final Context context;
    /**
     * Starts at the default height in pixels and is replaced by each keyboard height that is
     * measured.
     */
    private int keyboardHeight;
    private boolean keyboardShowing;
    /**
     * Set when the panel is asked for while the keyboard is down, and cleared once shown or
     * dismissed.
     */
    private boolean pendingOpen;

    private PopupListener popupListener;
    private BackspaceListener backspaceListener;
    private EmojiconGridView.EmojiSelectListener emojiSelectListener;

    private ViewPager viewPager;
    private View[] tabViews;
    /**
     * -1 until a page is selected, so the first selection has no earlier tab to clear.
     */
    private int selectedTab = -1;
    private EmojiconRecentsManager recentsManager;

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            // For example, a 2000 px root with a frame bottom of 1200 px gives 800 px. At density
            // 3 the 100 dp threshold is 300 px, so a 150 px navigation bar counts as closed.
            int heightDifference = rootView.getRootView().getHeight() - r.bottom;
            if (heightDifference > dp(MIN_KEYBOARD_HEIGHT_DP)) {
                keyboardHeight = heightDifference;
                setSize(WindowManager.LayoutParams.MATCH_PARENT, keyboardHeight);
                // The listener is told only when the state changes, not on every layout pass while
                // the keyboard stays up.
                if (!keyboardShowing && popupListener != null) {
                    popupListener.onKeyboardOpen(keyboardHeight);
                }
                keyboardShowing = true;
                // Runs after keyboardHeight is updated, so a pending panel opens at the measured
                // height.
                if (pendingOpen) {
                    showAtBottom();
                    pendingOpen = false;
                }
            } else {
                if (keyboardShowing && popupListener != null) {
                    popupListener.onKeyboardClose();
                }
                keyboardShowing = false;
            }
        }
    };

    public EmojiPopup(View rootView, Context context) {
        super(context);
        this.rootView = rootView;
        this.context = context;
        // The popup is given a size before the keyboard is ever measured, so it can be shown at
        // once.
        keyboardHeight = dp(DEFAULT_HEIGHT_DP);
        setContentView(createView());
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setSize(WindowManager.LayoutParams.MATCH_PARENT, keyboardHeight);
    }

    /**
     * Starts watching the root view for the soft keyboard.
     */
    public void initialize() {
        // keyboardShowing stays false until this listener runs, so before that showPanel only
        // marks a pending open.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public void setPopupListener(PopupListener listener) {
        popupListener = listener;
    }

    public void setBackspaceListener(BackspaceListener listener) {
        backspaceListener = listener;
    }

    public void setEmojiSelectListener(EmojiconGridView.EmojiSelectListener listener) {
        emojiSelectListener = listener;
    }

    @Override
    public EmojiconGridView.EmojiSelectListener getEmojiSelectListener() {
        return emojiSelectListener;
    }

    public boolean isKeyboardShowing() {
        return keyboardShowing;
    }

    /**
     * Shows the panel as soon as the keyboard is up: at once if it already is, otherwise when the
     * layout reports it.
     */
    public void showPanel() {
        if (keyboardShowing) {
            showAtBottom();
        } else {
            pendingOpen = true;
        }
    }

    /**
     * Puts the panel over the keyboard, in its place and at its height.
     */
    public void showOverKeyboard() {
        showAtBottom();
    }

    @Override
    public void dismiss() {
        // Without this, a later keyboard appearance would reopen a panel that the user closed.
        pendingOpen = false;
        super.dismiss();
    }

    private void showAtBottom() {
        // The size is set again because the keyboard height may have changed since the last
        // showing.
        setSize(WindowManager.LayoutParams.MATCH_PARENT, keyboardHeight);
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    private void setSize(int width, int height) {
        setWidth(width);
        setHeight(height);
    }

    private int dp(int value) {
        // Rounds to whole pixels, for example 250 dp at density 2.0 gives 500 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics()));
    }

    private View createView() {
        View view = LayoutInflater.from(context).inflate(R.layout.emojicon_dialog, null, false);
        viewPager = (ViewPager) view.findViewById(R.id.emojis_pager);
        // The listener is added before the starting page is set, so that jump marks its tab and
        // saves the page.
        viewPager.addOnPageChangeListener(this);
        // Same page order as EmojiconDialog: recents, then the five categories.
        viewPager.setAdapter(new EmojiconPagerAdapter(Arrays.asList(
                (EmojiconGridView) new EmojiconRecentsPage(context, null, null, this),
                new EmojiconGridView(context, PeopleEmojiCategory.EMOJICONS, this, this),
                new EmojiconGridView(context, NatureEmojiCategory.EMOJICONS, this, this),
                new EmojiconGridView(context, ObjectEmojiCategory.EMOJICONS, this, this),
                new EmojiconGridView(context, CarEmojiCategory.EMOJICONS, this, this),
                new EmojiconGridView(context, PunctuationEmojiCategory.EMOJICONS, this, this)
        )));

        tabViews = new View[]{
                view.findViewById(R.id.emojis_tab_0_recents),
                view.findViewById(R.id.emojis_tab_1_people),
                view.findViewById(R.id.emojis_tab_2_nature),
                view.findViewById(R.id.emojis_tab_3_objects),
                view.findViewById(R.id.emojis_tab_4_cars),
                view.findViewById(R.id.emojis_tab_5_punctuation)
        };
        for (int i = 0; i < tabViews.length; i++) {
            final int pageIndex = i;
            tabViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(pageIndex);
                }
            });
        }

        view.findViewById(R.id.emojis_backspace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backspaceListener != null) {
                    backspaceListener.onBackspace(v);
                }
            }
        });

        // tabViews and recentsManager must be assigned before the starting page is selected,
        // because onPageSelected uses both.
        recentsManager = EmojiconRecentsManager.getInstance(context);
        // Reopens the last page; with no recents, the people page.
        int page = recentsManager.getRecentPage();
        if (page == 0 && recentsManager.size() == 0) {
            page = 1;
        }
        // A fresh pager is already on page 0, and setting it to its current item reports no
        // selection, so page 0 is marked directly. Any other page is set without animation.
        if (page == 0) {
            onPageSelected(page);
        } else {
            viewPager.setCurrentItem(page, false);
        }
        return view;
    }

    @Override
    public void onEmojiconClicked(Context context, Emojicon emojicon) {
        // Every grid was built with this popup as its click listener, so a tap on any page reaches
        // the recents page from here.
        EmojiconRecentsPage recentsPage = ((EmojiconPagerAdapter) viewPager.getAdapter()).getRecentsPage();
        if (recentsPage != null) {
            recentsPage.onEmojiconClicked(context, emojicon);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // A repeated selection or an index outside the six tabs changes nothing and is not saved.
        if (selectedTab == position || position < 0 || position >= tabViews.length) {
            return;
        }
        if (selectedTab >= 0) {
            tabViews[selectedTab].setSelected(false);
        }
        tabViews[position].setSelected(true);
        selectedTab = position;
        // The saved page is the one createView reopens the next time a panel is built.
        recentsManager.setRecentPage(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
