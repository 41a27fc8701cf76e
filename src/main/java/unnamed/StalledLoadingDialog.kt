package unnamed

import android.app.Activity
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.zaldeno.core.R
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import kotlin.coroutines.resume

/** Asks the user what to do when loading stalls; answers LOADED by itself once the page's JavaScript is ready. */
object StalledLoadingDialog {
    private const val POLL_MS = 500L

    suspend fun show(activity: Activity): LoadingFragment.LoadingChoice = suspendCancellableCoroutine { continuation ->
        val handler = Handler(Looper.getMainLooper())
        lateinit var dialog: AlertDialog
        lateinit var poll: Runnable
        val answer = { choice: LoadingFragment.LoadingChoice ->
            if (continuation.isActive) {
                handler.removeCallbacks(poll)
                dialog.dismiss()
                continuation.resume(choice)
            }
        }
        poll = Runnable {
            WebViewFragment.checkJsReady { ready ->
                if (ready) answer(LoadingFragment.LoadingChoice.LOADED) else if (continuation.isActive) handler.postDelayed(poll, POLL_MS)
            }
        }
        dialog = AlertDialog.Builder(activity)
            .setMessage(R.string.loading_stalled)
            .setPositiveButton(R.string.loading_wait) { _, _ -> answer(LoadingFragment.LoadingChoice.WAIT) }
            .setNegativeButton(R.string.loading_retry) { _, _ -> answer(LoadingFragment.LoadingChoice.RETRY) }
            .setCancelable(false)
            .show()
        handler.postDelayed(poll, POLL_MS)
        continuation.invokeOnCancellation {
            handler.removeCallbacks(poll)
            dialog.dismiss()
        }
    }
}

/** Live properties sent to the app in batches; nothing in this app delivers one, so there is none. */
object LivePropertyCache {
    fun latestBatch(): JSONObject? = null
}
