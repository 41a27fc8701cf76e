/*
 * Robolectric tests of live build sync. They cover fetching a newer web build from the backend
 * into a staging directory and installing it on the next application start. They also cover the
 * cases where nothing is staged: no change, an incomplete or missing build, or sync turned off.
 * setUp resets LiveBuildSync's private flags by reflection, clears the WebView fields, starts the
 * backend and registers a device, so every test begins registered. Builds live on the backend as
 * numbered directories under builds, and new ones are derived from build 1.
 */
package unnamed

import backend.BackendServer
import com.google.firebase.FirebaseApp
import com.zaldeno.core.activity.MainActivity
import com.zaldeno.core.application.MyApplication
import com.zaldeno.core.livebuild.LiveBuildSync
import host.AppHost
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Live build sync (issue 9) against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class LiveBuildTest {
    private val app = RuntimeEnvironment.getApplication() as MyApplication
    private lateinit var backend: BackendServer
    /**
     * The backend's build directories, one per version.
     */
    private val builds get() = File(AppHost.backendDir, "builds")
    /**
     * Where a synced build is staged before it is installed.
     */
    private val buildDir get() = LiveBuildStorage.buildDir(app)
    /**
     * The staged version, or null when nothing is staged.
     */
    private val staged get() = LocalStorage.getString("live_build_staged_version", null)

    /** LiveBuildSync's process-wide state, which outlives Robolectric's per-test process. */
    private fun syncField(name: String) =
        LiveBuildSync::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null)

    /**
     * Children of the sync scope's job, which are syncs that were launched and have not finished.
     */
    private fun pendingSyncs() = (syncField("scope") as CoroutineScope).coroutineContext.job.children.toList()

    @Before
    fun setUp() {
        // Cleared so that flags set during an earlier test do not carry over.
        listOf("topicHandled", "scheduled").forEach { (syncField(it) as AtomicBoolean).set(false) }
        WebViewFragment.preloadedWebView = null
        WebViewFragment.offlineAssetLoader = null
        backend = AppHost.startBackend()
        var registered = false
        CoreSdk.registerDevice(Robolectric.buildActivity(MainActivity::class.java).get()) { registered = true }
        // Waits for the register callback, then checks that the session counts as registered.
        assertTrue(AppHost.runUntil { registered } && UserSession.isRegistered(app))
    }

    @After
    fun tearDown() {
        backend.stop()
        WebViewFragment.preloadedWebView = null
        WebViewFragment.offlineAssetLoader = null
        pendingSyncs().forEach { it.cancel() } // the delayed start sync must not run into later tests
    }

    /** Build [version] on the backend: build 1 with its page text changed, a new file and style.css left out. */
    private fun addBuild(version: String) {
        val dir = File(builds, version)
        File(builds, "1").copyRecursively(dir)
        // Replacing the marker text lets assertions tell which build a page came from.
        File(dir, "index.html").writeText(File(dir, "index.html").readText().replace("build 1", "build $version"))
        File(dir, "extra.js").writeText("var build = $version;")
        File(dir, "style.css").delete()
    }

    /** Build 1 installed as the app has it after a build package. */
    private fun installBuild1() {
        // The install directory and version key match what the app keeps after a build package, so
        // syncs compare against build 1.
        File(builds, "1").copyRecursively(LiveBuildStorage.installedDir(app))
        LocalStorage.putString("live_build_version", "1")
    }

    @Test
    fun syncStagesNewBuildThroughDiffAndThroughUpdate() {
        installBuild1()
        addBuild("2")
        addBuild("3")
        // "2": the diff 1 -> 2; "9": the diff is unknown, the update request brings the newest (3)
        for ((announced, expected) in listOf("2" to "2", "9" to "3")) {
            // Each round starts with nothing staged, because the no-op test shows that a sync
            // skips while a build is staged.
            buildDir.deleteRecursively()
            LocalStorage.putString("live_build_staged_version", null)
            LiveBuildSync.syncBuild(app, announced)
            assertEquals(expected, staged)
            // The staged build must have the changed page, the new file and the unchanged app.js,
            // and must not have style.css, so removed files are left out.
            assertTrue(File(buildDir, "index.html").readText().contains("build $expected"))
            assertEquals("var build = $expected;", File(buildDir, "extra.js").readText())
            assertTrue(File(buildDir, "app.js").isFile)
            assertFalse(File(buildDir, "style.css").exists())
        }
    }

    @Test
    fun nextStartInstallsStagedBuildAndWebViewShowsIt() {
        addBuild("2")
        // With no announced version and no installed build, the update request stages the newest
        // build, 2.
        LiveBuildSync.syncBuild(app, null)
        assertEquals("2", staged)

        // Running onCreate again acts as the next start. It must install the staged build, clear
        // the staged key and remove the staging directory.
        app.onCreate() // the next start
        assertEquals("2", LiveBuildStorage.currentVersion())
        assertNull(staged)
        assertFalse(buildDir.exists())

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(AppHost.runToWebView(activity))
        // The installed build is served from the offline origin.
        assertTrue(WebViewFragment.preloadedWebView!!.url!!.startsWith("https://bas.offline/index.html"))
        assertTrue(AppHost.engine()!!.text().contains("build 2"))
    }

    @Test
    fun startSubscribesToBuildTopicAndSchedulesOneSync() {
        // Firebase keeps its app and topic store from the first test's app: start them afresh
        FirebaseApp.getApps(app).forEach { it.delete() }
        Class.forName("com.google.firebase.messaging.TopicsStore").getDeclaredMethod("clearCaches")
            .apply { isAccessible = true }.invoke(null)
        assertTrue(LiveBuildStorage.isLiveBuildEnabled(app))
        // Two starts must still leave exactly one pending sync.
        app.onCreate()
        app.onCreate()
        val topics = app.getSharedPreferences("com.google.android.gms.appid", 0)
        // Waits up to 10 s for this package's build topic to appear in Firebase's topic operation
        // queue.
        assertTrue(AppHost.runUntil(10_000) {
            topics.getString("topic_operation_queue", "")!!.contains("S!build-${app.packageName}")
        })
        assertEquals(1, pendingSyncs().size)
    }

    @Test
    fun syncDoesNothingWithoutTokenOrLiveBuildOrWhileStaged() {
        val token = LocalStorage.getString("bearer_token", null)
        // Each case breaks one precondition of the sync.
        val cases = listOf<() -> Unit>(
            { LocalStorage.putString("bearer_token", null) },
            { LocalStorage.putBoolean("live_build_enabled", false) },
            { LocalStorage.putString("live_build_staged_version", "5") },
        )
        for (case in cases) {
            // Token and live build are restored before each case, so only one precondition fails
            // at a time.
            LocalStorage.putString("bearer_token", token)
            LocalStorage.putBoolean("live_build_enabled", true)
            case()
            LiveBuildSync.syncBuild(app, null)
            assertFalse(buildDir.exists())
        }
        // The staged value set by the last case is left as it was by the sync.
        assertEquals("5", staged)
    }

    @Test
    fun unchangedBuildStagesNothingThroughUpdateOrDiff() {
        installBuild1()
        LiveBuildSync.syncBuild(app, null) // update: 204
        // Build 2 is a copy of build 1, so the diff from 1 to 2 is empty.
        File(builds, "1").copyRecursively(File(builds, "2"))
        addBuild("3")
        LiveBuildSync.syncBuild(app, "2") // diff 1 -> 2: 204, no update request (that would stage 3)
        assertNull(staged)
        assertFalse(buildDir.exists())
    }

    @Test
    fun incompleteOrMissingBuildStagesNothing() {
        // Build 1 without index.html. Files still land in the build directory, but the staged
        // version ends up as an empty string, not a version.
        File(builds, "1/index.html").delete()
        LiveBuildSync.syncBuild(app, null)
        assertTrue(File(buildDir, "app.js").isFile)
        assertEquals("", staged)

        File(builds, "1").deleteRecursively()
        LiveBuildSync.syncBuild(app, null) // update: 404
        // A missing build marks live build as unavailable and leaves an empty build directory.
        assertTrue(LocalStorage.getBoolean("live_build_unavailable", false))
        assertTrue(buildDir.isDirectory && buildDir.list()!!.isEmpty())
    }
}
