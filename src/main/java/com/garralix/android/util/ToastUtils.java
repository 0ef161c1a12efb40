/*
 * Shows long toasts for text, string resources and API failures, plus a link popup that can be
 * swiped away. A null context makes the toast methods do nothing. The favorite and
 * user-unavailable helpers first pass the context through resolveContext, so they fall back to the
 * application context.
 */
package com.garralix.android.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.garralix.android.CraftApplication;
import com.garralix.android.R;
import com.garralix.android.activities.BottomPopupActivity;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.http.helper.ApiFailure;
import com.garralix.android.views.SwipeTouchListener;

public class ToastUtils {

    public static void showToast(Context context, CharSequence text) {
        if (context != null) {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        }
    }

    public static void showToastResource(Context context, int textRes) {
        if (context != null) {
            Toast.makeText(context, textRes, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows failure.message. Nothing is shown when either argument is null.
     */
    public static void showErrorToast(Context context, ApiFailure failure) {
        if (context != null && failure != null) {
            Toast.makeText(context, failure.message, Toast.LENGTH_LONG).show();
        }
    }

    public static void showFavoriteError(Context context) {
        // If both the given context and the app instance are null, resolveContext returns null and
        // no toast is shown.
        showToastResource(resolveContext(context), R.string.error_message_favorite);
    }

    /**
     * Told when a profile is opened for a user the server does not return.
     */
    public static void showUserUnavailable(Context context) {
        showToastResource(resolveContext(context), R.string.user_unavailable);
    }

    /**
     * Shows url in a popup above the bottom navigation and bottom bar. A tap opens it via
     * BottomPopupActivity.start, and a swipe left or right dismisses it. Returns null when the
     * activity is null or finishing, or when building or showing throws.
     */
    public static PopupWindow showLinkPopup(final Activity activity, View anchorView, final String url) {
        PopupWindow menu = null;
        if (activity != null && !activity.isFinishing()) {
            try {
                DisplayMetrics dm = DisplayUtils.getDisplayMetrics(activity);
                final int width = dm.widthPixels;

                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View layout = inflater.inflate(R.layout.toast_link, null);
                TextView link = (TextView) layout.findViewById(R.id.text_view_link);
                link.setText(url);

                // Focusable, full width, and as tall as its content.
                menu = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                menu.setAnimationStyle(R.style.PopupWindowFadeAnimation);

                // The anonymous listener needs a final reference to the popup.
                final PopupWindow popup = menu;
                layout.setOnTouchListener(new SwipeTouchListener(layout) {

                    // Slides by dx over 200 ms while fading out. The popup is dismissed when the
                    // animation ends and also when it is cancelled, so a cancel partway through
                    // still closes it.
                    void animateOut(int dx) {
                        layout.animate().cancel();
                        layout.animate().setDuration(200).alpha(0).translationXBy(dx).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                popup.dismiss();
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                popup.dismiss();
                            }
                        });
                    }

                    @Override
                    public void onSingleTap() {
                        // Dismisses the popup before the activity starts.
                        popup.dismiss();

                        BottomPopupActivity.start(activity, url);
                    }

                    @Override
                    public void onSwiping(float dx) {
                        // Fades with distance: dx at half the width gives alpha 0.5, and a full
                        // width gives 0. The division is in floating point because dx is a float.
                        layout.setAlpha(1 - Math.abs(dx) / width);
                        layout.setTranslationX(dx);
                    }

                    @Override
                    public void onSwipeCancel() {
                        layout.animate().cancel();
                        // Animates back to full opacity and the resting position.
                        layout.animate().setDuration(200).alpha(1).translationX(0);
                    }

                    @Override
                    public void onSwipeLeft() {
                        // Slides a full screen width to the left.
                        animateOut(-DisplayUtils.getDisplayMetrics(activity).widthPixels);
                    }

                    @Override
                    public void onSwipeRight() {
                        animateOut(DisplayUtils.getDisplayMetrics(activity).widthPixels);
                    }


                });

                // calculate the position
                menu.showAtLocation(anchorView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, AppResources.getDimensionPixelSize(R.dimen.bottom_bar_navigation_size) + DisplayUtils.getBottomBarHeight(activity));
            } catch (Exception ex) {
                CrashReporter.logException(ex);
                // Any exception makes the method return null, even if the popup was already
                // created or shown.
                menu = null;
            }
        }

        return menu;
    }

    /**
     * Returns the application context only when context is null and the app instance exists.
     * Otherwise returns context unchanged, which may still be null.
     */
    public static Context resolveContext(Context context) {
        if (context == null && CraftApplication.getInstance() != null) {
            return CraftApplication.getInstance().getApplicationContext();
        }

        return context;
    }
}
