/*
 * Asks Google Play whether a newer version is available. When a flexible update is both available
 * and allowed, it starts Play's flexible update flow over the activity. Failures of the
 * asynchronous check and exceptions thrown while setting it up are only logged, so the caller
 * never sees an error.
 */
package unnamed

import android.app.Activity
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

/** Asks Play for a newer version and starts its flexible update flow; without Play it only logs. */
class AppUpdateChecker(private val activity: Activity) {
    fun checkForUpdate() {
        try {
            val manager = AppUpdateManagerFactory.create(activity)
            manager.appUpdateInfo
                .addOnSuccessListener { info ->
                    if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                        info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)
                    ) {
                        // The flow's result comes back to the activity's onActivityResult under
                        // REQUEST_CODE.
                        manager.startUpdateFlowForResult(info, activity, AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE), REQUEST_CODE)
                    }
                }
                .addOnFailureListener { e -> AppLogger.d("[AppUpdateChecker] No update check: ${e.message}") }
        } catch (e: Exception) {
            AppLogger.d("[AppUpdateChecker] No update check: ${e.message}")
        }
    }

    private companion object {
        const val REQUEST_CODE = 4711
    }
}
