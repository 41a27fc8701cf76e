/*
 * Sends the device's push token to the backend and reports the web app's push state. sendToken
 * saves the token locally before it checks anything else, so a token that arrives before
 * registration is not lost. The request then needs the stored bearer token. Every failure,
 * including a missing bearer or a non-2xx answer, becomes a failed Result instead of a thrown
 * exception. PwaConfig reads the saved icon file and combines the runtime permission with the
 * app-level notification switch.
 */
package unnamed

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.File
import java.io.IOException

/** Stores the push token (register sends it too) and sends it to the backend for the stored bearer token. */
class PushTokenSender(private val context: Context) {
    fun sendToken(token: String): Result<Unit> = try {
        // The token is stored first so it is kept even when the request below cannot be made.
        LocalStorage.putString("push_token", token)
        val bearer = LocalStorage.getString("bearer_token", null)
        // With no bearer there is no device to attach the token to. The exception goes to the
        // catch below and becomes a failure.
        if (bearer.isNullOrEmpty()) throw IOException("Not registered yet")
        val request = Request.Builder()
            .url("${ServerConfig.getBaseUrl(context)}/api/push/token")
            .header("User-Agent", UserAgentProvider.userAgent(context))
            .header("Authorization", "Bearer $bearer")
            .post(JSONObject().put("token", token).toString().toRequestBody("application/json".toMediaTypeOrNull()))
            .build()
        // use closes the response. A non-2xx status is thrown as an IOException and ends in the
        // catch.
        HttpClientProvider.client().newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Push token answered ${response.code}")
        }
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }
}

/** What the installed web app set for push: its icon (filesDir/pwa_icon.png) and the permission state. */
object PwaConfig {
    fun getPrevPwaIcon(context: Context): Drawable? {
        val file = File(context.filesDir, "pwa_icon.png")
        // A missing file, or a directory at that path, means there is no icon.
        if (!file.isFile) return null
        // decodeFile gives null for a file that is not a readable image, and that also means no
        // icon.
        val bitmap = BitmapFactory.decodeFile(file.path) ?: return null
        return BitmapDrawable(context.resources, bitmap)
    }

    fun isPushPermissionFullyGranted(context: Context): Boolean {
        // Before API 33 there is no POST_NOTIFICATIONS runtime permission, so it counts as
        // granted. Notifications that are switched off in the system settings still make the
        // result false.
        val permitted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        return permitted && NotificationManagerCompat.from(context).areNotificationsEnabled()
    }
}
