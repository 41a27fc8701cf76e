/*
 * Sends named analytics events and counts how many of the app's activities are started. Analytics
 * turns a JSON parameter object into a Bundle and logs the event before handing it on.
 * AppLifecycle is an activity-lifecycle callback whose count falls to zero once every started
 * activity has stopped, which isInBackground reports.
 */
package unnamed

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import org.json.JSONObject
import standins.AnalyticsStandIn

/** The app's analytics events, handed to the analytics service (a stand-in here). */
object Analytics {
    fun logEvent(context: Context, name: String, params: JSONObject) {
        val bundle = Bundle()
        for (key in params.keys()) {
            // Int and Long go in as Long, other numbers as Double, and booleans as 1 or 0.
            // Anything else, including nested objects and JSONObject.NULL, is stored as its string
            // form.
            when (val value = params.get(key)) {
                is Int, is Long -> bundle.putLong(key, (value as Number).toLong())
                is Number -> bundle.putDouble(key, value.toDouble())
                is Boolean -> bundle.putLong(key, if (value) 1L else 0L)
                else -> bundle.putString(key, value.toString())
            }
        }
        logEvent(context, name, bundle)
    }

    fun logEvent(context: Context, name: String, params: Bundle) {
        AppLogger.d("[Analytics] $name")
        AnalyticsStandIn.logEvent(name, params)
    }
}

/** Counts the app's started activities (registered by MyApplication). */
object AppLifecycle : Application.ActivityLifecycleCallbacks {
    @Volatile
    private var startedActivities = 0

    fun isInBackground(): Boolean = startedActivities == 0

    override fun onActivityStarted(activity: Activity) {
        startedActivities++
    }

    override fun onActivityStopped(activity: Activity) {
        // The count is not taken below zero, so a stop without a matching start cannot make it
        // negative.
        if (startedActivities > 0) startedActivities--
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
