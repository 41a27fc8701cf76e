/*
 * Handles incoming push messages and token refreshes. A message whose data type equals
 * LiveBuildSync.PUSH_TYPE becomes unique background work for LiveBuildSyncWorker, and processing
 * stops there. Other messages are logged to analytics while the app is in the foreground. If they
 * carry a notification payload, they are shown as a high-priority notification on the
 * "important_msg" channel. A new token is sent to the server on an IO coroutine, but only when
 * push permission is fully granted.
 */
package com.zaldeno.core.firebase

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.zaldeno.core.livebuild.LiveBuildSync
import com.zaldeno.core.livebuild.LiveBuildSyncWorker
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.TimeUnit
import unnamed.Analytics
import unnamed.AppLifecycle
import unnamed.AppLogger
import unnamed.LiveBuildStorage
import unnamed.PushTokenSender
import unnamed.PwaConfig

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        // A build update push: the build is synced in the background by the worker
        if (message.data["type"] == LiveBuildSync.PUSH_TYPE) {
            // The field may be missing, so the version can be null; the sync then treats the build
            // as unannounced and asks for a full update.
            val version = message.data["version"]
            val appContext = applicationContext
            if (LiveBuildStorage.isLiveBuildEnabled(appContext)) {
                AppLogger.log("[LiveBuildSync] Build $version announced")
                // The work runs only with a connected network, and retries back off exponentially
                // from one minute (1, 2, 4 minutes and so on).
                val request = OneTimeWorkRequest.Builder(LiveBuildSyncWorker::class.java)
                    .setInputData(Data.Builder().putString("version", version).build())
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                    .build()
                // REPLACE under the fixed name "live_build_sync" cancels any pending or running
                // sync, so only the newest announcement is processed.
                WorkManager.getInstance(appContext)
                    .enqueueUniqueWork("live_build_sync", ExistingWorkPolicy.REPLACE, request)
            }
            // Build pushes never reach the notification code below.
            return
        }

        // This is checked before the payload, so data-only messages are counted too.
        if (!AppLifecycle.isInBackground()) {
            Analytics.logEvent(this, "bas_notification_foreground", JSONObject())
        }

        // Use the notification attached to the message, or one built from its data
        val theNotification: RemoteMessage.Notification? = message.notification

        // A message without a notification payload shows nothing.
        if (theNotification != null) {
            val title = theNotification.title
            val body = theNotification.body

            AppLogger.log("Received message message: $title - $body")

            val manager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager

            // Channels exist only from Android O; re-creating the channel on each message leaves
            // an existing channel's user settings unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val importantChannel =
                    NotificationChannel("important_msg", "Important messages", NotificationManager.IMPORTANCE_HIGH)
                importantChannel.description = "Important messages channel"

                // Bubble settings on channels require Android Q.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    importantChannel.setAllowBubbles(true)
                }

                manager.createNotificationChannel(importantChannel)
            }

            // Load the app icon for the push message (or `null` if no icon is set)
            val icon = PwaConfig.getPrevPwaIcon(this)

            val builder: NotificationCompat.Builder = NotificationCompat.Builder(this, "important_msg")
                .setSmallIcon(applicationInfo.icon)
                .setContentTitle(title)
                .setContentText(body)
                .setVibrate(longArrayOf(1000, 1000, 1000, 1000, 1000))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true)
                .setAutoCancel(false)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(false)

            // Only use the icon if one is set
            if (icon != null) {
                builder.setLargeIcon(icon.toBitmap())
            }

            val notification: Notification = builder.build()

            // A fixed id makes each new message replace the previous notification instead of
            // stacking.
            val id = 1002
            manager.notify(id, notification)
        }
    }

    override fun onNewToken(token: String) {
        AppLogger.log("Received new push token: $token")

        if (PwaConfig.isPushPermissionFullyGranted(this)) { // User has push permission
            AppLogger.log("Storing new push token in settings: $token")

            // The send runs on the IO dispatcher, so this callback returns without waiting for the
            // network.
            CoroutineScope(Dispatchers.IO).launch {
                val result = PushTokenSender(this@MyFirebaseMessagingService).sendToken(token)

                if (result.isSuccess) {
                    AppLogger.log("Token has been send to the server")
                } else {
                    Log.w("NWD (Northwind)", "Failed to send the token to the server!")
                }
            }
        } else {
            // Without permission, the token is not sent.
            AppLogger.log("Push permissions not granted. Not sending token to server.")
        }
    }
}
