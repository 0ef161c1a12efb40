package com.garralix.android.util;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewAnimationUtils;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.garralix.android.views.like.CircleView;
import com.garralix.android.views.like.DotsView;

import java.util.ArrayList;
import java.util.List;

/**
 * Common animations for views.
 */
public class ViewAnimations {

	/* ------------------------------------------------------------- *
	 * Static Fields
	 * ------------------------------------------------------------- */

	public static final AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
	public static final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
	public static final AccelerateDecelerateInterpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
	public static final AnticipateOvershootInterpolator anticipateOvershootInterpolator = new AnticipateOvershootInterpolator();

	/* ------------------------------------------------------------- *
	 * Static Methods
	 * ------------------------------------------------------------- */

	/**
	 * Applies a cross fade animation on two views, with the view that will be
	 * hidden at the end passed in as the second argument.
	 */
	public static void crossFade(View viewToShow, View viewToHide) {
		crossFade(viewToShow, viewToHide, 250);
	}

	public static void crossFade(final View viewToShow, final View viewToHide, final int duration) {
		viewToShow.setAlpha(0f);
		viewToShow.setVisibility(View.VISIBLE);

		viewToHide.animate().setDuration(duration).alpha(0f).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				viewToHide.animate().setListener(null);
				viewToHide.setVisibility(View.GONE);
				viewToShow.setAlpha(0f);
				viewToShow.setVisibility(View.VISIBLE);

				viewToShow.animate().setDuration(duration).alpha(1f).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						viewToShow.animate().setListener(null);
						viewToHide.setVisibility(View.GONE);
					}
				});
			}
		});
	}

	/**
	 * Fades in the target.
	 */
	public static void fadeIn(View target) {
		fadeIn(target, 1f, null);
	}

	/**
	 * Fades in the target.
	 */
	public static void fadeIn(View target, AnimatorListener listener) {
		fadeIn(target, 1f, listener);
	}

	/**
	 * Fades in the target. If the view is not already visible, this starts with
	 * alpha value 0.
	 */
	public static void fadeIn(View target, float finalAlpha, AnimatorListener listener) {
		if(target == null) return;

		if(target.getVisibility() != View.VISIBLE) {
			animateAlpha(target, finalAlpha, listener);
		}
		else {
			if(target.getAlpha() < 1.0f) {
				// restart from alpha 0 when partially transparent
				animateAlpha(target, 200, finalAlpha, 0.0f, listener);
			}
		}
	}

	/**
	 * Fades out the target only if it is visible.
	 */
	public static void fadeOutIfVisible(View target) {
		if(target == null) return;

		if(target.getVisibility() == View.VISIBLE) {
			fadeOut(target);
		}
	}

	/**
	 * Fades out the target only if it is visible.
	 */
	public static void fadeOutIfVisible(View target, AnimatorListener listener) {
		if(target == null) return;

		if(target.getVisibility() == View.VISIBLE) {
			fadeOut(target, 200, listener);
		}
	}

	/**
	 * Sets alpha to 1.
	 */
	public static void fadeInFully(View target) {
		animateAlpha(target, 1f);
	}

	/**
	 * Sets alpha to 1.
	 */
	public static void fadeInFully(View target, AnimatorListener listener) {
		animateAlpha(target, 1f, listener);
	}

	/**
	 * Fades in the target.
	 */
	public static void animateAlpha(View target, float finalAlpha) {
		animateAlpha(target, 200, finalAlpha, null);
	}

	/**
	 * Fades in the target.
	 */
	public static void animateAlpha(View target, float finalAlpha, AnimatorListener listener) {
		animateAlpha(target, 200, finalAlpha, listener);
	}

	/**
	 * Fades in the target.
	 */
	public static void animateAlpha(View target, int duration) {
		animateAlpha(target, duration, 1f);
	}

	/**
	 * Fades in the target.
	 */
	public static void animateAlpha(View target, int duration, float finalAlpha) {
		animateAlpha(target, duration, finalAlpha, null);
	}

	/**
	 * Fades in the target.
	 */
	public static void animateAlpha(View target, int duration, float finalAlpha, AnimatorListener listener) {
		animateAlpha(target, duration, finalAlpha, 0.0f, listener);
	}

	/**
	 * Fades in the target.
	 */
	public static void animateAlpha(final View target, int duration, float finalAlpha, float currentAlpha, final AnimatorListener listener) {
		if(currentAlpha != -1) {
			target.setAlpha(currentAlpha);
		}

		target.animate().cancel();
		target.animate().setDuration(duration).setInterpolator(new AccelerateDecelerateInterpolator()).alpha(finalAlpha).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				target.setVisibility(View.VISIBLE);
				if(listener != null)
					listener.onAnimationStart(animation);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				target.animate().setListener(null);
				target.setVisibility(View.VISIBLE);

				if(listener != null)
					listener.onAnimationCancel(animation);
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				target.animate().setListener(null);
				if(listener != null)
					listener.onAnimationEnd(animation);
			}
		});
	}

	/**
	 * Fades out the target.
	 */
	public static void fadeOut(View target) {
		fadeOut(target, 200);
	}

	/**
	 * Fades out the target.
	 */
	public static void fadeOut(View target, AnimatorListener listener) {
		fadeOut(target, 200, listener);
	}

	/**
	 * Fades out the target.
	 */
	public static void fadeOut(View target, int duration) {
		fadeOut(target, duration, null);
	}

	public static void fadeOut(final View target, int duration, final AnimatorListener listener) {
		target.animate().cancel();
		target.animate().setDuration(duration).setInterpolator(new AccelerateDecelerateInterpolator()).alpha(0f).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				target.animate().setListener(null);
				target.setVisibility(View.GONE);

				if(listener != null)
					listener.onAnimationEnd(animation);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				target.animate().setListener(null);

				if(listener != null)
					listener.onAnimationCancel(animation);
			}
		});
	}

	/**
	 * Animates the target text view with scale and color.
	 */
	public static void animateTextColor(TextView target, int duration, int endColor) {
		target.setScaleX(0);
		target.setScaleY(0);
		target.animate().cancel();

		ObjectAnimator animator = ObjectAnimator.ofObject(target, "textColor", new ArgbEvaluator(), target.getCurrentTextColor(), endColor);
		animator.setDuration(duration);
		animator.start();

		target.animate().scaleY(1).scaleX(1).setDuration(duration).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				super.onAnimationCancel(animation);
			}
		});
	}

	/**
	 * Animates target color.
	 */
	public static void animateBackgroundColor(View target, int duration, int startColor, int endColor, AnimatorListener listener) {
		ObjectAnimator animator = ObjectAnimator.ofObject(target, "backgroundColor", new ArgbEvaluator(), startColor, endColor).setDuration(duration);

		if(listener != null) {
			animator.addListener(listener);
		}

		animator.start();
	}

	/**
	 * Animate width on target.
	 */
	public static ValueAnimator animateWidth(final View target, int startWidth, int endWidth, AnimatorListener listener) {
		ValueAnimator widthAnimator = ValueAnimator.ofInt(startWidth, endWidth);
		widthAnimator.setDuration(200);
		widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				target.getLayoutParams().width = (Integer) animation.getAnimatedValue();
				target.requestLayout();
			}
		});

		if(listener != null)
			widthAnimator.addListener(listener);

		widthAnimator.start();
		return widthAnimator;
	}

	/**
	 * Animate height on target.
	 */
	public static ValueAnimator animateHeight(final View target, int startHeight, int endHeight, AnimatorListener listener) {
		ValueAnimator heightAnimator = ValueAnimator.ofInt(startHeight, endHeight);
		heightAnimator.setDuration(200);
		heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				target.getLayoutParams().height = (Integer) animation.getAnimatedValue();
				target.requestLayout();
			}
		});

		if(listener != null)
			heightAnimator.addListener(listener);

		heightAnimator.start();
		return heightAnimator;
	}

	/**
	 * Animates scale on target.
	 */
	public static void animateScale(View target, float startScale, float endScale, int duration, AnimatorListener listener) {
		target.setScaleX(startScale);
		target.setScaleY(startScale);
		if(startScale == 0)
			target.setVisibility(View.VISIBLE);

		ViewPropertyAnimator animator = target.animate().scaleX(endScale).scaleY(endScale).setDuration(duration).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(listener);
		animator.start();
	}

	/**
	 * Applies circular reveal animation to target. Always returns null.
	 */
	public static Animator circularReveal(View target, int centerX, int centerY, float startRadius, float endRadius) {
		if(DeviceUtils.isLollipopOrLater()) {
			if(centerX == -1)
				centerX = target.getMeasuredWidth() / 2;

			if(centerY == -1)
				centerY = target.getMeasuredHeight() / 2;

			if(endRadius == 0)
				endRadius = Math.max(target.getWidth(), target.getHeight());

			ViewAnimationUtils.createCircularReveal(target, centerX, centerY, startRadius, endRadius).start();
		}

		return null;
	}

	/**
	 * Slides the target in from the bottom. This makes the target visible,
	 * then applies a slide up animation.
	 */
	public static void slideUpIn(final View target) {
		slideUpIn(target, 200, null);
	}

	/**
	 * Slides the target in from the bottom. This makes the target visible,
	 * then applies a slide up animation.
	 */
	public static void slideUpIn(final View target, AnimatorListener listener) {
		slideUpIn(target, 200, listener);
	}

	public static void slideUpIn(final View target, int duration, AnimatorListener listener) {
		// make sure the height is known before moving off screen
		if(target.getMeasuredHeight() <= 0) {
			target.measure(0, 0);
		}

		target.setTranslationY(target.getMeasuredHeight());

		// reset to visible in case it was previously marked gone
		target.setVisibility(View.VISIBLE);

		target.animate().cancel();
		target.animate().setListener(null);

		target.animate()
				.setDuration(duration).setListener(listener)
				.translationY(0);
	}

	/**
	 * Slides the target down and out.
	 */
	public static void slideDownOut(final View target) {
		slideDownOut(target, 200, null);
	}

	public static void slideDownOut(final View target, int duration, AnimatorListener listener) {
		target.animate().cancel();
		target.animate().setListener(null);

		target.animate().setDuration(duration).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if(listener != null) {
					listener.onAnimationEnd(animation);
				}

				target.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				if(listener != null) {
					listener.onAnimationCancel(animation);
				}
			}
		}).translationY(target.getMeasuredHeight());
	}

	/**
	 * Creates an AnimatorSet of a group of targets and alpha values. The
	 * values alternate objects starting with index 0. For example: If you pass
	 * targetA, 0f, targetB, and 1f, you'll get an animator set that sets
	 * targetA's alpha 0 and targetB's to 1. It will continue in that pattern,
	 * allowing for an unlimited number of view/alpha pairs. If the number of
	 * arguments is odd, the extra is ignored.
	 */
	public static AnimatorSet createAlphaSet(AnimatorSet animatorSet, AnimatorListener listener, Object... params) {
		return createAlphaSet(animatorSet, 200, listener, params);
	}

	/**
	 * Creates an AnimatorSet of a group of targets and alpha values. The
	 * values alternate objects starting with index 0. For example: If you pass
	 * targetA, 0f, targetB, and 1f, you'll get an animator set that sets
	 * targetA's alpha 0 and targetB's to 1. It will continue in that pattern,
	 * allowing for an unlimited number of view/alpha pairs. If the number of
	 * arguments is odd, the extra is ignored.
	 */
	public static AnimatorSet createAlphaSet(AnimatorSet animatorSet, int duration, AnimatorListener listener, Object... params) {
		if(animatorSet != null) animatorSet.cancel();
		List<Animator> animators = new ArrayList<Animator>();

		for(int i = 0; i < params.length; i++) {
			if(i % 2 > 0) {
				if(params[i] != null && params[i - 1] != null) {
					View target = (View) params[i - 1];
					if(target != null) {
						float alpha = (Float) params[i];
						animators.add(ObjectAnimator.ofFloat(target, "alpha", target.getAlpha(), alpha));
					}
				}
			}
		}

		AnimatorSet builder = new AnimatorSet();
		if(listener != null) {
			builder.addListener(listener);
		}
		builder.setDuration(duration);
		builder.playTogether(animators);
		return builder;
	}

	/**
	 * Animates the target view in if arg is true. Shows it immediately
	 * otherwise.
	 */
	public static void showAnimated(View target, boolean animate) {
		if(animate) {
			fadeInFully(target);
		}
		else {
			target.setAlpha(1);
			target.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Animates the target view out if arg is true. Hides it immediately
	 * otherwise.
	 */
	public static void hideAnimated(View target, boolean animate) {
		if(animate) {
			fadeOut(target);
		}
		else {
			target.setVisibility(View.GONE);
		}
	}

	/**
	 * Does a reveal animation using an anchor view.
	 */
	public static void revealFromAnchor(final Context c, View sizeView, View revealView, View container, AnimatorListener listener) {
		if(!ViewCompat.isAttachedToWindow(revealView)) {
			return;
		}

		if(DeviceUtils.isLollipopOrLater()) {
			int[] anchorCoords = new int[2];

			// compute the absolute location
			revealView.getLocationInWindow(anchorCoords);

			float centerX = anchorCoords[0];
			float centerY = anchorCoords[1];

			float finalRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96, c.getResources().getDisplayMetrics());
			int endRadius = (int) Math.max(sizeView.getWidth(), finalRadius);

			Animator reveal = ViewAnimationUtils.createCircularReveal(container, (int) centerX, (int) centerY, 0, endRadius);

			reveal.setInterpolator(new AccelerateDecelerateInterpolator());
			reveal.setDuration(300);
			reveal.addListener(listener);
			reveal.start();
		}
		else {
			fadeInFully(container, listener);
		}
	}

	/**
	 * Does a reveal animation on the container view, starting from the
	 * center of an anchor view.
	 */
	public static void revealFromCenter(final Context c, View sizeView, View revealView, View container, AnimatorListener listener) {
		if(revealView == null || !ViewCompat.isAttachedToWindow(revealView)) {
			return;
		}

		if(DeviceUtils.isLollipopOrLater()) {
			int[] anchorCoords = new int[2];

			// compute the absolute location
			revealView.getLocationInWindow(anchorCoords);

			float xPosition = anchorCoords[0] + revealView.getWidth() / 2f;
			float yPosition = anchorCoords[1] + revealView.getHeight() / 2f;


			float finalRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96, c.getResources().getDisplayMetrics());
			int endRadius = (int) Math.max(sizeView.getWidth() * 1.5, finalRadius);

			Animator reveal = ViewAnimationUtils.createCircularReveal(container, (int) xPosition, (int) yPosition, 0, endRadius);

			reveal.setInterpolator(new RevealInterpolator());
			reveal.setDuration(800);
			reveal.addListener(listener);

			reveal.start();
		}
		else {
			fadeInFully(container, listener);
		}
	}

	/**
	 * Does a circular reveal on view.
	 */
	public static Animator circularRevealFor(final Context c, View revealView, int centerX, int centerY, float startRadius) {
		Animator anim = null;

		if(DeviceUtils.isLollipopOrLater()) {
			float finalRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96, c.getResources().getDisplayMetrics());
			int endRadius = (int) Math.max(revealView.getWidth() * 1.5, finalRadius);

			anim = ViewAnimationUtils.createCircularReveal(revealView, centerX, centerY, startRadius, endRadius);
		}

		return anim;
	}

	/**
	 * Creates the like animation set.
	 */
	public static AnimatorSet playLikeAnimation(AnimatorSet animatorSet, CircleView circleView, DotsView dotsView) {
		if(animatorSet != null && animatorSet.isRunning()) {
			animatorSet.cancel();
		}

		circleView.setInnerCircleRadiusProgress(0);
		circleView.setOuterCircleRadiusProgress(0);
		dotsView.setCurrentProgress(0);

		ObjectAnimator outerCircleAnimator = ObjectAnimator.ofFloat(circleView, CircleView.OUTER_CIRCLE_RADIUS_PROGRESS, 0.1f, 1f);
		outerCircleAnimator.setDuration(250);
		outerCircleAnimator.setInterpolator(decelerateInterpolator);

		ObjectAnimator innerCircleAnimator = ObjectAnimator.ofFloat(circleView, CircleView.INNER_CIRCLE_RADIUS_PROGRESS, 0.1f, 1f);
		innerCircleAnimator.setDuration(200);
		innerCircleAnimator.setStartDelay(200);
		innerCircleAnimator.setInterpolator(decelerateInterpolator);

		ObjectAnimator dotsProgressAnimator = ObjectAnimator.ofFloat(dotsView, DotsView.DOTS_PROGRESS, 0f, 1f);
		dotsProgressAnimator.setDuration(600);
		dotsProgressAnimator.setStartDelay(50);
		dotsProgressAnimator.setInterpolator(accelerateDecelerateInterpolator);

		ObjectAnimator dotsRotationAnimator = ObjectAnimator.ofFloat(dotsView, DotsView.ROTATION, 0f, 45f);
		dotsRotationAnimator.setDuration(600);
		dotsRotationAnimator.setStartDelay(50);
		dotsRotationAnimator.setInterpolator(accelerateDecelerateInterpolator);

		AnimatorSet set = new AnimatorSet();
		set.playTogether(outerCircleAnimator, innerCircleAnimator, dotsProgressAnimator, dotsRotationAnimator);
		return set;
	}

	/**
	 * Shows the target at its natural height, growing it from 0 if animate is true.
	 */
	public static void expand(final View target, boolean animate) {
		if(target.getVisibility() == View.VISIBLE && target.getLayoutParams().height != 0) return;
		target.animate().cancel();
		int parentWidth = target.getParent() instanceof View ? ((View) target.getParent()).getWidth() : 0;
		target.measure(parentWidth > 0 ? View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY) : 0,
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int height = target.getMeasuredHeight();
		target.setVisibility(View.VISIBLE);

		if(animate) {
			target.getLayoutParams().height = 0;
			animateHeight(target, 0, height, new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					target.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
					target.requestLayout();
				}
			});
		}
		else {
			target.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			target.requestLayout();
		}
	}

	/**
	 * Shrinks the target to height 0, then hides it.
	 */
	public static void collapse(View target) {
		collapse(target, true);
	}

	/**
	 * Hides the target, shrinking it to height 0 first if animate is true. Its layout height is
	 * left at WRAP_CONTENT, so a later expand measures it again.
	 */
	public static void collapse(final View target, boolean animate) {
		if(target.getVisibility() == View.GONE) return;

		if(animate) {
			animateHeight(target, target.getHeight(), 0, new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					target.setVisibility(View.GONE);
					target.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
				}
			});
		}
		else {
			target.setVisibility(View.GONE);
		}
	}

	/**
	 * Cancels the property animation running on the target and drops its listener, so no end
	 * callback of an earlier animation fires later.
	 */
	public static void stopAnimations(View target) {
		if(target == null) return;
		target.animate().cancel();
		target.animate().setListener(null);
		target.clearAnimation();
	}

	/**
	 * Does a horizontal shake on the target, useful for errors, for example.
	 */
	public static Animator shakeHorizontally(View target) {
		return ObjectAnimator.ofFloat(target, View.TRANSLATION_X, 0, 25, -25, 25, -25, 15, -15, 6, -6, 0);
	}

}
