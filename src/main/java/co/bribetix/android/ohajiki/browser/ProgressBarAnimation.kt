/*
 * Makes the progress bar visible, then runs two 300 ms animators together. One moves progress from
 * its current value to 25, and the other moves alpha to 1.
 */
package co.bribetix.android.ohajiki.browser

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.widget.ProgressBar
import co.bribetix.android.ohajiki.show

internal class ProgressBarAnimation(private val bar: ProgressBar) : () -> Unit {

    override fun invoke() {
        animateProgress()
    }

    fun animateProgress() {
        val animator = ObjectAnimator.ofInt(bar, "progress", 25).setDuration(300)
        // show() runs before the set starts, so the bar is visible while alpha rises.
        bar.show()
        val animator2 = ObjectAnimator.ofFloat(bar, "alpha", 1f).setDuration(300)
        val set = AnimatorSet()
        set.play(animator).with(animator2)
        set.start()
    }
}
