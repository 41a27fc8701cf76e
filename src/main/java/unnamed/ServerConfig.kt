package unnamed

import android.content.Context
import com.zaldeno.core.R
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * Where the backend is: the stored setting "server_base_url" when set (runs and tests point it at
 * their own machine), else the address the build was given as a resource.
 */
object ServerConfig {
    fun getBaseUrl(context: Context): String =
        LocalStorage.getString("server_base_url", null) ?: context.getString(R.string.server_base_url)
}

/**
 * The one OkHttp client the app shares.
 */
object HttpClientProvider {
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    fun client(): OkHttpClient = client
}
