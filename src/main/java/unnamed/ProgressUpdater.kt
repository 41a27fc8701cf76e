/*
 * Drives the splash's progress bar and status text. Every call first cancels any progress
 * animation still running, so an older animation cannot overwrite a later update or an error.
 */
package unnamed

import android.animation.ObjectAnimator
import android.widget.ProgressBar
import android.widget.TextView

/** The splash's progress bar and status text. */
class ProgressUpdater(private val progressBar: ProgressBar, private val statusText: TextView) {
    private var animator: ObjectAnimator? = null

    fun animateProgress(from: Int, to: Int, text: String) {
        animator?.cancel()
        statusText.text = text
        // The animation runs over 500 ms, for example from 10 to 40. The animator is kept so that
        // the next call can cancel it.
        animator = ObjectAnimator.ofInt(progressBar, "progress", from, to).setDuration(500L).also { it.start() }
    }

    fun update(progress: Int, text: String) {
        animator?.cancel()
        progressBar.progress = progress
        statusText.text = text
    }

    fun showError(text: String) {
        animator?.cancel()
        statusText.text = text
    }
}
