/*
 * Registers the device with the backend at start-up and decides which URL the WebView opens first.
 * registerDevice runs register on backgroundScope, stores the settings the backend answers in
 * LocalStorage, then calls back on the main thread whether or not it succeeded. resolveStartUrl,
 * hasStoredSettings and BillingMode read those stored settings afterwards. UserSession counts the
 * device as registered once a non-empty bearer token is stored.
 */
package unnamed

import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.File
import java.io.IOException

/**
 * The app's start-up services: the device registration with the backend, the settings it answers
 * and the start URL that follows from them.
 */
object CoreSdk {
    private const val OFFLINE_START_URL = "https://bas.offline/index.html"
    private const val ERROR_PAGE_URL = "file:///android_asset/error.html"

    /** Work that outlives the splash (register, the native-billing SDK start). */
    val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun appIcon(context: Context): Drawable = context.applicationInfo.loadIcon(context.packageManager)

    /** The offline build when one is installed, else the start URL that register answered. */
    fun resolveStartUrl(context: Context): String {
        // An installed offline build wins over the stored start URL. A missing or empty start URL
        // gives the bundled error page.
        if (File(context.filesDir, "offline_build/index.html").isFile) return OFFLINE_START_URL
        return LocalStorage.getString("start_url", null)?.takeIf { it.isNotEmpty() } ?: ERROR_PAGE_URL
    }

    fun hasStoredSettings(): Boolean = LocalStorage.contains("start_url")

    /**
     * Stays true until a register answer has contained start_url, so after a failed or incomplete
     * register the next launch still counts as the first.
     */
    fun isFirstLaunch(context: Context): Boolean = !hasStoredSettings()

    fun isDebugMode(context: Context): Boolean =
        context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    suspend fun start(context: Context): Result<Unit> = PurchaselyManager.start(context)

    /** Registers the device in the background, stores the answered settings and always calls back on the main thread. */
    fun registerDevice(activity: AppCompatActivity, onDone: () -> Unit) {
        val context = activity.applicationContext
        backgroundScope.launch {
            try {
                register(context)
            } catch (e: Exception) {
                // Any failure, network or parsing, is only logged; onDone still runs below.
                Log.w("BAS (ZaldeNo)", "[CoreSdk] Register failed: ${e.message}")
            }
            withContext(Dispatchers.Main) { onDone() }
        }
    }

    private fun register(context: Context) {
        @Suppress("DEPRECATION")
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        val body = JSONObject()
            .put("package_name", context.packageName)
            .put("app_version", version)
            .put("platform", "android")
            .put("os_version", Build.VERSION.SDK_INT)
            .put("device_model", Build.MODEL)
            .put("install_referrer", LocalStorage.getString("install_referrer", null) ?: JSONObject.NULL)
            .put("bearer_token", LocalStorage.getString("bearer_token", null) ?: JSONObject.NULL)
            .put("push_token", LocalStorage.getString("push_token", null) ?: JSONObject.NULL)
        val request = Request.Builder()
            .url("${ServerConfig.getBaseUrl(context)}/api/register")
            .header("User-Agent", UserAgentProvider.userAgent(context))
            .post(body.toString().toRequestBody("application/json".toMediaTypeOrNull()))
            .build()
        HttpClientProvider.client().newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Register answered ${response.code}")
            // A missing body counts as an empty object, so nothing is stored.
            val settings = JSONObject(response.body?.string() ?: "{}")
            // Only keys present in the answer are overwritten, and stored values for absent keys
            // remain. A boolean value that getBoolean cannot read throws; registerDevice logs
            // this, and the string settings stored above are kept.
            for (key in listOf("bearer_token", "start_url", "billing_mode", "build_diff_url")) {
                if (settings.has(key)) LocalStorage.putString(key, settings.getString(key))
            }
            for (key in listOf("build_package_enabled", "live_build_enabled")) {
                if (settings.has(key)) LocalStorage.putBoolean(key, settings.getBoolean(key))
            }
            AppLogger.log("[CoreSdk] Registered, start URL ${settings.optString("start_url")}")
        }
    }
}

/** The billing mode that register answered ("native" shows paywalls in the page). */
object BillingMode {
    fun isKnown(): Boolean = LocalStorage.contains("billing_mode")

    /**
     * Any stored mode other than "native", or no stored mode, counts as not native.
     */
    fun isNative(context: Context): Boolean = LocalStorage.getString("billing_mode", null) == "native"
}

object UserSession {
    fun isRegistered(context: Context): Boolean = !LocalStorage.getString("bearer_token", null).isNullOrEmpty()
}
