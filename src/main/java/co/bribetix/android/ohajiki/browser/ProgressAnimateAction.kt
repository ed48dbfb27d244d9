package co.bribetix.android.ohajiki.browser

import android.animation.ObjectAnimator
import android.widget.ProgressBar

/**
 * Animates the progress bar to new progress values above a threshold.
 */

class ProgressAnimateAction(private val bar: ProgressBar) : (Int) -> Unit {
    private val threshold = 25

    override fun invoke(progress: Int) {
        animateToProgress(progress)
    }

    private fun animateToProgress(progress: Int) {
        // Values of 25 or less are ignored; 20 leaves the bar unchanged, while 60 animates over
        // 300 ms.
        if (progress > threshold) {
            ObjectAnimator.ofInt(bar, "progress", progress).setDuration(300).start()
        }
    }
}
