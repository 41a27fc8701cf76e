/*
 * Keeps one WebView in companion state so it can be created and loaded before any fragment exists,
 * then moves it into each fragment's container when that fragment's view is created.
 * preloadWebView builds and configures the WebView once: it wires the WebAppInterface, the chrome
 * and web clients, the native bridge and the registered JS modules. It then either loads the
 * requested URL or reuses the page already showing. The other companion functions pass refresh,
 * resume, deep-link, paywall and event signals to the page through webAppInterface, which is
 * lateinit and set only on first creation, so each of them checks isInitialized first. Modules
 * registered before the WebView exists wait in customJsInterfaces and are attached during
 * creation.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.webkit.WebViewAssetLoader
import com.zaldeno.core.R
import com.zaldeno.core.activity.MainActivity
import com.zaldeno.core.application.MyApplication
import com.zaldeno.core.webapp.BasWebChromeClient
import org.json.JSONObject
import java.io.File
import java.lang.ref.WeakReference

/**
 * Fragment that wraps the WebView and its setup.
 */
class WebViewFragment() : Fragment() {

	companion object {
		/**
		 * Serves the app's bundled assets under the bas.local domain; assigned only when the
		 * WebView is first created.
		 */
		var assetLoader: WebViewAssetLoader? = null

		@get:JvmStatic
		var customWebChromeClient: BasWebChromeClient? = null

		/**
		 * Gates resumeAppIfPending. It is recomputed from the existing view at each preload and
		 * set true in onViewCreated after the view is added to the container.
		 */
		var isWebViewAttachedAndVisible = false
		var lastRequestedBannerType: String? = null
		var offlineAssetLoader: WebViewAssetLoader? = null
		var pageCommitVisibleReceived = false
		var pageStartedTime = 0L

		/**
		 * Volatile so a placement written on one thread is seen by the reads in the main-thread
		 * runnable and in processPendingDeepLinks.
		 */
		@Volatile
		var pendingPaywallPlacement: String? = null

		/**
		 * Cleared only by resumeAppIfPending, right before the resume is delivered.
		 */
		var pendingResumeApp = false
		/**
		 * The single WebView shared by all fragment instances; created once in preloadWebView and
		 * reparented by each onViewCreated.
		 */
		var preloadedWebView: WebView? = null
		/**
		 * When true, the next preloadWebView loads its URL even if the page already shows it;
		 * reset to false whenever a load is started.
		 */
		var reloadOnNextPreload = false
		var showBanner = false
		var tapCount = 0
		var visibilityCheckRunnable: Runnable? = null
		var visibilityReloadAttempted = false
		/**
		 * Held weakly so the companion object does not keep a finished activity alive; refreshed
		 * by preloadWebView and onViewCreated.
		 */
		var weakActivity: WeakReference<Activity>? = null
		/**
		 * Assigned only inside the creation block of preloadWebView; every use below checks
		 * isInitialized or catches the uninitialized case.
		 */
		lateinit var webAppInterface: WebAppInterface

		/**
		 * Keyed by the JavaScript name. Insertion order is kept, so modules attach in registration
		 * order, and registering the same name again replaces the entry.
		 */
		val customJsInterfaces: LinkedHashMap<String, JsInterface> = LinkedHashMap()
		val basLocalPathHandlers: LinkedHashMap<String, (Uri) -> WebResourceResponse> = LinkedHashMap()
		val resetTapCountHandler = Handler(Looper.getMainLooper())
		/**
		 * Posted on resetTapCountHandler, which runs on the main looper, so tapCount is reset on
		 * the UI thread.
		 */
		val tapResetRunnable = Runnable { tapCount = 0 }
		val visibilityCheckHandler = Handler(Looper.getMainLooper())

		// Banner listener lists
		val onBannerHideListeners: MutableList<() -> Unit> = ArrayList()
		val onBannerShowListeners: MutableList<() -> Unit> = ArrayList()
		val onSmallBannerShowListeners: MutableList<() -> Unit> = ArrayList()
		val onSetBackgroundColorListeners: MutableList<(String) -> Unit> = ArrayList()
		val onEnterFullscreenListeners: MutableList<() -> Boolean> = ArrayList()
		val onExitFullscreenListeners: MutableList<() -> Boolean> = ArrayList()

		/**
		 * Asks the web app to refresh itself.
		 */
		@JvmStatic
		fun sendRefreshSignal() {
			AppLogger.info("[WebViewFragment] Sending refresh signal to the webbrowser.")
			// If the interface is not ready, the signal is only logged, not queued for later.
			if (::webAppInterface.isInitialized) {
				webAppInterface.refresh()
				return
			}
			Log.w("BAS (ZaldeNo)", "[WebViewFragment] webAppInterface not initialized yet, cannot send refresh signal")
		}

		/**
		 * Hands the activity to the WebApp interface, the chrome client and all modules.
		 */
		fun attachActivityToWebView(activity: BasActivity) {
			// Each target is optional. Only BasModuleV2 modules get onActivityAttached, which lets
			// modules see a recreated activity when onViewCreated calls this.
			if (::webAppInterface.isInitialized) {
				webAppInterface.attachActivity(activity)
			}
			customWebChromeClient?.attachActivity(activity)
			// Notify modules that activity is now attached
			for (module in customJsInterfaces.values) {
				if (module is BasModuleV2) {
					module.onActivityAttached(activity)
				}
			}
		}

		/**
		 * Registers a custom JS interface at runtime.
		 */
		fun registerCustomJsInterface(jsInterface: BasModuleV2) {
			val name = jsInterface.moduleName()
			val webView = preloadedWebView
			// With a live WebView the module is attached at once; a WebView exposes an object
			// added through addJavascriptInterface only after its next page load. Without a
			// WebView it is just stored, and preloadWebView attaches it on creation.
			if (webView != null) {
				AppLogger.info("[WebViewFragment] Adding custom javascript interface: $name")
				jsInterface.attachTo(webView)
				webView.addJavascriptInterface(jsInterface, name)
				(webView.context as? BasActivity)?.let {
					jsInterface.onActivityAttached(it)
				}
				ScriptInjector.attachModule(webView, jsInterface)
			} else {
				AppLogger.info("[WebViewFragment] Registering custom javascript interface: $name")
			}
			// Stored in both branches, so the module list logged at creation and
			// attachActivityToWebView include it.
			customJsInterfaces[name] = jsInterface
		}

		/**
		 * Process any pending deeplink that was stored but not sent to the WebView yet.
		 */
		fun processPendingDeepLinks(activity: Activity) {
			AppLogger.info("[WebViewFragment] Checking for pending deep links")

			// Skip processing while the Purchasely screen is visible
			if (PurchaselyManager.isShowing()) {
				AppLogger.info("[WebViewFragment] Purchasely is visible, skipping pending deeplink processing")
				return
			}

			var pendingDeepLink: String? = null

			try {
				// Reads the link stored under pending_deeplink; a read failure is logged and
				// treated like no link.
				val prefs = activity.getSharedPreferences("deeplink_prefs", Context.MODE_PRIVATE)
				pendingDeepLink = prefs.getString("pending_deeplink", null)
				AppLogger.info("Retrieved pending deep link: $pendingDeepLink")
			} catch (e: Exception) {
				Log.e("BAS (ZaldeNo)", "Error retrieving pending deep link", e)
			}

			if (pendingDeepLink != null) {
				AppLogger.info("[WebViewFragment] Found pending deep link, sending to WebView: $pendingDeepLink")

				// Send to WebView if available
				if (::webAppInterface.isInitialized) {
					// JSONObject.quote turns the link into a JSON string literal with escaped
					// quotes, so a value x"y is sent as "x\"y".
					webAppInterface.sendEvent("deeplink", JSONObject.quote(pendingDeepLink))

					// Clear after successfully sending to WebView
					try {
						val prefs = activity.getSharedPreferences("deeplink_prefs", Context.MODE_PRIVATE)
						prefs.edit().remove("pending_deeplink").apply()
						AppLogger.info("Cleared pending deep link")
					} catch (e: Exception) {
						Log.e("BAS (ZaldeNo)", "Error clearing pending deep link", e)
					}
				} else {
					Log.w("BAS (ZaldeNo)", "[WebViewFragment] WebAppInterface not initialized, cannot send deeplink")
				}
			} else {
				AppLogger.info("[WebViewFragment] No pending deep link found")
			}
			// The paywall placement is flushed independently of the deep-link outcome. The field
			// is nulled before sending, so each placement is delivered at most once.
			val placement = pendingPaywallPlacement
			if (placement != null && ::webAppInterface.isInitialized) {
				pendingPaywallPlacement = null
				webAppInterface.sendPaywallPlacement(placement)
			}
		}

		/**
		 * Checks whether the page's handleBasResponse function is defined.
		 */
		fun checkJsReady(callback: (Boolean) -> Unit) {
			// Without a WebView the callback gets false immediately.
			val webView = preloadedWebView ?: run {
				callback(false)
				return
			}
			try {
				// evaluateJavascript reports the result as JSON text, so a JavaScript true arrives
				// as the string "true"; anything else, including "null", counts as not ready.
				webView.evaluateJavascript(
					"(typeof handleBasResponse === 'function')"
				) { responseReady ->
					callback(responseReady == "true")
				}
			} catch (e: Exception) {
				Log.e("BAS (ZaldeNo)", "[WebViewFragment] Error checking JS readiness", e)
				callback(false)
			}
		}

		/**
		 * Returns null unless filesDir/offline_build/index.html exists. Otherwise it serves that
		 * directory at the root of the bas.offline domain; by default WebViewAssetLoader matches
		 * only https URLs.
		 */
		fun createOfflineAssetLoader(activity: Activity): WebViewAssetLoader? {
			val offlineDir = File(activity.filesDir, "offline_build")
			if (!File(offlineDir, "index.html").exists()) return null
			AppLogger.info("[WebViewFragment] Registering bas.offline asset loader for offline build")
			return WebViewAssetLoader.Builder()
				.setDomain("bas.offline")
				.addPathHandler("/", WebViewAssetLoader.InternalStoragePathHandler(activity, offlineDir))
				.build()
		}

		/**
		 * Called from MainActivity.onNewIntent() when the app is already running.
		 */
		fun onNewIntent(activity: MainActivity, intent: Intent?) {
		}

		/**
		 * Resume the app and notify the WebView with resume events.
		 */
		fun resumeAppIfPending() {
			// Each unmet condition returns with pendingResumeApp still true, so a later call, for
			// example from onViewCreated after attaching, delivers it. The flag is cleared just
			// before notifyResume, so a resume is sent once.
			if (!pendingResumeApp) return
			if (!isWebViewAttachedAndVisible) {
				AppLogger.info("[WebViewFragment] resumeApp pending - WebView not visible yet")
				return
			}
			// Defer resume while the Purchasely screen covers the WebView
			if (PurchaselyManager.isShowing()) {
				AppLogger.info("[WebViewFragment] resumeApp pending - Purchasely screen is covering the WebView")
				return
			}
			if (!::webAppInterface.isInitialized) {
				AppLogger.info("[WebViewFragment] resumeApp pending - webAppInterface not initialized yet")
				return
			}
			pendingResumeApp = false
			AppLogger.info("[WebViewFragment] \u26a0\ufe0f Notify our webview: Resume app")
			webAppInterface.notifyResume()
		}

		/**
		 * Check if WebView is currently on an error page.
		 */
		fun isOnErrorPage(): Boolean {
			// A missing WebView or a null URL counts as an error page. So reloadCurrentPage on a
			// WebView with no URL loads the start URL instead of calling reload().
			val currentUrl = preloadedWebView?.url ?: return true
			return currentUrl.contains("file:///android_asset/error.html") ||
					currentUrl == "about:blank"
		}

		/**
		 * Preloads the WebView with given URL, creating and configuring it on first use.
		 */
		fun preloadWebView(activity: Activity, url: String, onLoadedFn: () -> Unit) {
			try {
				AppLogger.info("[WebViewFragment] Start preloading the webview with URL $url")

				val currentWebView = preloadedWebView
				// Computed before any creation; on the first call there is no WebView yet, so the
				// value is false.
				isWebViewAttachedAndVisible = currentWebView != null && currentWebView.isAttachedToWindow && currentWebView.isShown
				AppLogger.info("[WebViewFragment] Preloading with isWebViewAttachedAndVisible=$isWebViewAttachedAndVisible")

				weakActivity = WeakReference(activity)

				// The whole configuration block runs only while preloadedWebView is null; later
				// calls only re-register listeners and decide whether to load.
				if (preloadedWebView == null) {
					AppLogger.info("[WebViewFragment] Creating new WebView.")
					val webView = WebView(activity)
					// Remote debugging of page contents follows CoreSdk.isDebugMode.
					WebView.setWebContentsDebuggingEnabled(CoreSdk.isDebugMode(activity))

					webView.settings.apply {
						javaScriptEnabled = true
						domStorageEnabled = true
						mediaPlaybackRequiresUserGesture = false
						mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
						allowFileAccess = true
						allowContentAccess = true
						allowUniversalAccessFromFileURLs = false
						allowFileAccessFromFileURLs = false
						// LOAD_NO_CACHE makes the WebView fetch from the network instead of the
						// HTTP cache.
						cacheMode = WebSettings.LOAD_NO_CACHE
						userAgentString = UserAgentProvider.userAgent(activity)
						setGeolocationEnabled(true)
						setGeolocationDatabasePath(activity.getDir("database", Context.MODE_PRIVATE).path)
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							WebSettingsHelper.applyApi26(webView.settings)
						}
						setSupportMultipleWindows(true)
						javaScriptCanOpenWindowsAutomatically = true
					}
					CookieManager.getInstance().setAcceptCookie(true)
					CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

					// Assigned before the rest of setup, so the background-colour listener and
					// registerCustomJsInterface can already see it.
					preloadedWebView = webView

					val attachedActivity = weakActivity?.get() ?: return

					offlineAssetLoader = createOfflineAssetLoader(attachedActivity)
					assetLoader = WebViewAssetLoader.Builder()
						.setDomain("bas.local")
						.addPathHandler("/", WebViewAssetLoader.AssetsPathHandler(attachedActivity))
						.build()

					// The activity must be a BasActivity; otherwise the cast throws, and the outer
					// catch logs the error.
					webAppInterface = WebAppInterface(
						attachedActivity as BasActivity,
						webView,
						WebAppInterfaceCallbacks()
					)

					(attachedActivity.application as? MyApplication)?.registerBridge(webAppInterface)

					// The same client instance also receives permission results through
					// onRequestPermissionsResult.
					customWebChromeClient = BasWebChromeClient(attachedActivity, webView)
					webView.webChromeClient = customWebChromeClient

					WebViewConfigurator.configure(webView)

					val bridgeInterface = webAppInterface
					// The lambda forwards each bridge call's method name, arguments and callback
					// to WebAppInterface.handle.
					NativeBridge.install(
						attachedActivity,
						webView,
						{ methodName, args, callback ->
							bridgeInterface.handle(methodName, args, callback)
						},
						NativeBridgeHandler(bridgeInterface)
					)

					AppLogger.info("[WebViewFragment] Adding javascript interface: BAS")
					// The page reaches the interface as the global BAS. The injected script then
					// sets BAS.modules to an empty array, ignoring any error.
					webView.addJavascriptInterface(webAppInterface, "BAS")

					ScriptInjector.inject(
						webView,
						"(function() { if (typeof BAS !== 'undefined') { try { BAS.modules = []; } catch (e) {} } })();",
						"BAS.modules"
					)

					// Report currently registered modules
					val list = customJsInterfaces.values.filterIsInstance<BasModuleV2>().joinToString { m -> m.moduleName() }
					AppLogger.debug("[BasModule] Modules: ${if (list.isEmpty()) "none" else list}")

					// Modules registered before creation are attached here in registration order.
					// Every one gets attachTo and addJavascriptInterface, but only BasModuleV2
					// instances also get the activity callback and script injection.
					for ((name, jsInterface) in customJsInterfaces) {
						AppLogger.info("[WebViewFragment] Adding javascript interface: $name")
						// Give module access to the webview if it needs it
						jsInterface.attachTo(webView)
						webView.addJavascriptInterface(jsInterface, name)
						if (jsInterface is BasModuleV2) {
							jsInterface.onActivityAttached(attachedActivity as BasActivity)
							ScriptInjector.attachModule(webView, jsInterface)
						}
					}

					// BasWebViewClient calls onLoadedFn when the page loads
					webView.webViewClient = BasWebViewClient(attachedActivity, activity, onLoadedFn)

					// Returning false consumes no touch event, so the WebView handles touches
					// normally.
					webView.setOnTouchListener { _, _ -> false }
				}

				AppLogger.info("[WebViewFragment] Registering listeners.")

				// Clear all banner listeners before re-registering to prevent accumulation
				onBannerShowListeners.clear()
				onSmallBannerShowListeners.clear()
				onBannerHideListeners.clear()
				onSetBackgroundColorListeners.clear()
				onEnterFullscreenListeners.clear()
				onExitFullscreenListeners.clear()

				// Big banner shown listener
				val bannerShowListener: () -> Unit = {
					showBanner = true
				}
				if (!onBannerShowListeners.contains(bannerShowListener)) {
					onBannerShowListeners.add(bannerShowListener)
				}

				// Small banner shown listener
				val smallBannerShowListener: () -> Unit = {
					showBanner = true
				}
				if (!onSmallBannerShowListeners.contains(smallBannerShowListener)) {
					onSmallBannerShowListeners.add(smallBannerShowListener)
				}

				// Banner hide listener
				val bannerHideListener: () -> Unit = {
					showBanner = false
				}
				if (!onBannerHideListeners.contains(bannerHideListener)) {
					onBannerHideListeners.add(bannerHideListener)
				}

				// Set banner background color listener
				val backgroundColorListener: (String) -> Unit = { color ->
					preloadedWebView?.setBackgroundColor(Color.parseColor(color))
				}
				if (!onSetBackgroundColorListeners.contains(backgroundColorListener)) {
					onSetBackgroundColorListeners.add(backgroundColorListener)
				}

				// Fullscreen listeners
				val enterFullscreenListener: () -> Boolean = {
					true
				}
				if (!onEnterFullscreenListeners.contains(enterFullscreenListener)) {
					onEnterFullscreenListeners.add(enterFullscreenListener)
				}

				val exitFullscreenListener: () -> Boolean = {
					true
				}
				if (!onExitFullscreenListeners.contains(exitFullscreenListener)) {
					onExitFullscreenListeners.add(exitFullscreenListener)
				}

				// Skip loading when no reload is forced and the WebView is already on this exact URL
				if (!reloadOnNextPreload && preloadedWebView != null) {
					if (preloadedWebView?.url == url) {
						AppLogger.info("[WebViewFragment] Webview is already loaded with url $url, lets call pageLoaded()")
						onLoadedFn()
					} else {
						reloadOnNextPreload = false
						AppLogger.info("[WebViewFragment] Start loading url: $url")
						preloadedWebView?.loadUrl(url)
					}
				} else {
					reloadOnNextPreload = false
					AppLogger.info("[WebViewFragment] Start loading url: $url")
					preloadedWebView?.loadUrl(url)
				}
			} catch (e: Exception) {
				Log.e("BAS (ZaldeNo)", "[WebViewFragment] Error preloading WebView: ${e.message}", e)
			}
		}

