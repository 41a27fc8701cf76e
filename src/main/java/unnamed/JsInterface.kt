package unnamed

import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

/** A JavaScript interface that WebViewFragment adds to its WebView. */
interface JsInterface {
    fun attachTo(webView: WebView)
}

/** A module handed to WebViewFragment.registerCustomJsInterface: the extension point of the web host. */
interface BasModuleV2 : JsInterface {
    fun moduleName(): String

    fun onActivityAttached(activity: BasActivity)
}

/** The activity that hosts the WebView. */
abstract class BasActivity : AppCompatActivity()
