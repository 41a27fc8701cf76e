package com.zaldeno.core.livebuild

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import unnamed.AppLogger
import unnamed.LocalStorage
import unnamed.BuildExtractor
import unnamed.BuildFileIndex
import unnamed.DeletedFiles
import unnamed.HttpClientProvider
import unnamed.LiveBuildStorage
import unnamed.ServerConfig
import unnamed.UserAgentProvider

/**
 * Synchronizes the web build from the server.
 *
 * A new build is downloaded (as a diff or as a full update), unpacked into the app storage
 * and used from the next app start.
 * */
object LiveBuildSync {
    /**
     * The custom data field value that identifies a push message as a new-build notification.
     * */
    const val PUSH_TYPE = "build_update"

    /**
     * Set once the build push subscription was changed in this process, reset when that failed.
     * */
    private val topicHandled = AtomicBoolean(false)

    /**
     * Makes sure the build sync only runs once per app process.
     * */
    private val scheduled = AtomicBoolean(false)

    /**
     * Delay of the sync after the start.
     */
    private const val START_DELAY_MS = 60_000L

    /**
     * Single build directory access at a time.
     * */
    private val syncLock = Object()

    private val scope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Subscribes to (or unsubscribes from) the build push topic of this app and schedules
     * one delayed build sync per process.
     * */
    fun startLiveBuild(context: Context) {
        val appContext = context.applicationContext

        val liveBuildEnabled = LiveBuildStorage.isLiveBuildEnabled(appContext)

        // Build pushes are sent to the topic "build-<package name>"
        if (topicHandled.compareAndSet(false, true)) {
            try {
                val fcm = FirebaseMessaging.getInstance()
                val newTopic = "build-${appContext.packageName}"

                if(liveBuildEnabled) {
                    fcm.subscribeToTopic(newTopic)
                } else {
                    fcm.unsubscribeFromTopic(newTopic)
                }
            } catch (e: Exception) {
                Log.w("NWD (Northwind)", "[LiveBuildSync] Could not change the build push subscription: ${e.message}")
                topicHandled.set(false)
            }
        }

        if (liveBuildEnabled && scheduled.compareAndSet(false, true)) {
            scope.launch {
                delay(START_DELAY_MS)
                try {
                    syncBuild(appContext, null)
                } catch (e: Exception) {
                    Log.w("NWD (Northwind)", "[LiveBuildSync] Sync failed, trying again next start: ${e.message}")
                }
            }
        }
    }

    /**
     * Downloads a newer build if there is one: a diff from the installed to the announced version
     * when both are known, otherwise (or when the diff is not available) a full update request.
     * */
    @Throws(IOException::class)
    fun syncBuild(context: Context, announcedVersion: String?) {
        synchronized(syncLock) {
            if (!LiveBuildStorage.isLiveBuildEnabled(context)) return // live build disabled

            val token = LocalStorage.getString("bearer_token", null)
            if (token.isNullOrEmpty()) return // not logged in yet

            val current = LiveBuildStorage.currentVersion()
            if (announcedVersion != null && announcedVersion == current) { // already up to date
                return
            }

            val staged = LocalStorage.getString("live_build_staged_version", null)
            if (!staged.isNullOrEmpty() && (announcedVersion == null || announcedVersion == staged)) {
                AppLogger.log("[LiveBuildSync] Build $staged already waits for the next start")
                return
            }

            // A diff needs both the installed and the announced version
            if (current == null || announcedVersion == null) {
                requestBuildUpdate(context, token, current)
                return
            }

            if (!downloadDiff(context, current, announcedVersion)) {
                requestBuildUpdate(context, token, current)
            }
        }
    }

    /**
     * Downloads the difference between two build versions from the build diff API.
     *
     * Returns true on success.
     * */
    @Throws(IOException::class)
    private fun downloadDiff(context: Context, from: String, to: String): Boolean {
        val templateUrl = LocalStorage.getString("build_diff_url", null).takeUnless { it.isNullOrEmpty() }
            ?: return false
        val url = templateUrl.replace("{from}", from).replace("{to}", to)
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", UserAgentProvider.userAgent(context))
            .header("Accept", "application/zip")
            .get()
            .build()

        HttpClientProvider.client().newCall(request).execute().use { response ->
            return when (response.code) {
                200 -> extractBuild(context, response, from)
                204 -> true
                503 -> throw IOException("Diff $from to $to not ready yet (503)")
                // Any other answer falls back to a full update request
                else -> {
                    AppLogger.log("[LiveBuildSync] Diff $from to $to answered ${response.code}, asking for an update instead")
                    false
                }
            }
        }
    }

