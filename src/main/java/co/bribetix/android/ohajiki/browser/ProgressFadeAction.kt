/*
 * When invoked, runs the progress bar up to 100 while fading it out over 300 ms after a 250 ms
 * delay, both played together by one AnimatorSet. When the fade ends, the bar is hidden and its
 * progress set back to 0.
 */
package co.bribetix.android.ohajiki.browser

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.widget.ProgressBar
import co.bribetix.android.ohajiki.hide

/**
 * Animates the progress bar to full and fades it out.
 */

class ProgressFadeAction(private val bar: ProgressBar) : () -> Unit {

    override fun invoke() {
        animateProgress()
    }

    private fun animateProgress() {
        val fader = ObjectAnimator.ofFloat(bar, "alpha", 0f).setDuration(300)
        fader.startDelay = 250

        val animator = ObjectAnimator.ofInt(bar, "progress", 100).setDuration(300)
        fader.addListener(object : SimpleAnimatorListener {
            override fun onAnimationEnd(animation: Animator) {

                bar.hide()
                bar.progress = 0
            }

            // A cancelled fade gets the same cleanup, so the bar is not left showing part of its
            // progress.
            override fun onAnimationCancel(animation: Animator) {

                bar.hide()
                bar.progress = 0
            }
        })

        AnimatorSet().apply { play(animator).with(fader) }.start()
    }
}
