/*
 * The host's part of a run under Robolectric (no app logic): starts the backend replacement on a
 * copy of stubs/host (so a run may add build versions), points ServerConfig's setting at it, lets
 * the main looper and the app's background threads run, and tells what the screen shows.
 */
package host

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import backend.BackendServer
import com.zaldeno.core.R
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import unnamed.LoadingFragment
import unnamed.LocalStorage
import unnamed.WebViewFragment
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit

object AppHost {
    /** The copy of the backend's folder: builds/<version>/ and backend/config.properties. */
    lateinit var backendDir: File
        private set

    fun startBackend(): BackendServer {
        backendDir = Files.createTempDirectory("backend").toFile()
        File(System.getProperty("backend.dir") ?: "stubs/host").copyRecursively(backendDir)
        val server = BackendServer(File(backendDir, "builds"), File(backendDir, "backend/config.properties"))
        LocalStorage.putString("server_base_url", server.start())
        return server
    }

    /** Runs the main looper (50 ms of app time per step) until [done] or [timeoutMs] of real time. */
    fun runUntil(timeoutMs: Long = 30_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            if (done()) return true
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
        return done()
    }

    /** The WebView screen is shown with a loaded page. */
    fun onWebView(activity: FragmentActivity): Boolean =
        activity.supportFragmentManager.fragments.lastOrNull() is WebViewFragment && engine()?.page != null

    /** Runs [activity] until [onWebView], accepting each dialog (the consent form) and calling [step] on the way. */
    fun runToWebView(activity: FragmentActivity, step: () -> Unit = {}): Boolean = runUntil(90_000) {
        step()
        (openDialog() as? AlertDialog)?.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
        onWebView(activity)
    }

    fun engine(): WebViewEngine? = WebViewFragment.preloadedWebView?.let { Shadow.extract<WebViewEngine>(it) }

    fun openDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun dialogText(dialog: Dialog): String =
        dialog.findViewById<TextView>(android.R.id.message)?.text?.toString() ?: ""

    /** What the screen shows, in one line. */
    fun describe(activity: FragmentActivity): String {
        val dialog = openDialog()?.let { " | dialog: \"${dialogText(it)}\"" } ?: ""
        val fragment = activity.supportFragmentManager.fragments.lastOrNull()
        val view = fragment?.view ?: return "screen: empty$dialog"
        return when (fragment) {
            is LoadingFragment -> "splash: ${text(view, R.id.appNameTextView)} ${text(view, R.id.appVersionTextView)}" +
                " | status: \"${text(view, R.id.statusTextView).replace('\n', ' ')}\"" +
                " | progress: ${view.findViewById<ProgressBar>(R.id.progressBar2).progress}$dialog"
            is WebViewFragment -> "webview: ${WebViewFragment.preloadedWebView?.url} | page: \"${engine()?.text()}\"$dialog"
            else -> "screen: ${fragment.javaClass.simpleName}$dialog"
        }
    }

    private fun text(view: android.view.View, id: Int) = view.findViewById<TextView>(id).text.toString()

    fun savePng(activity: Activity, file: File) {
        val view = activity.window.decorView
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
