/*
 * Runs the ads consent step. preloadForm loads the form on the main thread and returns whether one
 * exists. showForm, called with that result, shows the form and stores the answer under
 * "ads_consent", after which isConsentRequired turns false. onDone is called once the step is
 * over, and at once when there is no form or the activity is finishing.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import standins.ConsentForm

/** The ads consent step; the answer is stored under "ads_consent" ("granted" or "denied"). */
object ConsentManager {
    private var form: ConsentForm? = null

    fun isConsentRequired(context: Context): Boolean = !LocalStorage.contains("ads_consent")

    /** Loads the consent form; false when there is none to show. */
    suspend fun preloadForm(activity: Activity): Boolean = withContext(Dispatchers.Main) {
        form = ConsentForm.load(activity)
        form != null
    }

    fun showForm(activity: Activity, loaded: Boolean, startedAt: Long, onDone: () -> Unit) {
        val consentForm = form
        if (!loaded || consentForm == null || activity.isFinishing) {
            AppLogger.d("[ConsentManager] No consent form to show")
            onDone()
            return
        }
        consentForm.show { granted ->
            LocalStorage.putString("ads_consent", if (granted) "granted" else "denied")
            AppLogger.d("[ConsentManager] Consent ${if (granted) "granted" else "denied"} after ${SystemClock.elapsedRealtime() - startedAt}ms")
            form = null
            onDone()
        }
    }
}
