package unnamed

import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import kotlin.coroutines.resume

/**
 * The splash's side of the preloaded WebView (WebViewFragment's companion holds the WebView):
 * whether the page's JavaScript is ready, and flags that reach the page once it is.
 */
object WebViewPreloader {
    private val pendingFlags = LinkedHashMap<String, Boolean>()

    fun setPendingFlag(name: String, value: Boolean) {
        synchronized(pendingFlags) { pendingFlags[name] = value }
    }

    /** Asks the page (WebViewFragment.checkJsReady); a ready page gets the pending flags as a "flags" event. */
    suspend fun isJavaScriptReady(): Boolean {
        val ready = suspendCancellableCoroutine<Boolean> { continuation ->
            WebViewFragment.checkJsReady { if (continuation.isActive) continuation.resume(it) }
        }
        if (ready) deliverPendingFlags()
        return ready
    }

    private fun deliverPendingFlags() {
        val flags = synchronized(pendingFlags) {
            if (pendingFlags.isEmpty()) return
            JSONObject(pendingFlags as Map<*, *>).also { pendingFlags.clear() }
        }
        WebViewFragment.sendEventToWebView("flags", flags.toString())
    }
}