		/**
		 * Reloads the current page.
		 * If currently on an error page, loads the app start URL instead.
		 */
		fun reloadCurrentPage() {
			// visibilityReloadAttempted is reset so a later visibility check can try a reload
			// again.
			preloadedWebView?.let { webView ->
				visibilityReloadAttempted = false
				if (isOnErrorPage()) {
					// Don't reload error page - navigate to app start URL instead
					weakActivity?.get()?.let { activity ->
						val appUrl = CoreSdk.resolveStartUrl(activity)
						AppLogger.info("[WebViewFragment] On error page (${webView.url}) - loading app URL instead: $appUrl")
						webView.loadUrl(appUrl)
					}
				} else {
					AppLogger.info("[WebViewFragment] Reloading current page: ${webView.url}")
					webView.reload()
				}
			}
		}

		/**
		 * Requests a native Purchasely paywall for the given placement ID.
		 * The placement is stored and sent to the page once the WebApp interface exists.
		 *
		 * @param placementId The Purchasely placement ID
		 */
		fun requestNativePaywall(placementId: String, closeAfterPurchase: Boolean) {
			AppLogger.info("[WebViewFragment] Native paywall requested: $placementId")

			// Store pending paywall for later display
			pendingPaywallPlacement = placementId

			// With closeAfterPurchase true nothing is posted. The placement waits until
			// processPendingDeepLinks runs.
			if (closeAfterPurchase) {
				return
			}

			// Use Handler to ensure we're on main thread
			Handler(Looper.getMainLooper()).post {
				// The runnable re-reads the field, so a placement already sent and cleared by
				// processPendingDeepLinks is not sent twice.
				val placement = pendingPaywallPlacement
				if (placement != null && ::webAppInterface.isInitialized) {
					pendingPaywallPlacement = null
					webAppInterface.sendPaywallPlacement(placement)
				}
			}
		}

