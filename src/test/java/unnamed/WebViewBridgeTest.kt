/*
 * Robolectric tests that start MainActivity against a fresh local BackendServer, drive the app
 * until its web view is up, and then check the hand-off of the preloaded WebView, the pages served
 * on local hosts, the events native code sends to the page, the page's calls into native code,
 * fullscreen video, permissions and custom modules. The WebViewFragment companion keeps static
 * state that outlives each test, so setUp clears it before every run. Results are read from the
 * AppHost engine: the page it last rendered and the scripts it evaluated, which events() parses.
 */
package unnamed

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceResponse
import android.webkit.WebView
import backend.BackendServer
import com.zaldeno.core.R
import com.zaldeno.core.activity.MainActivity
import host.AppHost
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/** WebViewFragment's companion and the BAS bridge, driven from MainActivity's start. */
@RunWith(RobolectricTestRunner::class)
class WebViewBridgeTest {
    private lateinit var backend: BackendServer
    /**
     * Throws until start() has produced a preloaded WebView, so only use it after start().
     */
    private val web get() = WebViewFragment.preloadedWebView!!
    private fun eng() = AppHost.engine()!!
    /**
     * Loads and posted scripts take effect only once the main looper runs its queued tasks, so
     * most checks call this first.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Idles after loadUrl so the engine's page holds the content of this URL rather than the
     * previous one.
     */
    private fun load(url: String): String? = web.loadUrl(url).let { idle(); eng().page }
    /**
     * Throws when no start_url has been stored, which means the app never reached the web view.
     */
    private fun startUrl() = LocalStorage.getString("start_url", null)!!

    /** The events the page got, as "name data". */
    private fun events() = eng().scripts.mapNotNull { s ->
        Regex("""handleBasResponse\("(\w+)", (.*)\); }$""").find(s)?.destructured?.let { (n, d) -> "$n $d" }
    }

    @Before
    fun setUp() {
        // The field is not accessible, so reflection is used to null it; the companion fields
        // below are reset the same way before every test.
        WebViewFragment::class.java.getDeclaredField("webAppInterface").apply { isAccessible = true }.set(null, null)
        with(WebViewFragment) {
            preloadedWebView = null
            customWebChromeClient = null
            offlineAssetLoader = null
            pendingPaywallPlacement = null
            pendingResumeApp = false
            reloadOnNextPreload = false
            isWebViewAttachedAndVisible = false
            customJsInterfaces.clear()
            basLocalPathHandlers.clear()
        }
        // Each test gets its own server, which tearDown stops.
        backend = AppHost.startBackend()
    }

    @After
    fun tearDown() = backend.stop()

    private fun start(): ActivityController<MainActivity> {
        // setup() runs the activity through create, start and resume; runToWebView must report
        // that the web view was reached.
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(AppHost.runToWebView(c.get()))
        return c
    }

    /**
     * The web view fragment is expected to be the last fragment added.
     */
    private fun fragment(c: ActivityController<MainActivity>) =
        c.get().supportFragmentManager.fragments.last() as WebViewFragment

