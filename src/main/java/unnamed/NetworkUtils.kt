/*
 * Answers connectivity questions and reads the install referrer that the register call sends.
 * isNetworkAvailable only checks the system's active network. hasInternetAccess makes a blocking
 * request to the backend's ping endpoint, so it must run off the main thread.
 * InstallReferrerHelper connects to the Play referrer service and finishes with a single onDone
 * call whatever happens.
 */
package unnamed

import android.content.Context
import android.net.ConnectivityManager
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import okhttp3.Request
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

object NetworkUtils {
    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
        @Suppress("DEPRECATION")
        return manager.activeNetworkInfo?.isConnected == true
    }

    /** Whether the backend answers at all. */
    fun hasInternetAccess(context: Context): Boolean = try {
        val request = Request.Builder().url("${ServerConfig.getBaseUrl(context)}/api/ping").get().build()
        // Any 2xx or 3xx status counts as reachable, and an IOException counts as unreachable.
        HttpClientProvider.client().newCall(request).execute().use { it.code in 200..399 }
    } catch (e: IOException) {
        false
    }
}

/**
 * Reads the install referrer from Play once per start and stores it under "install_referrer" for
 * the register call; calls back exactly once, also when the referrer service is missing.
 */
object InstallReferrerHelper {
    fun fetch(context: Context, onDone: () -> Unit) {
        val done = AtomicBoolean(false)
        // The service can report setup and then a disconnect, or fail after starting, so the flag
        // lets only the first of these reach onDone.
        val finish = { if (done.compareAndSet(false, true)) onDone() }
        val client = InstallReferrerClient.newBuilder(context).build()
        try {
            client.startConnection(object : InstallReferrerStateListener {
                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    try {
                        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                            // The referrer is stored for the register request, which sends it as
                            // install_referrer.
                            LocalStorage.putString("install_referrer", client.installReferrer.installReferrer)
                        } else {
                            AppLogger.d("[InstallReferrerHelper] Install referrer not available ($responseCode)")
                        }
                        client.endConnection()
                    } catch (e: Exception) {
                        AppLogger.d("[InstallReferrerHelper] Could not read the install referrer: ${e.message}")
                    }
                    // This line is reached even when reading the referrer threw, so a failure
                    // still calls back.
                    finish()
                }

                override fun onInstallReferrerServiceDisconnected() = finish()
            })
        } catch (e: Exception) {
            AppLogger.d("[InstallReferrerHelper] Install referrer service missing: ${e.message}")
            finish()
        }
    }
}
