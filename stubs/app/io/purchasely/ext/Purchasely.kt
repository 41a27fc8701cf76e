/*
 * Stand-in for the Purchasely paywall SDK, which is not served here. It starts, answers the
 * presentations put into [presentations] (none unless a test adds one) and shows a placement as a
 * plain dialog with a Close button. Nothing is ever bought: the user stays unpaid.
 */
package io.purchasely.ext

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog
import io.purchasely.ext.presentation.PLYPresentationBase

object Purchasely {
    val presentations = HashMap<String, PLYPresentationBase>()

    fun start(context: Context): Result<Unit> = Result.success(Unit)

    fun fetchPresentation(placement: String, onResult: (PLYPresentationBase?) -> Unit) = onResult(presentations[placement])

    fun show(activity: Activity, placement: String, onClose: () -> Unit) {
        AlertDialog.Builder(activity)
            .setTitle("Paywall")
            .setMessage(placement)
            .setPositiveButton("Close") { _, _ -> onClose() }
            .setCancelable(false)
            .show()
    }
}
