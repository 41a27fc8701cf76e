/*
 * Gives the page one JavaScript entry point, BASBridge.postMessage, and routes each message to a
 * native handler. postMessage runs on a WebView background thread, so after parsing id, method and
 * args it posts the call to the main thread. The handler gets a reply function that sends its
 * result back as a "callback" event carrying the same id.
 */
package unnamed

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject

/**
 * The message bridge of the page: BASBridge.postMessage('{"id":…,"method":…,"args":{…}}'); each
 * message is served on the main thread and answered through [NativeBridgeHandler].
 */
object NativeBridge {
    fun install(
        activity: Activity,
        webView: WebView,
        handler: (String, JSONObject, (JSONObject) -> Unit) -> Unit,
        bridgeHandler: NativeBridgeHandler
    ) {
        val mainHandler = Handler(Looper.getMainLooper())
        webView.addJavascriptInterface(object {
            @JavascriptInterface
            fun postMessage(message: String) {
                val json = try {
                    JSONObject(message)
                } catch (e: Exception) {
                    AppLogger.d("[NativeBridge] Not a bridge message: $message")
                    // A string that is not a JSON object is logged and dropped, and the page gets
                    // no answer.
                    return
                }
                val id = json.optString("id")
                val method = json.optString("method")
                val args = json.optJSONObject("args") ?: JSONObject()
                mainHandler.post {
                    if (!activity.isDestroyed) handler(method, args) { result -> bridgeHandler.reply(id, result) }
                }
            }
        }, "BASBridge")
    }
}

/** Sends bridge answers back to the page as "callback" events. */
class NativeBridgeHandler(private val webAppInterface: WebAppInterface) {
    fun reply(id: String, result: JSONObject) {
        // A message without an id gets no answer.
        if (id.isEmpty()) return
        webAppInterface.sendEvent("callback", JSONObject().put("id", id).put("result", result).toString())
    }
}
