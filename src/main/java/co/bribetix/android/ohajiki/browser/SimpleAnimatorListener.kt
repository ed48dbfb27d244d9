/*
 * Lets animator listeners override only the callbacks they need; DefaultAnimatorListener ignores
 * all four.
 */
package co.bribetix.android.ohajiki.browser

import android.animation.Animator

/**
 * An AnimatorListener whose callbacks do nothing unless overridden.
 */
interface SimpleAnimatorListener : Animator.AnimatorListener {
  override fun onAnimationStart(animation: Animator) {}
  override fun onAnimationEnd(animation: Animator) {}
  override fun onAnimationCancel(animation: Animator) {}
  override fun onAnimationRepeat(animation: Animator) {}
}

/**
 * A single shared listener for callers that have nothing to react to.
 */
object DefaultAnimatorListener : SimpleAnimatorListener