    @Test
    fun preloadedPageIsHandedOffWithItsFlagOnceAndLocalHostsAreServed() {
        // Set before start so the flag is still pending when the page is handed off.
        WebViewPreloader.setPendingFlag("onboarding", true)
        val c = start()
        // The preloading=1 query shows the page came from the preloader rather than a fresh load.
        assertEquals(startUrl() + "?preloading=1", web.url)
        // The very same WebView instance, not a new one, must sit as the first child of the
        // fragment's container.
        assertSame(web, fragment(c).requireView().findViewById<ViewGroup>(R.id.webview_container).getChildAt(0))
        assertTrue(eng().scripts.contains("(typeof handleBasResponse === 'function')"))
        var ready = false
        // isJavaScriptReady is a suspend call, so it runs in a coroutine while runUntil polls for
        // up to 5000 ms.
        MainScope().launch { ready = WebViewPreloader.isJavaScriptReady() }
        assertTrue(AppHost.runUntil(5000) { ready })
        // The pending flag must reach the page exactly once.
        assertEquals(listOf("flags {\"onboarding\":true}"), events().filter { it.startsWith("flags") })

        // Requests to bas.local whose path starts with /api/ are answered by this handler.
        WebViewFragment.basLocalPathHandlers["/api/"] = { WebResourceResponse("text/html", "utf-8", "<p>api</p>".byteInputStream()) }
        assertEquals("<p>api</p>", load("https://bas.local/api/x"))
        assertTrue(load("https://bas.local/error.html")!!.contains("could not be loaded"))
        // A bas.local path with no asset behind it must end on the bundled error page.
        load("https://bas.local/missing.html")
        assertEquals("file:///android_asset/error.html", web.url)
        // Files written under filesDir/offline_build are expected to be served from the
        // bas.offline host.
        File(c.get().filesDir, "offline_build").apply { mkdirs() }.resolve("index.html").writeText("<p>offline</p>")
        assertEquals("<p>offline</p>", load("https://bas.offline/index.html"))
    }

