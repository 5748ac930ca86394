/*
 * Adapter over the nineoldandroids AnimatorListener: all four callbacks are empty, so a subclass
 * may override onAnimationEnd alone.
 */
package com.telrinor.android.fnw.tools;

import com.nineoldandroids.animation.Animator;

/**
 * An AnimatorListener doing nothing, so a caller overrides only the events it needs.
 */
public class EmptyAnimatorListener implements Animator.AnimatorListener {
	@Override
	public void onAnimationStart(Animator animation) {}

	@Override
	public void onAnimationEnd(Animator animation) {}

	@Override
	public void onAnimationCancel(Animator animation) {}

	@Override
	public void onAnimationRepeat(Animator animation) {}
}
