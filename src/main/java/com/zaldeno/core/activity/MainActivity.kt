package com.zaldeno.core.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.zaldeno.core.R
import standins.Ads
import unnamed.AppLogger
import unnamed.BasActivity
import unnamed.LoadingFragment
import unnamed.WebViewFragment

/** The launcher: the splash (LoadingFragment) first, then the WebView (WebViewFragment). */
class MainActivity : BasActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        storeDeepLink(intent)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.fragment_container, LoadingFragment()).commit()
        }
    }

    fun showLoadingScreen() {
        findViewById<View>(R.id.fragment_container).visibility = View.VISIBLE
    }

    fun navigateToWebViewFragment(url: String?) {
        if (isFinishing || isDestroyed) return
        AppLogger.d("[MainActivity] Showing the WebView")
        // The splash may hand off from inside a running transaction: the deep link follows the commit.
        supportFragmentManager.beginTransaction().replace(R.id.fragment_container, WebViewFragment(url))
            .runOnCommit { WebViewFragment.processPendingDeepLinks(this) }.commitAllowingStateLoss()
    }

    fun preloadAds() {
        Ads.preload(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        storeDeepLink(intent)
        WebViewFragment.onNewIntent(this, intent)
        WebViewFragment.processPendingDeepLinks(this)
    }

    override fun onRestart() {
        super.onRestart()
        WebViewFragment.pendingResumeApp = true
        WebViewFragment.resumeAppIfPending()
    }

    /** A link that opened the app waits in deeplink_prefs until the page can take it. */
    private fun storeDeepLink(intent: Intent?) {
        val link = intent?.data?.toString() ?: return
        getSharedPreferences("deeplink_prefs", Context.MODE_PRIVATE).edit().putString("pending_deeplink", link).apply()
    }
}
