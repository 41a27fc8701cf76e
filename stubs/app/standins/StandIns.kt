/*
 * Stand-ins for services that are not served here: analytics (records each event with its values),
 * the ads SDK (records that ads were asked for, shows none) and the ads consent form (a plain
 * dialog with Accept and Decline).
 */
package standins

import android.app.Activity
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.zaldeno.core.R
import java.util.Collections

object AnalyticsStandIn {
    val events: MutableList<Pair<String, Bundle>> = Collections.synchronizedList(mutableListOf())

    fun logEvent(name: String, params: Bundle) {
        Log.i("AnalyticsStandIn", "$name ${params.keySet().associateWith { params.get(it) }}")
        events.add(name to params)
    }
}

object Ads {
    @Volatile
    var preloadRequests = 0

    fun preload(activity: Activity) {
        preloadRequests++
        Log.i("AdsStandIn", "Ads preload requested, no ads are shown")
    }
}

class ConsentForm private constructor(private val activity: Activity) {
    companion object {
        fun load(activity: Activity): ConsentForm = ConsentForm(activity)
    }

    fun show(onAnswer: (granted: Boolean) -> Unit) {
        AlertDialog.Builder(activity)
            .setMessage(R.string.consent_message)
            .setPositiveButton(R.string.consent_accept) { _, _ -> onAnswer(true) }
            .setNegativeButton(R.string.consent_decline) { _, _ -> onAnswer(false) }
            .setCancelable(false)
            .show()
    }
}
