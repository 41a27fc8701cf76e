/*
 * Stand-in for the WebView engine (Chromium) under Robolectric, registered in robolectric.properties.
 * It plays only the engine's part: a page that the app loads is asked for through the WebViewClient
 * (shouldInterceptRequest, so the app's own asset loaders serve bas.local and bas.offline), else read
 * from the APK's assets (file:///android_asset/) or fetched over HTTP, with the scripts the page
 * names; the client hears onPageStarted/onPageFinished or onReceivedError, the chrome client the
 * progress. evaluateJavascript records each script and answers the `typeof handleBasResponse`
 * check from whether the loaded page defines that function. The page's text is drawn plainly.
 */
package host

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Each load runs later as a main-looper task, and only the latest pending load opens; the fetched
 * page and its scripts feed text(), onDraw and definesHandler.
 */
@Implements(WebView::class)
class WebViewEngine : ShadowWebView() {
    @RealObject
    private lateinit var view: WebView

    private val handler = Handler(Looper.getMainLooper())
    private var currentUrl: String? = null
    private var loads = 0
    private var progress = 0

    /** The loaded page's HTML, and that HTML with the scripts it names. */
    var page: String? = null
        private set
    private var code = ""

    /** Every script evaluated in the page, in order. */
    val scripts = mutableListOf<String>()

    @Implementation
    override fun loadUrl(url: String) {
        currentUrl = url
        val load = ++loads
        handler.post { if (load == loads) open(url) }
    }

    /**
     * The extra headers are dropped here, unlike Android's WebView, which sends them with the
     * request.
     */
    @Implementation
    override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>) = loadUrl(url)

    @Implementation
    override fun reload() {
        currentUrl?.let { loadUrl(it) }
    }

    @Implementation
    override fun getUrl(): String? = currentUrl

    @Implementation
    protected fun getProgress(): Int = progress

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        val answer = if (script.contains("typeof handleBasResponse")) definesHandler().toString() else "null"
        if (callback != null) handler.post { callback.onReceiveValue(answer) }
    }

    fun definesHandler(): Boolean = Regex("function\\s+handleBasResponse\\b|handleBasResponse\\s*=\\s*function").containsMatchIn(code)

    /** The page's visible text. */
    fun text(): String = (page ?: "")
        .replace(Regex("(?s)<(script|style|head)\\b.*?</\\1>"), " ")
        .replace(Regex("<[^>]*>"), " ")
        .replace(Regex("\\s+"), " ").trim()

    private fun open(url: String) {
        val client = webViewClient ?: WebViewClient()
        client.onPageStarted(view, url, null)
        setProgress(10)
        val html = fetch(url, mainFrame = true)
        if (html == null) {
            page = null
            code = ""
            setProgress(100)
            // Any failure is reported as ERROR_HOST_LOOKUP and onPageFinished is not called, while
            // Android's WebView gives a code that fits the failure and still calls onPageFinished.
            client.onReceivedError(view, request(url, true), object : WebResourceError() {
                override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
                override fun getDescription(): CharSequence = "net::ERR_FAILED"
            })
            return
        }
        page = html
        code = html + Regex("<script[^>]*\\bsrc=\"([^\"]+)\"").findAll(html)
            .joinToString("\n") { fetch(URL(URL(url.replace("file:///", "file:/")), it.groupValues[1]).toString(), false) ?: "" }
        setProgress(100)
        view.setWillNotDraw(false)
        view.invalidate()
        client.onPageFinished(view, url)
    }

    private fun setProgress(value: Int) {
        progress = value
        webChromeClient?.onProgressChanged(view, value)
    }

    private fun fetch(url: String, mainFrame: Boolean): String? {
        val assetPath = url.replace(Regex("^file:/+"), "file:///")
        // Asset pages skip shouldInterceptRequest here, whereas Android's WebView offers every
        // request, file URLs included, to it first.
        if (assetPath.startsWith(ASSETS)) {
            return try {
                view.context.assets.open(assetPath.removePrefix(ASSETS).substringBefore('?')).bufferedReader().readText()
            } catch (e: IOException) {
                null
            }
        }
        val intercepted = webViewClient?.shouldInterceptRequest(view, request(url, mainFrame))
        if (intercepted != null) return intercepted.data?.bufferedReader()?.readText()
        if (!url.startsWith("http")) return null
        // A status of 400 or above still yields the body as the page, without the
        // onReceivedHttpError call that Android's WebView makes.
        return try {
            (URL(url).openConnection() as HttpURLConnection).run {
                connectTimeout = 5000
                readTimeout = 10000
                (if (responseCode < 400) inputStream else errorStream)?.bufferedReader()?.readText() ?: ""
            }
        } catch (e: IOException) {
            null
        }
    }

    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    @Implementation
    protected fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val size = { spec: Int -> ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, View.MeasureSpec.getSize(spec)) }
        ReflectionHelpers.callInstanceMethod<Any>(view, "setMeasuredDimension", size(widthSpec), size(heightSpec))
    }

    /** Takes the frame a View would (WebView hands it to the engine). */
    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean =
        reflector(ViewFrame::class.java, view).setFrame(left, top, right, bottom)

    @ForType(View::class)
    private interface ViewFrame {
        @Direct
        fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean
    }

    @Implementation
    protected fun onDraw(canvas: Canvas) {
        canvas.drawColor(if (backgroundColor != 0) backgroundColor else Color.WHITE)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 28f }
        var y = 48f
        val line = StringBuilder()
        for (word in text().split(' ') + "") {
            if (word.isEmpty() || paint.measureText("$line $word") > view.width - 32) {
                canvas.drawText(line.toString(), 16f, y, paint)
                y += 36f
                line.setLength(0)
            }
            if (line.isNotEmpty()) line.append(' ')
            line.append(word)
        }
    }

    private companion object {
        const val ASSETS = "file:///android_asset/"
    }
}
