package unnamed

import android.content.Context
import android.webkit.WebSettings

/**
 * The user agent of the WebView and of the app's own requests: the system's WebView agent with
 * the app's name and version added.
 */
object UserAgentProvider {
    fun userAgent(context: Context): String {
        @Suppress("DEPRECATION")
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        return "${WebSettings.getDefaultUserAgent(context)} BAS/$version (${context.packageName})"
    }
}