		/**
		 * Sends an event to the WebView via sendEvent().
		 * The event is dropped if there is no page yet.
		 *
		 * @param eventName The event name
		 * @param dataJson The event data as JSON string
		 */
		fun sendEventToWebView(eventName: String, dataJson: String) {
			// Dropped events are not queued; only a log line remains.
			if (::webAppInterface.isInitialized) {
				webAppInterface.sendEvent(eventName, dataJson)
			} else {
				AppLogger.info("[WebViewFragment] No page yet, dropping $eventName")
			}
		}

		/**
		 * Sends a page-scoped event to the WebView, bound to the current page.
		 * If no WebView exists yet, the event is dropped.
		 *
		 * @param eventName The event name
		 */
		fun sendPageEvent(eventName: String) {
			if (::webAppInterface.isInitialized) {
				webAppInterface.sendPageEvent(eventName)
				return
			}
			Log.w("BAS (ZaldeNo)", "[WebViewFragment] No WebView yet, dropped an event for the page")
		}

		/**
		 * Force synchronization of WebView cookies to persistent storage.
		 */
		fun flushCookies() {
			try {
				AppLogger.info("[WebViewFragment] Flushing cookies to persistent storage")
				// CookieManager.flush writes cookies held in memory to persistent storage.
				CookieManager.getInstance().flush()
			} catch (e: Exception) {
				Log.e("BAS (ZaldeNo)", "[WebViewFragment] Failed to sync cookies: ${e.message}", e)
			}
		}
	}

	private lateinit var webViewContainer: ViewGroup
	/**
	 * Used only when this fragment has to create the WebView itself; if it is null,
	 * CoreSdk.resolveStartUrl provides the URL.
	 */
	private var url: String? = null

	constructor(url: String?) : this() {
		this.url = url
	}

	/**
	 * Navigates to the given URL, or refreshes if already on that URL.
	 */
	fun navigateTo(url: String) {
		AppLogger.info("[WebViewFragment] We want to navigate to $url")
		visibilityReloadAttempted = false
		// This is a substring test. Example: a current URL ending in /home?tab=2 contains /home,
		// so navigating to /home sends a refresh signal instead of loading.
		if (preloadedWebView?.url?.contains(url) == true) {
			AppLogger.info("[WebViewFragment] The url is already " + url + ", it is: " + preloadedWebView?.url + ". Sending refresh event instead.")
			sendRefreshSignal()
			return
		}
		AppLogger.info("[WebViewFragment] Loading url: " + url + ", (current url: " + preloadedWebView?.url + ")")
		val activity = activity
		// The load is posted to the UI thread and skipped when the activity is null or destroyed.
		if (activity != null && !activity.isDestroyed) {
			activity.runOnUiThread { preloadedWebView?.loadUrl(url) }
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.fragment_webview, container, false)
	}

	override fun onDestroyView() {
		super.onDestroyView()
		// Removes any pending visibility check so it cannot run against a view that no longer
		// exists.
		visibilityCheckRunnable?.let { visibilityCheckHandler.removeCallbacks(it) }
		try {
			// The catch covers the lateinit case where no WebView was ever created, for example
			// when preloadWebView failed.
			webAppInterface.release()
		} catch (e: UninitializedPropertyAccessException) {
			// No WebApp interface was created yet
		}
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		// Permission results are passed to the chrome client, which owns the WebView's permission
		// requests.
		customWebChromeClient?.handlePermissions(requestCode, permissions, grantResults)
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		// The WebView's state is not written into the bundle; the WebView survives in companion
		// state instead.
		AppLogger.info("[WebViewFragment] Skipping WebView state saving to prevent TransactionTooLargeException")
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		webViewContainer = view.findViewById(R.id.webview_container)

		// Set activity references
		weakActivity = WeakReference(requireActivity())
		(requireActivity() as? BasActivity)?.let { activity ->
			attachActivityToWebView(activity)
		}

		// Attach existing WebView
		AppLogger.info("[WebViewFragment] Attaching preloaded WebView.")
		// Attaching above goes first, so modules and the interface know the current activity
		// before any creation or resume.
		val activity = getActivity() ?: return
		if (preloadedWebView == null) {
			val urlToLoad = this.url ?: CoreSdk.resolveStartUrl(activity)
			Log.w("BAS (ZaldeNo)", "[WebViewFragment] Preloaded WebView is null. Creating it now with $urlToLoad")
			// The result is checked because preloadWebView logs its exceptions instead of
			// throwing.
			preloadWebView(activity, urlToLoad) { AppLogger.info("Called preloadWebView() now pageLoaded") }
			if (preloadedWebView == null) {
				Log.e("BAS (ZaldeNo)", "[WebViewFragment] WebView creation failed, nothing to attach")
				return
			}
		}

		preloadedWebView?.let { webView ->
			webView.layoutParams = ConstraintLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
			webView.visibility = View.VISIBLE

			// remove from previous parent
			(webView.parent as? ViewGroup)?.removeView(webView)
			webViewContainer.addView(webView)
			isWebViewAttachedAndVisible = true
			AppLogger.info("[WebViewFragment] WebView attached to view hierarchy - visibility checking enabled")
			// Now that isWebViewAttachedAndVisible is true, any resume deferred for visibility can
			// be delivered.
			resumeAppIfPending()
		}
	}
}
