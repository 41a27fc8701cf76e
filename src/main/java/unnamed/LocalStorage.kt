package unnamed

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's stored settings (what register answers, consent, live build state), kept in
 * SharedPreferences. MyApplication initialises it before anything reads it.
 */
object LocalStorage {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("bas_settings", Context.MODE_PRIVATE)
    }

    fun getString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)

    fun putString(key: String, value: String?) = prefs.edit().putString(key, value).apply()

    fun getBoolean(key: String, defaultValue: Boolean): Boolean = prefs.getBoolean(key, defaultValue)

    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    fun contains(key: String): Boolean = prefs.contains(key)
}
