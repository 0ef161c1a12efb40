/*
 * Helpers for activity scene transitions: they build shared-element options, keep system bars and
 * the toolbar out of window transitions, and give a one-time callback when the shared-element
 * enter transition ends. On API 24 and later, the bar views are also handled by reference, in
 * addition to by id.
 */
package com.garralix.android.util;

import android.app.Activity;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.transition.Transition;
import android.view.View;
import android.view.Window;

import com.garralix.android.R;

import java.util.ArrayList;
import java.util.List;

public class TransitionUtils {

    /**
     * Builds the options from pairs. On API 24 and later, it first adds the status and navigation
     * bar backgrounds under the window's transition names, so those bars move as shared elements
     * too. Pairs with a null view or an empty name are dropped. Example: on API 24, three pairs,
     * one with an empty name, give the two bars plus two pairs.
     */
    public static ActivityOptionsCompat makeSharedElementOptions(Activity context, Pair... pairs) {
        List<Pair<View, String>> list = new ArrayList<>();

        if (DeviceUtils.isNougatOrLater()) {
            View statusBar = context.findViewById(android.R.id.statusBarBackground);
            if (statusBar != null) {
                list.add(Pair.create(statusBar, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));
            }
            View navBar = context.findViewById(android.R.id.navigationBarBackground);
            if (navBar != null) {
                list.add(Pair.create(navBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));
            }
        }

        for (Pair<View, String> p : pairs) {
            if (p.first != null && !TextUtils.isEmpty(p.second)) {
                list.add(p);
            }
        }

        return ActivityOptionsCompat.makeSceneTransitionAnimation(context, list.toArray(new Pair[list.size()]));
    }

    /**
     * Does nothing below the transitions level. Excludes the bars by id, and on API 24 and later
     * also by the views found. Each extra target is excluded according to its kind: a View as a
     * view, a String as a transition name, a Class as a type. Null targets and other kinds are
     * skipped. The view with id toolbar is excluded when present.
     */
    public static void excludeSystemBarsFromTransition(Activity context, Transition transition, Object... targetsToExclude) {

        if (DeviceUtils.supportsTransitions()) {
            transition.excludeTarget(android.R.id.navigationBarBackground, true);
            transition.excludeTarget(android.R.id.statusBarBackground, true);

            if (DeviceUtils.isNougatOrLater()) {
                View statusBar = context.findViewById(android.R.id.statusBarBackground);
                if (statusBar != null) {
                    transition.excludeTarget(statusBar, true);
                }

                View navBar = context.findViewById(android.R.id.navigationBarBackground);
                if (navBar != null) {
                    transition.excludeTarget(navBar, true);
                }
            }

            if (targetsToExclude != null) {
                for (Object target : targetsToExclude) {
                    if (target != null) {
                        if (target instanceof View) {
                            transition.excludeTarget((View) target, true);
                        } else if (target instanceof String) {
                            transition.excludeTarget((String) target, true);
                        } else if (target instanceof Class<?>) {
                            transition.excludeTarget((Class<?>) target, true);
                        }
                    }
                }
            }

            View toolbar = context.findViewById(R.id.toolbar);
            if (toolbar != null) {
                transition.excludeTarget(toolbar, true);
            }

            // The same instance is set for enter, exit, reenter and return, so every exclusion
            // applies to all four.
            context.getWindow().setEnterTransition(transition);
            context.getWindow().setExitTransition(transition);
            context.getWindow().setReenterTransition(transition);
            context.getWindow().setReturnTransition(transition);
        }
    }

    /**
     * Adds a listener to the window's shared-element enter transition that calls listener.onEnd at
     * most once, on the first end. Cancel, pause, resume and start are ignored. Does nothing when
     * act is null or the device is below the transitions level; a null listener is allowed.
     */
    public static void addSharedElementEndListener(Activity act, final OnEndListener listener) {
        if (DeviceUtils.supportsTransitions() && act != null) {
            Window window = act.getWindow();
            window.getSharedElementEnterTransition().addListener(new Transition.TransitionListener()
            {
                // One flag per registration: later ends of the same transition do not call onEnd
                // again.
                boolean first = true;

                @Override
                public void onTransitionEnd(Transition transition) {
                    if (first) {
                        first = false;
                        if (listener != null) {
                            listener.onEnd();
                        }
                    }
                }

                @Override
                public void onTransitionCancel(Transition transition) {
                    // not used
                }

                @Override
                public void onTransitionPause(Transition transition) {
                    // not used
                }

                @Override
                public void onTransitionResume(Transition transition) {
                    // not used
                }

                @Override
                public void onTransitionStart(Transition transition) {
                    // not used
                }
            });
        }
    }

    /**
     * Callback for addSharedElementEndListener.
     */
    public interface OnEndListener {

        void onEnd();

    }

}
