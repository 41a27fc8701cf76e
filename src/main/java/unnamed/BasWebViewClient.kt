/*
 * Serves the WebView's requests for two app hosts from local content, runs the injected scripts
 * after each page load, and replaces a failed main page with the bundled error page. Requests to
 * bas.offline go to the offline asset loader, which is created on first use. Requests to bas.local
 * go to the first path handler whose prefix matches, then to the asset loader; other hosts return
 * null and load normally.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Serves https://bas.offline/ (the offline build) and https://bas.local/ (basLocalPathHandlers,
 * then the assets), runs the injected scripts and calls [onLoaded] when a page has finished, and
 * shows the error page when the main page fails.
 */
class BasWebViewClient(private val activity: Activity, context: Context, private val onLoaded: () -> Unit) : WebViewClient() {

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        val uri = request.url
        return when (uri.host) {
            "bas.offline" -> {
                if (WebViewFragment.offlineAssetLoader == null) {
                    WebViewFragment.offlineAssetLoader = WebViewFragment.createOfflineAssetLoader(activity)
                }
                WebViewFragment.offlineAssetLoader?.shouldInterceptRequest(uri)
            }
            "bas.local" -> WebViewFragment.basLocalPathHandlers.entries
                .firstOrNull { uri.path?.startsWith(it.key) == true }?.value?.invoke(uri)
                ?: WebViewFragment.assetLoader?.shouldInterceptRequest(uri)
            else -> null
        }
    }

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        AppLogger.info("[BasWebViewClient] Page finished: $url")
        ScriptInjector.runAll(view)
        onLoaded()
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Failures of images and other subresources are ignored; only the main page is swapped for
        // the error page.
        if (!request.isForMainFrame) return
        AppLogger.info("[BasWebViewClient] ${request.url} failed (${error.description}), showing the error page")
        view.loadUrl(ERROR_PAGE_URL)
    }

    private companion object {
        const val ERROR_PAGE_URL = "file:///android_asset/error.html"
    }
}
