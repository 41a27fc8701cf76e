/*
 * Robolectric tests of the push message service and the push token path, against a backend started
 * through AppHost. They check which messages raise a notification, when a large icon comes from
 * the saved web app icon, and which analytics events are logged. They also check when a new token
 * is stored or sent, and when a build update message queues a live build sync. Each test starts
 * with cleared analytics events and stops any backend it started.
 */
package com.zaldeno.core.firebase

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import backend.BackendServer
import com.google.firebase.messaging.RemoteMessage
import com.zaldeno.core.activity.MainActivity
import com.zaldeno.core.livebuild.LiveBuildSyncWorker
import host.AppHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standins.AnalyticsStandIn
import unnamed.CoreSdk
import unnamed.LocalStorage
import unnamed.PushTokenSender
import unnamed.WebViewFragment
import java.io.File
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Only set by tests that need the backend. The null-safe stop in tearDown covers the others.
     */
    private var server: BackendServer? = null

    @Before
    fun setUp() {
        AnalyticsStandIn.events.clear()
    }

    @After
    fun tearDown() {
        server?.stop()
    }

    /**
     * A new service instance for each call, created through its lifecycle.
     */
    private fun service() = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

    /**
     * A notification message with title Hello and body World, built from a raw bundle.
     */
    private fun notificationMessage() = RemoteMessage(Bundle().apply {
        putString("gcm.n.e", "1")
        putString("gcm.n.title", "Hello")
        putString("gcm.n.body", "World")
    })

    /**
     * Starts the backend, registers a device and waits until a bearer token is stored. It returns
     * that token so tests can compare it with what the backend recorded.
     */
    private fun register(): String {
        server = AppHost.startBackend()
        CoreSdk.registerDevice(Robolectric.buildActivity(AppCompatActivity::class.java).get()) {}
        assertTrue(AppHost.runUntil { LocalStorage.getString("bearer_token", null) != null })
        return LocalStorage.getString("bearer_token", null)!!
    }

    @Test
    fun notificationIsShownWithIconAndForegroundIsLogged() {
        // Writes an 8x8 PNG at the path PwaConfig.getPrevPwaIcon reads, so the notification can
        // get a large icon.
        File(app.filesDir, "pwa_icon.png").outputStream().use {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // A resumed activity puts the app in the foreground while the message arrives. It is
        // paused and stopped even if the call throws.
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        try {
            service().onMessageReceived(notificationMessage())
        } finally {
            activity.pause().stop()
        }

        // Looks up the notification under the id the service is expected to post it with.
        val shown = shadowOf(manager).getNotification(1002)
        assertEquals("important_msg", shown.channelId)
        assertEquals("Hello", shown.extras.getCharSequence("android.title").toString())
        assertEquals("World", shown.extras.getCharSequence("android.text").toString())
        assertNotNull(shown.getLargeIcon())
        assertEquals(app.applicationInfo.icon, shown.smallIcon?.resId)
        // Exactly one event is expected: the foreground event.
        assertEquals(listOf("bas_notification_foreground"), AnalyticsStandIn.events.map { it.first })
    }

    @Test
    fun backgroundMessageWithoutIconAndDataOnlyMessage() {
        // A data-only message must post no notification.
        service().onMessageReceived(RemoteMessage.Builder("x").addData("key", "value").build())
        assertEquals(0, shadowOf(manager).size())

        service().onMessageReceived(notificationMessage())
        // With no icon file and no activity, the notification is shown without a large icon and
        // nothing is logged.
        assertNull(shadowOf(manager).getNotification(1002).getLargeIcon())
        assertTrue(AnalyticsStandIn.events.isEmpty())
    }

    @Test
    fun newTokenIsSentOnlyWithPushPermission() {
        val bearer = register()
        // Without the permission and with notifications disabled, the token is neither sent nor
        // stored. The wait is capped at one second.
        service().onNewToken("no-permission")
        assertFalse(AppHost.runUntil(1_000) { server!!.pushTokens.isNotEmpty() })
        assertNull(LocalStorage.getString("push_token", null))

        // Granting the permission and enabling notifications makes
        // PwaConfig.isPushPermissionFullyGranted return true.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(manager).setNotificationsEnabled(true)
        service().onNewToken("token-1")
        assertTrue(AppHost.runUntil { server!!.pushTokens.isNotEmpty() })
        // The backend keys tokens by bearer, so this shows that the registered device got token-1.
        assertEquals(mapOf(bearer to "token-1"), server!!.pushTokens.toMap())
    }

    @Test
    fun tokenFromBeforeTheFirstStartReachesTheBackendWithRegister() {
        server = AppHost.startBackend()
        // Cleared so that no WebView from an earlier test is in place.
        WebViewFragment.preloadedWebView = null
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(manager).setNotificationsEnabled(true)
        // The token arrives before any registration. It is stored locally, but sendToken fails for
        // lack of a bearer.
        service().onNewToken("early-token")
        assertTrue(AppHost.runUntil { LocalStorage.getString("push_token", null) != null })
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            assertTrue(AppHost.runToWebView(controller.get()))
        } finally {
            controller.pause().stop().destroy()
        }
        // After registration, the backend holds the early token under the bearer that was just
        // issued.
        assertEquals(mapOf(LocalStorage.getString("bearer_token", null) to "early-token"), server!!.pushTokens.toMap())
    }

    @Test
    fun tokenIsRefusedWithoutAKnownBearer() {
        server = AppHost.startBackend()
        // First with no bearer at all, then with a bearer the backend does not know. Both attempts
        // fail, and nothing is recorded.
        assertTrue(PushTokenSender(app).sendToken("t").isFailure)
        LocalStorage.putString("bearer_token", "unknown")
        assertTrue(PushTokenSender(app).sendToken("t").isFailure)
        assertTrue(server!!.pushTokens.isEmpty())
    }

    @Test
    fun buildUpdateEnqueuesSyncOnlyWithLiveBuild() {
        // A data message announcing build version 7.
        val message = RemoteMessage.Builder("x").addData("type", "build_update").addData("version", "7").build()
        val workManager = WorkManager.getInstance(app)
        fun infos() = workManager.getWorkInfosForUniqueWork("live_build_sync").get()
        // The ids are taken before the first message, so any work that message enqueued would show
        // up as a difference.
        val before = infos().map { it.id }
        service().onMessageReceived(message)
        assertEquals(before, infos().map { it.id })

        // With live build turned on, exactly one unique work named live_build_sync is expected,
        // tagged with the worker's class name.
        LocalStorage.putBoolean("live_build_enabled", true)
        service().onMessageReceived(message)
        val work = infos().single()
        assertTrue(LiveBuildSyncWorker::class.java.name in work.tags)
        val specs = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao()
        // Reads the stored input of the enqueued work on a separate executor, to check that the
        // version 7 was passed along.
        val version = Executors.newSingleThreadExecutor().submit<String?> {
            specs.getWorkSpec(work.id.toString()).input.getString("version")
        }.get()
        assertEquals("7", version)
        // A build update shows no notification.
        assertEquals(0, shadowOf(manager).size())
    }
}
