package unnamed

import android.util.Log

/**
 * The app's log, under one tag.
 */
object AppLogger {
    private const val TAG = "BAS (ZaldeNo)"

    fun log(message: String) = info(message)

    /** A step the user would care about (build installed, sync done). */
    fun logStatus(message: String) {
        Log.i(TAG, "[status] $message")
    }

    fun info(message: String) {
        Log.i(TAG, message)
    }

    fun debug(message: String) {
        Log.d(TAG, message)
    }

    fun d(message: String) = debug(message)
}
