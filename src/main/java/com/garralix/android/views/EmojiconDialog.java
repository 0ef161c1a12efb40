/*
 * Shows a title-less dialog with a pager of six emoji pages and a matching row of six tab views:
 * recent emojis at index 0 and five categories after it. Tapping a tab moves the pager. Each page
 * change highlights the matching tab and saves its index in the recents manager, and initViews
 * reads that index back the next time the dialog opens. Emoji clicks from the grids are passed to
 * the adapter's recents page. The grids reach the outside listener through getEmojiSelectListener,
 * which returns whatever setEmojiconListener stored, possibly null.
 */
package com.garralix.android.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;

import com.garralix.android.R;
import com.garralix.android.emojicon.EmojiPopup;
import com.garralix.android.emojicon.EmojiconClickListener;
import com.garralix.android.emojicon.EmojiconGridView;
import com.garralix.android.emojicon.EmojiconRecentsListener;
import com.garralix.android.emojicon.EmojiconRecentsManager;
import com.garralix.android.emojicon.EmojiconRecentsPage;
import com.garralix.android.emojicon.emoji.CarEmojiCategory;
import com.garralix.android.emojicon.emoji.Emojicon;
import com.garralix.android.emojicon.emoji.NatureEmojiCategory;
import com.garralix.android.emojicon.emoji.ObjectEmojiCategory;
import com.garralix.android.emojicon.emoji.PeopleEmojiCategory;
import com.garralix.android.emojicon.emoji.PunctuationEmojiCategory;

import java.util.Arrays;

public class EmojiconDialog extends Dialog implements ViewPager.OnPageChangeListener, EmojiconClickListener, EmojiconRecentsListener {

  private View[] tabViews;
  private PagerAdapter pagerAdapter;
  private ViewPager viewPager;

  /**
   * -1 means no tab is highlighted yet, so the first onPageSelected call is never skipped and has
   * nothing to deselect.
   */
  private int selectedTab = -1;

  private EmojiconRecentsManager recentsManager;

  private EmojiconGridView.EmojiSelectListener emojiconListener;

  public void setEmojiconListener(EmojiconGridView.EmojiSelectListener listener) {
    emojiconListener = listener;
  }

  public EmojiconDialog(Context context) {
    super(context);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.emojicon_dialog);
    initViews();
  }

  private void initViews() {
    viewPager = (ViewPager) findViewById(R.id.emojis_pager);
    viewPager.setOnPageChangeListener(this);

    // Page order here must match the tabViews indices set below; the cast gives Arrays.asList the
    // element type EmojiconGridView for all six pages.
    pagerAdapter = new EmojiPopup.EmojiconPagerAdapter(Arrays.asList(
        (EmojiconGridView) new EmojiconRecentsPage(getContext(), null, null, this),
        new EmojiconGridView(getContext(), PeopleEmojiCategory.EMOJICONS, this, this),
        new EmojiconGridView(getContext(), NatureEmojiCategory.EMOJICONS, this, this),
        new EmojiconGridView(getContext(), ObjectEmojiCategory.EMOJICONS, this, this),
        new EmojiconGridView(getContext(), CarEmojiCategory.EMOJICONS, this, this),
        new EmojiconGridView(getContext(), PunctuationEmojiCategory.EMOJICONS, this, this)
    ));
    viewPager.setAdapter(pagerAdapter);

    tabViews = new View[6];
    tabViews[0] = findViewById(R.id.emojis_tab_0_recents);
    tabViews[1] = findViewById(R.id.emojis_tab_1_people);
    tabViews[2] = findViewById(R.id.emojis_tab_2_nature);
    tabViews[3] = findViewById(R.id.emojis_tab_3_objects);
    tabViews[4] = findViewById(R.id.emojis_tab_4_cars);
    tabViews[5] = findViewById(R.id.emojis_tab_5_punctuation);

    for (int i = 0; i < tabViews.length; i++) {
      // The anonymous listener needs an effectively final copy of the loop index.
      final int pageIndex = i;
      tabViews[i].setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          viewPager.setCurrentItem(pageIndex);
        }
      });
    }

    findViewById(R.id.emojis_backspace).setVisibility(View.GONE);

    recentsManager = EmojiconRecentsManager.getInstance(getContext());
    int currentPage = recentsManager.getRecentPage();
    // A saved recents page with no recent emojis would open empty, so page 1 is shown instead.
    if (currentPage == 0 && recentsManager.size() == 0) {
      currentPage = 1;
    }
    // To trigger the page selected listener
    if (currentPage == 0) {
      // The pager already sits at item 0, so setCurrentItem(0) would not change the page and would
      // fire no selection; calling the listener directly still highlights the tab.
      onPageSelected(currentPage);
    } else {
      // Any other page is a real change, so the pager fires onPageSelected itself; false skips the
      // slide animation.
      viewPager.setCurrentItem(currentPage, false);
    }
  }

  @Override
  public void onEmojiconClicked(Context context, Emojicon emojicon) {
    ((EmojiPopup.EmojiconPagerAdapter) viewPager.getAdapter()).getRecentsPage().onEmojiconClicked(context, emojicon);
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    //ignored
  }

  @Override
  public void onPageSelected(int position) {
    // Re-selecting the current page does nothing.
    if (selectedTab != position) {
      // Positions outside 0 to 5 fall through with no change.
      switch (position) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
          // Deselect the previous tab if it is a valid index
          if (selectedTab >= 0 && selectedTab < tabViews.length) {
            tabViews[selectedTab].setSelected(false);
          }
          tabViews[position].setSelected(true);
          selectedTab = position;
          recentsManager.setRecentPage(position);
          break;
      }
    }
  }

  @Override
  public void onPageScrollStateChanged(int state) {

  }

  @Override
  public EmojiconGridView.EmojiSelectListener getEmojiSelectListener() {
    return emojiconListener;
  }
}
