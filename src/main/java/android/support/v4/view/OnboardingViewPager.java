package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The welcome screen's pager. It sits in the support package so it can reach ViewPager's
 * package-private setCurrentItemInternal, which lets the automatic slides move at a chosen
 * velocity rather than the default one.
 */
public class OnboardingViewPager extends ViewPager {

    public OnboardingViewPager(Context context) {
        super(context);
    }

    public OnboardingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Moves to item. A small velocity gives the longest settle the pager allows, so an automatic
     * slide glides instead of snapping.
     */
    public void setCurrentItem(int item, boolean smoothScroll, int velocity) {
        setCurrentItemInternal(item, smoothScroll, false, velocity);
    }
}
