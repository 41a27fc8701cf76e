/*
 * Keeps scripts for each WebView so they can be run again after each page load, and adds two small
 * WebView setup helpers. inject stores a script and runs it at once; runAll replays every stored
 * script of that WebView in first-insertion order. attachModule builds its script on inject, under
 * a name derived from the module.
 */
package unnamed

import android.os.Build
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.annotation.RequiresApi
import org.json.JSONObject
import java.util.WeakHashMap

/** Scripts a WebView runs on every page it finishes loading, by name (a name set again replaces its script). */
object ScriptInjector {
    /**
     * Weak keys let a discarded WebView be collected together with its scripts. A name set again
     * keeps its original position in the LinkedHashMap.
     */
    private val scripts = WeakHashMap<WebView, LinkedHashMap<String, String>>()

    fun inject(webView: WebView, script: String, name: String) {
        scripts.getOrPut(webView) { LinkedHashMap() }[name] = script
        webView.evaluateJavascript(script, null)
    }

    /** Makes a module visible to the page in BAS.modules. */
    fun attachModule(webView: WebView, module: BasModuleV2) {
        // quote turns the name into an escaped, double-quoted string literal that can be placed in
        // the script.
        val name = JSONObject.quote(module.moduleName())
        inject(
            webView,
            "(function() { if (typeof BAS !== 'undefined') { try { BAS.modules = BAS.modules || []; BAS.modules.push($name); } catch (e) {} } })();",
            "module:${module.moduleName()}"
        )
    }

    fun runAll(webView: WebView) {
        // A WebView that never had a script injected has no entry, so nothing runs.
        scripts[webView]?.values?.forEach { webView.evaluateJavascript(it, null) }
    }
}

object WebSettingsHelper {
    /**
     * Only for API 26 and up, so callers must check the SDK level first.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun applyApi26(settings: WebSettings) {
        settings.safeBrowsingEnabled = true
    }
}

object WebViewConfigurator {
    fun configure(webView: WebView) {
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.overScrollMode = View.OVER_SCROLL_NEVER
    }
}
