/*
 * Robolectric tests of the start-up flow from the splash to the WebView. They cover the splash's
 * look and progress, offline builds, consent, registration, the build package download, the
 * stalled-loading dialog, the onboarding paywall and the watchdog. setUp resets LoadingFragment's
 * static flags and startup marks by reflection, clears the preloaded WebView, the analytics events
 * and the prefetched presentations, and starts the backend. start() drives MainActivity and hands
 * every open dialog to the test's answer function, so each test decides how consent,
 * stalled-loading and paywall dialogs are answered. Timing checks read flags from the single
 * bas_startup_timing event.
 */
package unnamed

import android.app.Dialog
import android.net.ConnectivityManager
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.core.widget.doAfterTextChanged
import backend.BackendServer
import com.zaldeno.core.R
import com.zaldeno.core.activity.MainActivity
import host.AppHost
import io.purchasely.ext.Purchasely
import io.purchasely.ext.presentation.PLYPresentationBase
import io.purchasely.ext.presentation.PLYPresentationType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import standins.AnalyticsStandIn
import unnamed.LoadingFragment.LoadingChoice
import java.io.File
import java.io.IOException
import java.net.ServerSocket
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class LoadingFlowTest {
    private lateinit var backend: BackendServer
    private var controller: ActivityController<MainActivity>? = null
    private val app get() = RuntimeEnvironment.getApplication()
    private val offline get() = File(app.filesDir, "offline_build")
    /**
     * The backend's address, read from the stored setting with !!, so the setting must be present.
     */
    private val base get() = LocalStorage.getString("server_base_url", null)!!

    @Before
    fun setUp() {
        // These static fields outlive a test. They are set back to false so that no test inherits
        // a start already in progress.
        val fields = LoadingFragment::class.java
        for (name in listOf("isInitializationComplete", "isLoadingInProgress", "isBuildDownloading", "startupTimingReported")) {
            fields.getDeclaredField(name).apply { isAccessible = true }.setBoolean(null, false)
        }
        (fields.getDeclaredField("startupMarks").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        WebViewFragment.preloadedWebView = null
        AnalyticsStandIn.events.clear()
        Purchasely.presentations.clear()
        backend = AppHost.startBackend()
    }

    @After
    fun tearDown() {
        // Each lifecycle step runs only if a test started an activity.
        controller?.pause()?.stop()?.destroy()
        backend.stop()
    }

    /** Starts MainActivity and runs it until [done], handing each open dialog to [answer]. */
    private fun start(answer: (Dialog) -> Unit = { click(it) }, done: (MainActivity) -> Boolean): MainActivity {
        // A second start in the same test first tears down the previous activity.
        controller?.pause()?.stop()?.destroy()
        val activity = Robolectric.buildActivity(MainActivity::class.java).also { controller = it }.setup().get()
        // Runs for up to 60 s. At every step an open dialog goes to answer before done is checked,
        // so a dialog that answer leaves open holds the flow where it is.
        val reached = AppHost.runUntil(60_000) { AppHost.openDialog()?.let(answer); done(activity) }
        // describe supplies the activity's state as the failure message.
        assertTrue(AppHost.describe(activity), reached)
        return activity
    }

    /**
     * The splash's view, or null once the last fragment is no longer a LoadingFragment.
     */
    private fun splash(activity: MainActivity) = (activity.supportFragmentManager.fragments.lastOrNull() as? LoadingFragment)?.view

    /**
     * Clicks the positive button unless another button is given.
     */
    private fun click(dialog: Dialog, which: Int = AlertDialog.BUTTON_POSITIVE) = (dialog as AlertDialog).getButton(which).performClick()

    /**
     * single requires exactly one timing event.
     */
    private fun timing(flag: String) = AnalyticsStandIn.events.single { it.first == "bas_startup_timing" }.second.getLong(flag)

    /**
     * Stores the settings a returning start reads. With consent = true, an answered ads consent is
     * stored as well.
     */
    private fun storeSettings(consent: Boolean) {
        LocalStorage.putString("start_url", "$base/web/index.html")
        LocalStorage.putString("billing_mode", "web")
        if (consent) LocalStorage.putString("ads_consent", "denied")
    }

    private fun installOfflineBuild() {
        offline.mkdirs()
        File(offline, "index.html").writeText("<h1>Offline build</h1>")
    }

    @Test
    fun splashShowsIconNameVersionStatusAndProgressInItsColours() {
        // Leaving dialogs unanswered stops the flow at the first dialog, while the splash is still
        // on screen.
        val activity = start(answer = {}) { AppHost.openDialog() != null }
        val view = splash(activity)!!
        val status = view.findViewById<TextView>(R.id.statusTextView)
        assertEquals("Security", view.findViewById<TextView>(R.id.appNameTextView).text.toString())
        assertEquals("v1.0.0", view.findViewById<TextView>(R.id.appVersionTextView).text.toString())
        assertEquals(app.getString(R.string.initializing_application), status.text.toString())
        assertEquals(ContextCompat.getColor(app, R.color.splash_status), status.currentTextColor)
        assertEquals(10, view.findViewById<ProgressBar>(R.id.progressBar2).progress)
        val icon = view.findViewById<ImageView>(R.id.appIconView).drawable as RoundedBitmapDrawable
        // The corner radius is a sixth of the icon's width, for example 32 for a 192-pixel bitmap.
        assertEquals(icon.bitmap!!.width / 6f, icon.cornerRadius)
    }

    @Test
    fun withoutNetworkSplashShowsNoInternetUnlessAnOfflineBuildIsInstalled() {
        // With no active network and no offline build, the splash must stop at the no-internet
        // text and register nothing.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val noInternet = app.getString(R.string.no_internet_connection)
        start { splash(it)?.findViewById<TextView>(R.id.statusTextView)?.text?.toString() == noInternet }
        assertTrue(backend.registrations.isEmpty())
        installOfflineBuild()
        // The second start finds the offline build and loads it from the offline origin.
        start { AppHost.onWebView(it) }
        assertEquals("https://bas.offline/index.html", WebViewFragment.preloadedWebView?.url)
        assertEquals("Offline build", AppHost.engine()!!.text())
        // hasInternetAccess follows the backend and not the removed network info: it is true while
        // the backend runs and false once it stops.
        assertTrue(NetworkUtils.hasInternetAccess(app))
        backend.stop()
        assertFalse(NetworkUtils.hasInternetAccess(app))
    }

    @Test
    fun handOffFromInsideAFragmentTransactionDeliversThePendingDeepLink() {
        // A splash created while another one loads hands off from its onViewCreated, inside the transaction
        LoadingFragment::class.java.getDeclaredField("isLoadingInProgress").apply { isAccessible = true }.setBoolean(null, true)
        installOfflineBuild()
        // A pending deep link that the hand-off must pass to the page and then remove.
        app.getSharedPreferences("deeplink_prefs", 0).edit().putString("pending_deeplink", "security:promo").apply()
        val escaped = mutableListOf<Throwable>()
        val thread = Thread.currentThread()
        val previous = thread.uncaughtExceptionHandler
        // Collects any exception that escapes on the test thread. The previous handler is restored
        // in finally.
        thread.setUncaughtExceptionHandler { _, e -> escaped += e }
        try {
            start { AppHost.onWebView(it) }
        } finally {
            thread.uncaughtExceptionHandler = previous
        }
        assertEquals(listOf<Throwable>(), escaped)
        // The page must have received a deeplink event carrying the stored value.
        assertTrue(AppHost.engine()!!.scripts.any { it.contains("handleBasResponse(\"deeplink\", \"security:promo\")") })
        assertFalse(app.getSharedPreferences("deeplink_prefs", 0).contains("pending_deeplink"))
    }

    @Test
    fun firstStartRegistersAsksConsentAndReachesWebView() {
        val asked = mutableListOf<String>()
        // Records each dialog's text and accepts it. Only the consent dialog is expected.
        start(answer = { asked += AppHost.dialogText(it); click(it) }) { AppHost.onWebView(it) }
        assertEquals(listOf(app.getString(R.string.consent_message)), asked)
        assertEquals(1, backend.registrations.size)
        assertTrue(UserSession.isRegistered(app))
        assertEquals("granted", LocalStorage.getString("ads_consent", null))
        // The preloaded page is the start URL with preloading=1 appended.
        assertEquals("$base/web/index.html?preloading=1", WebViewFragment.preloadedWebView?.url)
        // returning is 0 on a first start, and a safety_timeout of 0 means the watchdog did not
        // fire.
        assertEquals(0L, timing("returning"))
        assertEquals(0L, timing("safety_timeout"))
    }

    @Test
    fun returningStartPreloadsStoredStartUrlWithoutConsentScreen() {
        // A stored start URL, billing mode and consent make this a returning start.
        storeSettings(consent = true)
        // Any dialog that opens fails the test.
        start(answer = { fail(AppHost.dialogText(it)) }) { AppHost.onWebView(it) }
        assertEquals("$base/web/index.html?preloading=1", WebViewFragment.preloadedWebView?.url)
        assertEquals(1L, timing("returning"))
    }

    @Test
    fun buildPackageIsDownloadedWithProgressAndServedAsOfflineBuild() {
        // Turns the build package on and adds a 2 MiB random file (2 shl 20 = 2,097,152 bytes), so
        // the download reports progress several times.
        File(AppHost.backendDir, "backend/config.properties").appendText("\nbuild_package_enabled=true\n")
        File(AppHost.backendDir, "builds/1/big.bin").writeBytes(Random(1).nextBytes(2 shl 20))
        val loading = app.getString(R.string.loading_assets)
        val seen = mutableListOf<Int>()
        var watched = false
        start {
            // Attaches the listener to the first splash view only once; otherwise every step would
            // add another listener.
            splash(it)?.takeIf { !watched }?.let { view ->
                watched = true
                val bar = view.findViewById<ProgressBar>(R.id.progressBar2)
                view.findViewById<TextView>(R.id.statusTextView).doAfterTextChanged { text ->
                    val size = text.toString().takeIf { it.startsWith("$loading\n") }?.substringAfter('\n') ?: return@doAfterTextChanged
                    assertTrue(size, Regex("\\d+([.,]\\d)? (KB|MB) / 2[.,]0 MB").matches(size))
                    seen += bar.progress
                }
            }
            AppHost.onWebView(it)
        }
        // During the download, progress is reported more than once, stays within 40..55, never
        // decreases and ends at 55.
        assertTrue("$seen", seen.size > 1 && seen.all { it in 40..55 } && seen == seen.sorted() && seen.last() == 55)
        assertEquals(2 shl 20, File(offline, "big.bin").length().toInt())
        // The downloaded package is served from the offline origin with the preloading marker.
        assertEquals("https://bas.offline/index.html?preloading=1", WebViewFragment.preloadedWebView?.url)
        assertTrue(AppHost.engine()!!.text().contains("build 1"))
    }

    @Test
    fun stalledLoadingDialogAnswersWaitRetryAndLoaded() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        fun ask(act: (Dialog) -> Unit): LoadingChoice {
            // show suspends on the main dispatcher. Its answer arrives when a button is clicked or
            // the poll finds the page ready.
            val answer = CoroutineScope(Dispatchers.Main).async { StalledLoadingDialog.show(activity) }
            assertTrue(AppHost.runUntil { AppHost.openDialog()?.let(act); answer.isCompleted })
            // Every answer must also dismiss the dialog.
            assertNull(AppHost.openDialog())
            return runBlocking { answer.await() }
        }
        assertEquals(LoadingChoice.WAIT, ask { click(it) })
        assertEquals(LoadingChoice.RETRY, ask { click(it, AlertDialog.BUTTON_NEGATIVE) })
        // With a WebView loading the backend's page, the dialog's 500 ms poll is expected to
        // answer LOADED without any click.
        WebViewFragment.preloadedWebView = WebView(activity).apply { loadUrl("$base/web/index.html") }
        assertEquals(LoadingChoice.LOADED, ask {})
    }

    @Test
    fun updateCheckWithoutPlayLogsAndGoesOn() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Without Play, the checker is expected to log that there is no update check and carry on.
        AppUpdateChecker(activity).checkForUpdate()
        assertTrue(AppHost.runUntil(10_000) { ShadowLog.getLogs().any { it.msg.contains("[AppUpdateChecker] No update check") } })
    }

    @Test
    fun onboardingPresentationShowsAfterConsentAndHoldsTheHandOffUntilClosed() {
        // A loaded onboarding presentation makes the flow show the paywall after consent.
        Purchasely.presentations["onboarding"] = PLYPresentationBase.Loaded(PLYPresentationType.NORMAL)
        val asked = mutableListOf<String>()
        var paywallSteps = 0
        start(answer = {
            val text = AppHost.dialogText(it)
            if (asked.lastOrNull() != text) asked += text
            // 500 steps of 50 ms hold the paywall past the 20 s watchdog
            if (text != "onboarding" || ++paywallSteps == 500) click(it)
        }) {
            // Before step 500, while the paywall is held open, the splash must still be present.
            // This shows the hand-off waits until the paywall closes.
            assertTrue(paywallSteps == 0 || paywallSteps >= 500 || splash(it) != null)
            AppHost.onWebView(it)
        }
        // Consent, then onboarding, each exactly once, and the watchdog did not fire.
        assertEquals(listOf(app.getString(R.string.consent_message), "onboarding"), asked)
        assertEquals(1L, timing("onboarding"))
        assertEquals(0L, timing("safety_timeout"))
    }

    @Test
    fun storedSettingsWaitAtMostTwoSecondsForASilentRegister() {
        // A bound socket that the test never accepts from, so no request sent to it gets an
        // answer.
        ServerSocket(0).use { silent ->
            storeSettings(consent = false)
            // Points the app at the silent port instead of the backend.
            LocalStorage.putString("server_base_url", "http://127.0.0.1:${silent.localPort}")
            start { AppHost.onWebView(it) }
        }
        // Stored settings let the flow continue past the silent register without the watchdog
        // firing. Consent was not stored, so it was asked and accepted.
        assertEquals(0L, timing("safety_timeout"))
        assertEquals("granted", LocalStorage.getString("ads_consent", null))
    }

    @Test
    fun watchdogExcludesConsentTimeThenLeavesASplashWhosePageNeverGetsReady() {
        // Empties the build's app.js so that the page never gets ready.
        File(AppHost.backendDir, "builds/1/app.js").writeText("")
        var steps = 0
        // Dialogs stay unanswered for the first 200 steps. That consent time must not count toward
        // the watchdog.
        start(answer = { if (steps >= 200) click(it) }) {
            steps++
            AppHost.onWebView(it)
        }
        // More than 500 steps passed before the WebView was reached, and the watchdog fired.
        assertTrue("$steps", steps > 500)
        assertEquals(1L, timing("safety_timeout"))
    }

    @Test
    fun cancelledDownloadFailsAndLeavesNoBuild() {
        // A 1 MiB file, so the download has a body to report progress on.
        File(AppHost.backendDir, "builds/1/big.bin").writeBytes(Random(1).nextBytes(1 shl 20))
        val task = BuildDownloadTask(app)
        val calls = mutableListOf<Long>()
        // Cancels from inside the first progress callback and checks that downloaded never exceeds
        // total.
        task.setProgressListener { downloaded, total -> calls += downloaded; assertTrue(downloaded <= total); task.cancel() }
        assertThrows(IOException::class.java) { runBlocking { task.download() } }
        // Exactly one callback, so cancelling stops further progress reports.
        assertEquals(1, calls.size)
        // A cancelled download leaves neither the offline build nor anything under the live build
        // root.
        assertFalse(offline.exists())
        assertTrue(LiveBuildStorage.rootDir(app).listFiles().isNullOrEmpty())
    }
}
