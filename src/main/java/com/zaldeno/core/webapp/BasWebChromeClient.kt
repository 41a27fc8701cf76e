/*
 * Handles the WebView's fullscreen video and the page's camera and microphone requests for the
 * activity it is attached to. onShowCustomView lays the video view over the whole window and hides
 * the WebView until onHideCustomView reverses this and tells the exit listeners.
 * onPermissionRequest grants at once when the Android permissions behind the requested resources
 * are already held. Otherwise it keeps the request in pendingRequest and asks through the first
 * WebViewFragment, and handlePermissions must then be called with the result to grant or deny it.
 */
package com.zaldeno.core.webapp

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import unnamed.AppLogger
import unnamed.WebViewFragment

/** Progress, fullscreen video and the page's camera and microphone requests. */
class BasWebChromeClient(private var activity: Activity, private val webView: WebView) : WebChromeClient() {
    private var pendingRequest: PermissionRequest? = null
    private var fullscreenView: View? = null
    private var fullscreenCallback: CustomViewCallback? = null

    override fun onProgressChanged(view: WebView, newProgress: Int) {
        AppLogger.debug("[BasWebChromeClient] Page progress $newProgress%")
    }

    override fun onShowCustomView(view: View, callback: CustomViewCallback) {
        // Only one fullscreen view is allowed at a time, and any enter listener returning false
        // also vetoes it. The callback is told the view is hidden, so the page leaves fullscreen.
        if (fullscreenView != null || WebViewFragment.onEnterFullscreenListeners.any { !it() }) {
            callback.onCustomViewHidden()
            return
        }
        fullscreenView = view
        fullscreenCallback = callback
        (activity.window.decorView as ViewGroup).addView(
            view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        webView.visibility = View.INVISIBLE
    }

    override fun onHideCustomView() {
        val view = fullscreenView ?: return
        (view.parent as? ViewGroup)?.removeView(view)
        webView.visibility = View.VISIBLE
        fullscreenView = null
        fullscreenCallback?.onCustomViewHidden()
        fullscreenCallback = null
        WebViewFragment.onExitFullscreenListeners.forEach { it() }
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        // Resources with no mapped permission add nothing here. A request for only such resources
        // therefore counts as missing nothing and goes to grant, which then denies it.
        val missing = permissionsFor(request.resources).filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            grant(request)
            return
        }
        val fragment = (activity as? FragmentActivity)?.supportFragmentManager?.fragments
            ?.filterIsInstance<WebViewFragment>()?.firstOrNull()
        if (fragment == null) {
            request.deny()
            return
        }
        // A newer request replaces an unanswered one, and the older one is denied so the page is
        // not left waiting.
        pendingRequest?.deny()
        pendingRequest = request
        @Suppress("DEPRECATION")
        fragment.requestPermissions(missing.toTypedArray(), PERMISSION_REQUEST_CODE)
    }

    fun handlePermissions(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode != PERMISSION_REQUEST_CODE) return
        val request = pendingRequest ?: return
        pendingRequest = null
        // An empty result array counts as a refusal.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) grant(request) else request.deny()
    }

    fun attachActivity(activity: Activity) {
        this.activity = activity
    }

    private fun grant(request: PermissionRequest) {
        // Only the video and audio capture resources are granted; any other resource in the
        // request is left out of the grant.
        val resources = request.resources.filter { it in RESOURCE_PERMISSIONS }
        if (resources.isEmpty()) request.deny() else request.grant(resources.toTypedArray())
    }

    private fun permissionsFor(resources: Array<String>): List<String> = resources.mapNotNull { RESOURCE_PERMISSIONS[it] }

    private companion object {
        const val PERMISSION_REQUEST_CODE = 7301
        val RESOURCE_PERMISSIONS = mapOf(
            PermissionRequest.RESOURCE_VIDEO_CAPTURE to Manifest.permission.CAMERA,
            PermissionRequest.RESOURCE_AUDIO_CAPTURE to Manifest.permission.RECORD_AUDIO
        )
    }
}
