/*
 * Supplies profile tab fragments to a FragmentStatePagerAdapter. Pager positions map onto five
 * fixed slots, and each fragment is created on first use and cached in the fragments array. Here
 * isExtraTabEnabled returns false, so the count is 4 and slot 1 is skipped; the extraTabEnabled
 * constructor value is only stored.
 */
package com.garralix.android.views.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.garralix.android.CraftApplication;
import com.garralix.android.fragments.ProfileContentFragment;
import com.garralix.android.fragments.ProfileExtraFragment;
import com.garralix.android.fragments.ProfileFollowingFragment;
import com.garralix.android.fragments.ProfileOverviewFragment;
import com.garralix.android.fragments.ProfileReactionsFragment;

public class TabPagerAdapter extends FragmentStatePagerAdapter {
    public Fragment[] fragments = new Fragment[5];
    private final boolean featureEnabled = CraftApplication.getInstance().getCraftType().isFeatureEnabled();
    boolean reversed;
    boolean extraTab = false;

    public TabPagerAdapter(FragmentManager fm, boolean extraTabEnabled, boolean isReversed) {
        super(fm);
        this.reversed = isReversed;
        this.extraTab = extraTabEnabled;
    }

    @Override
    public Fragment getItem(int position) {
        return getFragmentAt(position);
    }

    /**
     * Worked example with 4 tabs: reversed position 0 becomes 3, then moves past the skipped slot
     * to 4, the following tab. Non-reversed position 1 becomes slot 2, the reactions tab.
     */
    public Fragment getFragmentAt(int position) {
        if (reversed) {
            position = getCount() - 1 - position;
        }
        // Without the extra tab, index 1 is skipped
        if (position > 0 && !isExtraTabEnabled()) {
            position++;
        }
        // Each slot keeps one instance, so repeated calls return the same fragment.
        Fragment f = fragments[position];
        if (f == null) {
            if (position == 0) {
                f = ProfileOverviewFragment.newInstance();
            } else if (position == 1) {
                f = ProfileExtraFragment.newInstance();
            } else if (position == 2) {
                f = ProfileReactionsFragment.newInstance();
            } else if (position == 3) {
                f = ProfileContentFragment.newInstance();
            } else if (position == 4) {
                f = ProfileFollowingFragment.newInstance();
            }
            fragments[position] = f;
        }
        return f;

    }

    protected boolean isExtraTabEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        // Five tabs only when the extra tab is enabled; otherwise slot 1 is left out.
        return this.isExtraTabEnabled() ? 5 : 4;
    }
}
