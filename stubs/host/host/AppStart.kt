/*
 * The app's start on this machine: `mvn -q test -Dtest=AppStart` runs the launcher MainActivity
 * under Robolectric against the backend replacement, accepts the consent form, prints what the
 * screen shows at each step and saves target/splash.png and target/webview.png.
 */
package host

import com.zaldeno.core.activity.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import unnamed.LoadingFragment
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val backend = AppHost.startBackend()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var shown = ""
        var splashSaved = false
        val reached = AppHost.runToWebView(activity) {
            val screen = AppHost.describe(activity)
            if (screen != shown) println(screen.also { shown = it })
            if (!splashSaved && activity.supportFragmentManager.fragments.lastOrNull() is LoadingFragment && shown.contains("progress: 10")) {
                AppHost.savePng(activity, File("target/splash.png"))
                splashSaved = true
            }
        }
        AppHost.savePng(activity, File("target/webview.png"))
        println(if (reached) "start reached the WebView screen (target/splash.png, target/webview.png)" else "start did not reach the WebView screen")
        backend.stop()
        check(reached)
    }
}
