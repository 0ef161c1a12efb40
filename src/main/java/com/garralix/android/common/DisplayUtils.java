/*
 * Reads display size, density and system bar heights from a context's resources or an activity's
 * window, and caches most results in static fields on first use so later calls skip the lookup.
 * Nothing here clears those caches. Values taken from the first context (density, bar heights,
 * soft bar presence) therefore stay fixed for the process, while screen width is kept once per
 * orientation. getBottomBarHeight joins hasSoftNavigationBar with getNavigationBarHeight, and
 * getNavigationBarHeight falls back to dpToPx.
 */
package com.garralix.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import java.util.HashMap;

public class DisplayUtils {
    /**
     * Zero means not yet read; dpToPx fills it from the first context it is given.
     */
    static float density;
    static Integer statusBarHeight;
    static Integer navigationBarHeight;
    /**
     * Keyed by Configuration.orientation, so portrait and landscape widths are cached apart.
     */
    static HashMap<Integer, Integer> widthByOrientation = new HashMap<>();
    /**
     * Null until hasSoftNavigationBar runs once; after that the first answer is returned for every
     * activity.
     */
    static Boolean hasSoftNavBar = null;

    public static int getScreenWidth (Context context) {
        Configuration conf = context.getResources().getConfiguration();
        // A miss for the current orientation reads the metrics once and stores the width; later
        // calls in that orientation never reread it, even if the window size changes.
        Integer w = widthByOrientation.get(conf.orientation);
        if (w == null) {
            DisplayMetrics dm = getDisplayMetrics(context);
            w = Integer.valueOf(dm.widthPixels);
            widthByOrientation.put(conf.orientation, w);
            Log.i("craft", "ScreenWidth-" + conf.orientation + " w:" + w + " d:" + dm.density);
        }
        return w;
    }

    public static Point getDisplayCenter(Context context) {
        if (context == null) {
            Log.e("craft", "Context for getDisplayCenter is null");
            return new Point(0, 0);
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Integer division rounds down: a 1081 by 1920 display gives (540, 960).
        return new Point(dm.widthPixels / 2, dm.heightPixels / 2);
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    /**
     * Width and height of the display in pixels.
     */
    public static Point getDisplaySize(Context context) {
        DisplayMetrics dm = getDisplayMetrics(context);
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    public static int dpToPx(Context context, int dp) {
        if (density == 0f) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            density = metrics.density;
        }
        // Adding 0.5 before the cast rounds to nearest for positive values: 42 dp at density 2.625
        // gives 110.25 + 0.5 = 110.75, cast to 110.
        return (int) (dp * density + 0.5f);
    }

    public static int getStatusBarHeight(Context ctx) {
        if (statusBarHeight == null) {
            Resources resources = ctx.getResources();
            try {
                // Looks up the platform's own dimen; an exception or a missing id leaves the field
                // null, so the fallback below runs.
                int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    statusBarHeight = resources.getDimensionPixelSize(resourceId);
                }
            } catch (Exception e) {
            }

            // A zero size is treated like a missing one. With density 3, the 24 dp default gives
            // ceil(72.0) = 72 px.
            if (statusBarHeight == null || statusBarHeight == 0) {
                // Fall back to the default status bar height in dp
                int dp = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? 24 : 25;
                statusBarHeight = (int)Math.ceil(dp * resources.getDisplayMetrics().density);
            }
        }
        return statusBarHeight;
    }

    public static int getBottomBarHeight(Activity activity) {
        // Without a soft bar the bottom inset is 0, whatever the navigation bar dimen holds.
        if (!hasSoftNavigationBar(activity)) {
            return 0;
        }
        return getNavigationBarHeight(activity);
    }

    public static int getNavigationBarHeight(Context context) {
        if (navigationBarHeight == null) {
            try {
                Resources resources = context.getResources();
                int resId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
                if (resId > 0) {
                    navigationBarHeight = resources.getDimensionPixelSize(resId);
                } else {
                    // The 42 dp fallback goes through dpToPx, so it uses the density cached there.
                    navigationBarHeight = dpToPx(context, 42);
                }
            } catch (Exception ex) {
                navigationBarHeight = dpToPx(context, 42);
            }
        }
        return navigationBarHeight;
    }

    public static boolean hasSoftNavigationBar(Activity activity) {
        if (hasSoftNavBar != null) {
            return hasSoftNavBar.booleanValue();
        }
        // From API 17 the real size of the display is compared with the size the app can use; any
        // shortfall in width or height, such as 1920 real height against 1794 usable, counts as a
        // soft bar.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Display d = activity.getWindowManager().getDefaultDisplay();

            DisplayMetrics realDisplayMetrics = new DisplayMetrics();
            d.getRealMetrics(realDisplayMetrics);

            int realHeight = realDisplayMetrics.heightPixels;
            int realWidth = realDisplayMetrics.widthPixels;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            d.getMetrics(displayMetrics);

            int displayHeight = displayMetrics.heightPixels;
            int displayWidth = displayMetrics.widthPixels;

            hasSoftNavBar = realWidth - displayWidth > 0 || realHeight - displayHeight > 0;
        }
        else {
            // Older versions lack getRealMetrics, so a device with neither a permanent menu key
            // nor a back key is taken to have a soft bar.
            boolean hasMenuKey = ViewConfiguration.get(activity).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            hasSoftNavBar = !hasMenuKey && !hasBackKey;
        }
        return hasSoftNavBar;
    }

}
