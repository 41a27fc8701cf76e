package unnamed

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONException
import org.json.JSONObject

/**
 * The "BAS" object of the page: calls from the page come in through call() (or NativeBridge) and
 * are served by handle(); events go to the page's handleBasResponse(name, data).
 */
class WebAppInterface(
    private var activity: BasActivity,
    private val webView: WebView,
    private val callbacks: WebAppInterfaceCallbacks
) {
    private val mainHandler = Handler(Looper.getMainLooper())

    /** BAS.call(method, argsJson, callbackId) from the page; the answer comes back as a "callback" event. */
    @JavascriptInterface
    fun call(method: String, argsJson: String?, callbackId: String?) {
        val args = try {
            JSONObject(if (argsJson.isNullOrEmpty()) "{}" else argsJson)
        } catch (e: JSONException) {
            JSONObject()
        }
        mainHandler.post {
            handle(method, args) { result ->
                if (!callbackId.isNullOrEmpty()) {
                    sendEvent("callback", JSONObject().put("id", callbackId).put("result", result).toString())
                }
            }
        }
    }

    /** Serves one call of the page; unknown methods and bad arguments answer {"error": …}. */
    fun handle(method: String, args: JSONObject, callback: (JSONObject) -> Unit) {
        val result = try {
            when (method) {
                "requestPaywall" -> callbacks.requestPaywall(args.getString("placement"), args.optBoolean("closeAfterPurchase", false))
                "reload" -> callbacks.reload()
                "flushCookies" -> callbacks.flushCookies()
                "setBackgroundColor" -> callbacks.setBackgroundColor(args.getString("color"))
                "navigate" -> callbacks.navigate(activity, args.getString("url"))
                else -> throw IllegalArgumentException("Unknown method: $method")
            }
            JSONObject().put("ok", true)
        } catch (e: Exception) {
            AppLogger.d("[WebAppInterface] $method failed: ${e.message}")
            JSONObject().put("error", e.message ?: e.javaClass.simpleName)
        }
        callback(result)
    }

    /** Calls handleBasResponse(name, data) in the page; [dataJson] is a JSON value. */
    fun sendEvent(name: String, dataJson: String) {
        val script = "if (typeof handleBasResponse === 'function') { handleBasResponse(${JSONObject.quote(name)}, $dataJson); }"
        mainHandler.post { webView.evaluateJavascript(script, null) }
    }

    /** An event for the page that is shown, carrying its URL. */
    fun sendPageEvent(name: String) {
        mainHandler.post { sendEvent(name, JSONObject().put("url", webView.url ?: "").toString()) }
    }

    fun refresh() = sendEvent("refresh", "{}")

    fun notifyResume() = sendEvent("resume", "{}")

    fun sendPaywallPlacement(placement: String) = sendEvent("paywall", JSONObject().put("placement", placement).toString())

    fun attachActivity(activity: BasActivity) {
        this.activity = activity
    }

    /** Drops what was posted but not yet sent; the WebView itself stays for the next fragment. */
    fun release() {
        mainHandler.removeCallbacksAndMessages(null)
    }
}

/** The native side of the page's calls, as WebViewFragment's companion already has it. */
class WebAppInterfaceCallbacks {
    fun requestPaywall(placement: String, closeAfterPurchase: Boolean) =
        WebViewFragment.requestNativePaywall(placement, closeAfterPurchase)

    fun reload() = WebViewFragment.reloadCurrentPage()

    fun flushCookies() = WebViewFragment.flushCookies()

    fun setBackgroundColor(color: String) {
        Color.parseColor(color)
        for (listener in WebViewFragment.onSetBackgroundColorListeners) listener(color)
    }

    fun navigate(activity: BasActivity, url: String) {
        val fragment = activity.supportFragmentManager.fragments.filterIsInstance<WebViewFragment>().firstOrNull()
        if (fragment != null) fragment.navigateTo(url) else WebViewFragment.preloadedWebView?.loadUrl(url)
    }
}