    @Test
    fun nativeEventsReachThePageAndTheDeepLinkIsCleared() {
        val c = start()
        // Cleared so only events triggered below are counted.
        eng().scripts.clear()
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("security:promo")))
        WebViewFragment.sendEventToWebView("ev", "{\"a\":1}")
        WebViewFragment.sendPageEvent("shown")
        WebViewFragment.sendRefreshSignal()
        WebViewFragment.requestNativePaywall("p1", false)
        // A full pause-to-resume cycle is what should produce the resume event.
        c.pause().stop().restart().start().resume()
        idle()
        // The shown event carries a JSON object holding the current URL.
        val page = JSONObject().put("url", web.url).toString()
        assertEquals(
            setOf("deeplink \"security:promo\"", "ev {\"a\":1}", "shown $page", "refresh {}", "paywall {\"placement\":\"p1\"}", "resume {}"),
            events().toSet()
        )
        // The set check would hide duplicates; the count of six rules them out.
        assertEquals(6, events().size)
        // The deep link must be removed from its preferences once delivered.
        assertTrue(!c.get().getSharedPreferences("deeplink_prefs", 0).contains("pending_deeplink"))
    }

    @Test
    fun pageCallsAreServedAndUnknownOnesAnswerAnError() {
        val c = start()
        val bas = WebViewFragment.webAppInterface
        assertSame(bas, eng().getJavascriptInterface("BAS"))
        val answers = mutableListOf<String>()
        // Each call records the answer given to its callback, in order.
        fun call(method: String, args: String) = bas.handle(method, JSONObject(args)) { answers += it.toString() }
        call("setBackgroundColor", """{"color":"#123456"}""")
        call("flushCookies", "{}")
        call("requestPaywall", """{"placement":"p2"}""")
        // The start URL plus a query, so a finished navigation shows in web.url.
        val other = startUrl() + "?n=1"
        call("navigate", """{"url":"$other"}""")
        idle()
        assertEquals(Color.parseColor("#123456"), eng().backgroundColor)
        assertEquals(other, web.url)
        assertTrue(events().contains("paywall {\"placement\":\"p2\"}"))
        // Leaving the start page first lets reload prove it returns to the start URL.
        load("https://bas.local/missing.html")
        call("reload", "{}")
        idle()
        assertEquals(startUrl(), web.url)
        // All five calls, requestPaywall and navigate included, must answer ok:true.
        assertEquals(List(5) { "{\"ok\":true}" }, answers)

        val bridge = eng().getJavascriptInterface("BASBridge")
        // The bridge's class is not typed here, so postMessage is found and invoked through
        // reflection.
        bridge.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }
            .invoke(bridge, """{"id":"7","method":"nope"}""")
        idle()
        // An unknown method still answers through a callback event carrying the same id.
        assertEquals("callback {\"id\":\"7\",\"result\":{\"error\":\"Unknown method: nope\"}}", events().last())
    }

    @Test
    fun chromeClientGoesFullscreenOnTheAttachedActivityAndAsksForPermissions() {
        val c = start()
        val chrome = WebViewFragment.customWebChromeClient!!
        // Only created, never resumed, to show fullscreen follows the attached activity and not
        // the resumed one.
        val other = Robolectric.buildActivity(MainActivity::class.java).create().get()
        WebViewFragment.attachActivityToWebView(other)
        var exits = 0
        var hidden = 0
        WebViewFragment.onExitFullscreenListeners += { exits++; true }
        val video = View(other)
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden++ })
        // The video view is added to the attached activity's decor view while the WebView is
        // hidden.
        assertSame(other.window.decorView, video.parent)
        assertEquals(View.INVISIBLE, web.visibility)
        chrome.onHideCustomView()
        assertNull(video.parent)
        assertEquals(View.VISIBLE, web.visibility)
        // Hiding must notify the exit listener and the custom view callback once each.
        assertEquals(1 to 1, exits to hidden)

        // Reattached so the permission request goes through the resumed activity.
        WebViewFragment.attachActivityToWebView(c.get())
        var granted: List<String>? = null
        chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin(): Uri = Uri.parse("https://bas.local/")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources.toList() }
            override fun deny() { granted = emptyList() }
        })
        // A video capture request must turn into a runtime CAMERA permission request.
        val asked = shadowOf(c.get()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        // Simulates the user granting CAMERA; the page's request is then granted with its video
        // resource.
        c.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted)
    }

    /**
     * Records the WebView and activities it is given, so the test can check both registration
     * paths.
     */
    private class Module(private val name: String) : BasModuleV2 {
        var view: WebView? = null
        val activities = mutableListOf<BasActivity>()
        override fun moduleName() = name
        override fun attachTo(webView: WebView) { view = webView }
        override fun onActivityAttached(activity: BasActivity) { activities += activity }
    }

    @Test
    fun modulesRegisteredBeforeAndAfterCreationReachThePage() {
        // Registered before the fragment exists; late is registered after.
        val early = Module("early").also(WebViewFragment::registerCustomJsInterface)
        val c = start()
        val late = Module("late").also(WebViewFragment::registerCustomJsInterface)
        for (m in listOf(early, late)) {
            assertSame(web, m.view)
            assertSame(m, eng().getJavascriptInterface(m.moduleName()))
            assertTrue(m.activities.contains(c.get()))
            assertTrue(eng().scripts.any { it.contains("BAS.modules.push(\"${m.moduleName()}\")") })
        }
    }

    @Test
    fun sameUrlRefreshesWithoutLoading() {
        val c = start()
        val url = web.url!!
        eng().scripts.clear()
        var loaded = false
        // The callback must have run by the time preloadWebView returns, with no idle in between.
        WebViewFragment.preloadWebView(c.get(), url) { loaded = true }
        assertTrue(loaded)
        fragment(c).navigateTo(url)
        idle()
        assertEquals(listOf("refresh {}"), events())
        // Only one script was evaluated, so navigating to the current URL sent a refresh and
        // loaded nothing.
        assertEquals(1, eng().scripts.size)
    }

    @Test
    fun eventsBeforeTheInterfaceAreDroppedWhileThePlacementIsDeliveredOnce() {
        // Sent before start, while no page and no interface exist.
        WebViewFragment.sendEventToWebView("early", "{}")
        WebViewFragment.sendPageEvent("earlyPage")
        WebViewFragment.sendRefreshSignal()
        WebViewFragment.requestNativePaywall("p0", false)
        idle()
        val c = start()
        WebViewFragment.processPendingDeepLinks(c.get())
        idle()
        // Only the paywall placement survives until the page is up; the other early events are
        // dropped.
        assertEquals(listOf("paywall {\"placement\":\"p0\"}"), events())
    }
}
