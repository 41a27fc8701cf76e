/*
 * Sets up the process-wide services when the app starts and keeps the page's bridge so other code
 * can reach it. onCreate initialises LocalStorage first, because later steps read stored settings.
 * It then registers the activity counter, starts Firebase, promotes any staged live build before
 * the WebView can load, and starts live-build sync.
 */
package com.zaldeno.core.application

import android.app.Application
import androidx.work.Configuration
import com.google.firebase.FirebaseApp
import com.zaldeno.core.livebuild.LiveBuildSync
import unnamed.AppLifecycle
import unnamed.LiveBuildStorage
import unnamed.LocalStorage
import unnamed.WebAppInterface

class MyApplication : Application(), Configuration.Provider {

    /** The page's bridge, once WebViewFragment has created it. */
    var webAppInterface: WebAppInterface? = null
        private set

    override fun onCreate() {
        super.onCreate()
        LocalStorage.init(this)
        registerActivityLifecycleCallbacks(AppLifecycle)
        FirebaseApp.initializeApp(this)
        LiveBuildStorage.promoteStagedBuild(this)
        LiveBuildSync.startLiveBuild(this)
    }

    fun registerBridge(webAppInterface: WebAppInterface) {
        this.webAppInterface = webAppInterface
    }

    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()
}
