/*
 * Downloads the build package from the backend and installs it as the offline build the WebView
 * serves. download runs on the IO dispatcher and streams the body into a temporary zip under the
 * live build root, reporting progress after every read. It then clears the installed directory,
 * unpacks the zip into it and records the version named in the response header. cancel may come
 * from another thread: it sets a flag the loop checks and cancels the HTTP call.
 */
package unnamed

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Downloads the build package from the backend and unpacks it as the offline build
 * (filesDir/offline_build, served as https://bas.offline/).
 */
class BuildDownloadTask(private val context: Context) {
    private var progressListener: ((Long, Long) -> Unit)? = null

    @Volatile
    private var cancelled = false

    @Volatile
    private var call: Call? = null

    fun setProgressListener(listener: (downloaded: Long, total: Long) -> Unit) {
        progressListener = listener
    }

    @Throws(IOException::class)
    suspend fun download() = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("${ServerConfig.getBaseUrl(context)}/api/build/package")
            .header("User-Agent", UserAgentProvider.userAgent(context))
            .header("Authorization", "Bearer ${LocalStorage.getString("bearer_token", null) ?: ""}")
            .get()
            .build()
        val newCall = HttpClientProvider.client().newCall(request)
        call = newCall
        // Covers a cancel that arrived before call was set, which call?.cancel() in cancel would
        // have missed.
        if (cancelled) newCall.cancel()
        newCall.execute().use { response ->
            val body = response.body
            if (!response.isSuccessful || body == null) throw IOException("Build package answered ${response.code}")
            // An unknown length of -1 becomes 0, so the listener sees a total of 0 when the server
            // sends no length.
            val total = body.contentLength().coerceAtLeast(0L)
            val zip = File(LiveBuildStorage.rootDir(context), "package_${System.nanoTime()}.zip")
            try {
                zip.parentFile?.mkdirs()
                body.byteStream().use { input ->
                    FileOutputStream(zip).use { output ->
                        val buffer = ByteArray(8192)
                        var downloaded = 0L
                        while (true) {
                            if (cancelled) throw IOException("Build download cancelled")
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            downloaded += read
                            progressListener?.invoke(downloaded, total)
                        }
                    }
                }
                val installedDir = LiveBuildStorage.installedDir(context)
                // The directory is cleared first, so no files of the previous build survive beside
                // the new one.
                installedDir.deleteRecursively()
                BuildExtractor(context).extract(zip, installedDir, emptyList(), LiveBuildStorage.extractionOptions())
                response.header("X-Build-Version")?.let { LocalStorage.putString("live_build_version", it) }
                AppLogger.logStatus("[BuildDownloadTask] Build package installed")
            } finally {
                // The zip is removed whether the install succeeded, failed or was cancelled.
                zip.delete()
            }
        }
    }

    fun cancel() {
        cancelled = true
        call?.cancel()
    }
}