    /**
     * Asks the server for a build update, sending the index of the local files (without the .query file)
     * and the installed build version.
     * */
    @Throws(IOException::class)
    private fun requestBuildUpdate(context: Context, token: String, currentVersion: String?) {
        val installedDirectory = LiveBuildStorage.installedDir(context)
        val buildDirectory = LiveBuildStorage.buildDir(context)
        val queryDirectory = if (currentVersion != null) installedDirectory else buildDirectory

        val body = JSONObject()
            .put("files", BuildFileIndex.toJson(BuildFileIndex.collect(queryDirectory, setOf(".query"))))
            .put("build_version", currentVersion ?: JSONObject.NULL)

        val request = Request.Builder()
            .url("${ServerConfig.getBaseUrl(context)}/api/build/update")
            .header("User-Agent", UserAgentProvider.userAgent(context))
            .header("Authorization", "Bearer $token")
            .header("Accept", "application/zip")
            .post(
                body
                    .toString()
                    .toRequestBody("application/json".toMediaTypeOrNull())
            )
            .build()

        HttpClientProvider.client().newCall(request).execute().use { response ->
            when (response.code) {
                200 -> extractBuild(context, response, currentVersion)
                204 -> {
                    LocalStorage.putBoolean("live_build_unavailable", false)
                    AppLogger.log("[LiveBuildSync] Build $currentVersion is up to date")
                }
                404 -> {
                    LocalStorage.putBoolean("live_build_unavailable", true)
                    if (currentVersion == null) LiveBuildStorage.resetBuildDir(context, buildDirectory)
                    AppLogger.log("[LiveBuildSync] No build for this app, the cache stays empty")
                }
                else -> {
                    // Tried again on the next start
                    Log.w("NWD (Northwind)", "[LiveBuildSync] Build update answered ${response.code}, trying again next start")
                }
            }
        }
    }

    /**
     * Writes the zip to a temporary file and unpacks it into the build directory. Only when the
     * build is complete afterwards, the new version is marked staged for the next app start.
     * */
    @Throws(IOException::class)
    private fun extractBuild(context: Context, response: Response, currentVersion: String?): Boolean {
        val newVersion = response.header("X-Build-Version") ?: ""
        val body = response.body
        if (newVersion.isEmpty() || body == null) {
            Log.w("NWD (Northwind)", "[LiveBuildSync] Update without a build version, ignored")
            return false
        }

        val buildDirectory = LiveBuildStorage.buildDir(context)
        val deleteList = DeletedFiles.parse(response.header("X-Delete-Files"))
        val tmpDir = File(LiveBuildStorage.rootDir(context), "tmp")
        val localZip = File(tmpDir, "update_${System.nanoTime()}.zip")
        try {
            localZip.parentFile?.mkdirs()
            clearStagedVersion()
            body.byteStream().use { input -> FileOutputStream(localZip).use { out -> input.copyTo(out) } }

            if (currentVersion != null) {
                // Diff update: start from a copy of the installed build
                buildDirectory.deleteRecursively()
                LiveBuildStorage.installedDir(context).copyRecursively(buildDirectory)

                // The old .query file does not belong to the new build
                File(buildDirectory, ".query").deleteRecursively()
            }
            BuildExtractor(context).extract(localZip, buildDirectory, deleteList, LiveBuildStorage.extractionOptions())
        } finally {
            localZip.delete()  // Remove the downloaded zip
        }
        LocalStorage.putBoolean("live_build_unavailable", false)

        // Only mark the build as new when the extraction finished
        if (File(buildDirectory, "index.html").isFile) {
            LocalStorage.putString("live_build_staged_version", newVersion)
            AppLogger.logStatus("[LiveBuildSync] Build $newVersion complete, served from disk from the next start")
        }

        return true
    }

    /**
     * Clears the staged version while a build is being unpacked.
     * */
    private fun clearStagedVersion() {
        LocalStorage.putString("live_build_staged_version", "")
    }
}
