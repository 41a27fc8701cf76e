package unnamed

import android.app.Activity
import android.content.Context
import io.purchasely.ext.Purchasely
import io.purchasely.ext.presentation.PLYPresentationBase

/** The paywall SDK as the app uses it: start, prefetched presentations per placement, one screen at a time. */
object PurchaselyManager {
    private val presentations = HashMap<String, PLYPresentationBase.Loaded>()
    private var onCloseListener: (() -> Unit)? = null

    @Volatile
    private var showing = false

    fun start(context: Context): Result<Unit> = Purchasely.start(context)

    fun isShowing(): Boolean = showing

    /** While a paywall is on screen the splash's resume recovery stays away. */
    fun allowsResumeNavigation(reason: String): Boolean {
        AppLogger.d("[PurchaselyManager] Resume navigation held back while the paywall shows ($reason)")
        return false
    }

    fun prefetch(placement: String, onDone: () -> Unit) {
        Purchasely.fetchPresentation(placement) { presentation ->
            if (presentation is PLYPresentationBase.Loaded) presentations[placement] = presentation
            onDone()
        }
    }

    fun loadedPresentation(placement: String): PLYPresentationBase.Loaded? = presentations[placement]

    fun setOnCloseListener(listener: () -> Unit) {
        onCloseListener = listener
    }

    fun show(activity: Activity, placement: String) {
        showing = true
        Purchasely.show(activity, placement) {
            showing = false
            presentations.remove(placement)
            onCloseListener?.invoke()
        }
    }
}
