/*
 * Runs the app's splash screen and drives the whole cold-start sequence until the WebView takes
 * over. onViewCreated starts a watchdog and then initializeApp. initializeApp checks the network,
 * waits for the install referrer, may register early and starts the SDK. It then either shows
 * consent and the Purchasely onboarding or runs the sequential runStartupFlow, and both paths end
 * in waitForWebViewAndNavigate or navigateToWebView. Companion flags are shared by every instance
 * in the process and let onResume, the watchdog and a second instance decide whether to step in.
 * Consent screen time is left out of the watchdog's elapsed time through a nestable pause counter,
 * and startup marks are collected along the way and reported once per process.
 */
package unnamed

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.zaldeno.core.activity.MainActivity
import com.zaldeno.core.views.SplashColors
import io.purchasely.ext.presentation.PLYPresentationBase
import io.purchasely.ext.presentation.PLYPresentationType
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Splash screen shown while the app starts.
 *
 * What it does:
 * - Checks the network and waits for the install referrer
 * - Registers the device and starts the SDK (with timeouts)
 * - Shows the consent screen and, when available, the Purchasely onboarding
 * - Downloads the offline build package when enabled
 * - Preloads the WebView and navigates to it once the page's JavaScript is ready
 */
class LoadingFragment : Fragment() {

    /**
     * Start URL override read by preloadWebView after its explicit argument and before the
     * resolved start URL.
     */
    private var url: String? = null
    private lateinit var appUpdateChecker: AppUpdateChecker
    /**
     * Per-instance guard set in onViewCreated so a recreated view on the same fragment does not
     * start a second initialization; onResume also requires it before forcing navigation.
     */
    private var isInitialized = false
    /**
     * Set once navigation has been forced by navigateToMainAppSafely or done in native startup;
     * afterwards preloadWebView does nothing and navigateToWebView only marks initialization
     * complete.
     */
    private var isNavigatingToWebView = false
    /**
     * Stays false until the end of the first onResume, so stuck-state recovery only runs on later
     * resumes, after returning from the background.
     */
    private var hasResumedOnce = false
    private lateinit var progressUpdater: ProgressUpdater
    /**
     * Kept so onDestroy and the stalled-loading dialog's retry can cancel the running download;
     * cleared in the download's finally block.
     */
    private var activeBuildDownloadTask: BuildDownloadTask? = null
    /**
     * Set when consent was handled inside registerEarlyIfBillingModeUnknown, so hasConsent reports
     * true even before anything is stored and the consent screen is not shown a second time.
     */
    private var consentHandledEarly = false
    /**
     * Preload started in initializeApp for a returning install. When non-null, runStartupFlow
     * reuses it, skips the build download and does not wait for register, and the timing event
     * reports returning=1.
     */
    private var earlyPreload: Deferred<Unit>? = null
    /**
     * Register started before the onboarding choice; runStartupFlow awaits this one without a
     * timeout instead of registering again.
     */
    private var earlyRegister: CompletableDeferred<Unit>? = null
    /**
     * Records that the onboarding pending flag was already set for the returning-install preload,
     * so the native billing branch does not set it again.
     */
    private var nativeOnboardingRequested = false
    /**
     * Marks the native billing path; only then does navigateToWebView set the navigation guard and
     * clear the loading flag itself.
     */
    private var nativeStartup = false
    /**
     * Reported as onboarding=1 in the startup timing event.
     */
    private var purchaselyOnboardingShown = false

    /**
     * Wall-clock time of the last sign of loading progress, refreshed by the download listener and
     * by WebView progress changes; waitForWebViewAndNavigate asks the user once it is 30 s old.
     */
    @Volatile
    private var lastLoadingProgressTime = 0L

    /**
     * Coroutine scope that is cancelled on destroy.
     * SupervisorJob allows child coroutines to fail independently.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * All values are milliseconds. BILLING_MODE_WAIT_MS caps the early register, and
     * SDK_INIT_TIMEOUT_MS is the shared budget for early register plus SDK start, measured from
     * init start. SAFETY_TIMEOUT_MS drives the watchdog, and RETURNING_REGISTER_WAIT_MS caps the
     * register wait when stored settings can be used. A start URL beginning with
     * OFFLINE_BUILD_URL_PREFIX is treated as a locally available build.
     */
    companion object {
        private const val BILLING_MODE_WAIT_MS = 10000L
        private const val OFFLINE_BUILD_URL_PREFIX = "https://bas.offline"
        private const val ONBOARDING_RESERVE_MS = 5000L
        private const val RETURNING_REGISTER_WAIT_MS = 2000L
        private const val SAFETY_TIMEOUT_MS = 20000L
        private const val SDK_INIT_TIMEOUT_MS = 15000L

        // Process-wide state shared by every instance. The completion flag stops the watchdog from
        // forcing navigation, the loading flag makes a second instance hand off instead of loading
        // again, and the download flag holds off both the watchdog and onResume recovery.
        @Volatile
        private var isInitializationComplete = false
        @Volatile
        private var isLoadingInProgress = false
        @Volatile
        private var isBuildDownloading = false

        // Startup timing: timestamps (ms since process start) recorded along the launch path,
        // reported once as the startup timing event.
        private val startupMarks = linkedMapOf<String, Long>()
        // Makes reportStartupTiming send its event at most once per process, whichever navigation
        // path comes first.
        @Volatile
        private var startupTimingReported = false

        // Stores the time since process start under name; putIfAbsent keeps the first value, so a
        // mark reached again by a later path keeps its earliest time.
        private fun recordStartupMark(name: String) {
            synchronized(startupMarks) {
                startupMarks.putIfAbsent(name, SystemClock.elapsedRealtime() - android.os.Process.getStartElapsedRealtime())
            }
        }

        /**
         * Centralized setter for isLoadingInProgress with logging
         */
        private fun setLoadingFlag(value: Boolean) {
            isLoadingInProgress = value
            AppLogger.d("[LoadingFragment] setLoadingInProgress = $value")
        }

        /**
         * Formats a size given in KB, as MB with one decimal place from 1024 KB on.
         */
        private fun formatSize(kb: Long): String {
            // Example: 1536 KB gives "1.5 MB" and 512 KB gives "512 KB"; String.format uses the
            // default locale, so the decimal separator can be a comma.
            return if (kb >= 1024) {
                String.format("%.1f MB", kb / 1024.0)
            } else {
                "$kb KB"
            }
        }
    }

    /**
     * Answers from StalledLoadingDialog as handled in waitForWebViewAndNavigate: LOADED navigates
     * at once, RETRY reloads the page or cancels a running build download, and WAIT only restarts
     * the 30 s stall clock.
     */
    enum class LoadingChoice {
        WAIT,
        RETRY,
        LOADED
    }

    /**
     * Only applies the SplashColors theme to the background, the progress bar and the three text
     * views; text, icon and progress are filled in by onViewCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_splash, container, false)

        val splashColors = SplashColors.forContext(view.context)
        view.background = splashColors.background()

        val progressBar = view.findViewById<ProgressBar>(R.id.progressBar2)
        progressBar.progressDrawable = splashColors.progressDrawable(view.resources)

        val appTitleView = view.findViewById<TextView>(R.id.appNameTextView)
        appTitleView.setTextColor(splashColors.titleColor())

        val versionTextView = view.findViewById<TextView>(R.id.appVersionTextView)
        versionTextView.setTextColor(splashColors.versionColor())

        val statusTextView = view.findViewById<TextView>(R.id.statusTextView)
        statusTextView.setTextColor(splashColors.statusColor())

        return view
    }

    /**
     * Clearing the process-wide loading flag lets a later LoadingFragment initialize instead of
     * handing off. Cancelling scope stops the safety watchdog, while lifecycleScope work ends with
     * the fragment's lifecycle.
     */
    override fun onDestroy() {
        super.onDestroy()

        // Cancel active build download if fragment is destroyed
        activeBuildDownloadTask?.let {
            AppLogger.d("[LoadingFragment] onDestroy - Cancelling active build download")
            it.cancel()
            activeBuildDownloadTask = null
        }

        // Cancel all coroutines in this scope
        scope.cancel()

        // Clear the loading flag when fragment is destroyed
        setLoadingFlag(false)
        AppLogger.d("[LoadingFragment] onDestroy - Reset loading flag")
    }

    /**
     * Clears the loading flag when the fragment is detached from its activity.
     */
    override fun onDetach() {
        super.onDetach()
        setLoadingFlag(false)
        AppLogger.d("[LoadingFragment] onDetach - Reset loading flag")
    }

    override fun onResume() {
        super.onResume()
        AppLogger.d("[LoadingFragment] onResume called (hasResumedOnce=$hasResumedOnce)")

        // Don't navigate away while a Purchasely screen is shown on top of the splash,
        // unless Purchasely allows it.
        if (PurchaselyManager.isShowing() && !PurchaselyManager.allowsResumeNavigation("LoadingFragment.onResume")) {
            AppLogger.d("[LoadingFragment] Skipping stuck state recovery - Purchasely is visible")
            return
        }

        // Recovery needs a later resume, initialization begun in this instance, loading still
        // flagged, no navigation yet and no build download running; it then forces the hand-off
        // through navigateToMainAppSafely.
        if (hasResumedOnce && isInitialized && !isNavigatingToWebView && isLoadingInProgress && !isBuildDownloading) {
            Log.w("BAS (ZaldeNo)", "[LoadingFragment] 🔧 resuming from background in stuck state - forcing navigation to main app")
            navigateToMainAppSafely()
        } else if (hasResumedOnce && isBuildDownloading) {
            AppLogger.d("[LoadingFragment] Skipping stuck state recovery - build download is in progress")
        }

        // Set after the checks, so the first resume after creation never counts as a return from
        // background.
        hasResumedOnce = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Prevent duplicate initialization
        if (isInitialized) {
            Log.w("BAS (ZaldeNo)", "[LoadingFragment] Already initialized, skipping duplicate initialization")
            return
        }

        // Check if another instance is already loading
        if (isLoadingInProgress) {
            // The flag is shared across instances, so a fragment created while another is still
            // loading goes straight to the WebView and leaves the loading to the first one.
            Log.w("BAS (ZaldeNo)", "[LoadingFragment] Another instance is already loading, finishing this one")
            // Hand over to the WebView instead of loading a second time
            (activity as? MainActivity)?.navigateToWebViewFragment(null)
            return
        }

        // Both guards are set before any suspension, so a repeated onViewCreated or a second
        // instance arriving later already sees them.
        isInitialized = true
        setLoadingFlag(true)

        AppLogger.d("[LoadingFragment] Starting initialization")

        // Don't cover Purchasely with our loading UI.
        if (!PurchaselyManager.isShowing()) {
            (activity as? MainActivity)?.showLoadingScreen()
        }

        val appIconView = view.findViewById<ImageView>(R.id.appIconView)
        val appContext = requireActivity().applicationContext
        try {
            // Any exception while fetching or rounding the icon is logged and leaves the ImageView
            // as inflated.
            val iconDrawable = CoreSdk.appIcon(appContext)
            // Round the icon's corners when it is a usable bitmap.
            if (iconDrawable is BitmapDrawable && iconDrawable.bitmap != null && !iconDrawable.bitmap.isRecycled && iconDrawable.bitmap.width > 0) {
                val rounded = RoundedBitmapDrawableFactory.create(appContext.resources, iconDrawable.bitmap)
                // Corner radius is a sixth of the bitmap width, so a 192 px icon gets 32 px
                // corners; a drawable that is not a usable bitmap is shown unrounded.
                rounded.cornerRadius = iconDrawable.bitmap.width / 6f
                appIconView.setImageDrawable(rounded)
            } else {
                appIconView.setImageDrawable(iconDrawable)
            }
        } catch (e: Exception) {
            Log.w("BAS (ZaldeNo)", "[LoadingFragment] Failed to set rounded app icon", e)
        }

        view.findViewById<TextView>(R.id.appNameTextView).text = appContext.applicationInfo.loadLabel(
            appContext.packageManager
        )

        // Show the app's versionName.
        val versionTextView = view.findViewById<TextView>(R.id.appVersionTextView)
        // Shows "v" plus versionName, for example "v2.3.1"; a null or blank name or a failed
        // lookup leaves the text empty.
        versionTextView.text = try {
            @Suppress("DEPRECATION")
            appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName?.takeIf { it.isNotBlank() }?.let { "v$it" } ?: ""
        } catch (e: Exception) {
            Log.w("BAS (ZaldeNo)", "[LoadingFragment] Could not read the app version for the splash", e)
            ""
        }

        val progressBar = view.findViewById<ProgressBar>(R.id.progressBar2)
        val statusTextView = view.findViewById<TextView>(R.id.statusTextView)
        // Initialize ProgressUpdater
        progressUpdater = ProgressUpdater(progressBar, statusTextView)
        // progressUpdater and appUpdateChecker are lateinit and must be set before initializeApp
        // runs, because later steps use them without an isInitialized check; only showOfflineState
        // and navigateToMainAppSafely check.
        appUpdateChecker = AppUpdateChecker(requireActivity())

        if (isAdded) {
            // The bar runs 0-10 here and then steps through 10-30, 30-40, 40-55, 55-70, 70-80 and
            // 80-95 as later steps finish; 95 is the highest value set in this class.
            progressUpdater.animateProgress(0, 10, getString(R.string.initializing_application))
        } else {
            Log.w("BAS (ZaldeNo)", "[LoadingFragment] Fragment is not attached. Skipping progress update.")
        }

        lifecycleScope.launch {
            // Resets the pause accounting and starts the clock that elapsedInitMs, the watchdog
            // and the SDK budgets all measure from.
            synchronized(safetyPauseLock) {
                safetyPauseDepth = 0
                safetyPausedMs = 0L
            }
            initStartedAt = SystemClock.elapsedRealtime()
            // Runs in scope rather than lifecycleScope, so onDestroy's scope.cancel stops it. Each
            // delay sleeps the remaining budget, but elapsedInitMs stops growing while consent is
            // open, so the loop sleeps again. With 8 s of consent time the watchdog fires about 28
            // s after start.
            scope.launch {
                // Safety watchdog: leave the splash if startup takes too long (consent UI time excluded)
                while (elapsedInitMs() < SAFETY_TIMEOUT_MS) {
                    delay(SAFETY_TIMEOUT_MS - elapsedInitMs())
                }
                // Skipped once navigateToWebView has marked completion, while a build download
                // runs or while a Purchasely screen that holds navigation back is shown; otherwise
                // navigation is forced even if the page is not ready.
                if (!isInitializationComplete && !isBuildDownloading &&
                    !(PurchaselyManager.isShowing() && !PurchaselyManager.allowsResumeNavigation("LoadingFragment.watchdog"))
                ) {
                    navigateToMainAppSafely()
                }
            }
            // Runs in lifecycleScope, so it is cancelled with the fragment and separately from the
            // watchdog.
            initializeApp()
        }
    }

    /**
     * Preloads the WebView with the given URL (or the resolved start URL) and waits until it has loaded.
     */
    private suspend fun preloadWebView(targetUrl: String?) {
        // Once navigation has happened, a new preload would replace the page the user already
        // sees, so this returns at once.
        if (isNavigatingToWebView) {
            AppLogger.d("[LoadingFragment] App already shown, not switching to $targetUrl")
            return
        }
        AppLogger.d("[LoadingFragment] start preloadWebView")
        recordStartupMark("preload_ms")
        val loaded = CompletableDeferred<Unit>()
        // URL priority is the explicit argument, then the url field, then the resolved start URL.
        // With no context or activity the function returns without waiting, so callers awaiting it
        // continue at once.
        val startUrl = targetUrl ?: url ?: CoreSdk.resolveStartUrl(context ?: return)
        // Adds the marker as a new query (?preloading=1), or as an extra parameter (&preloading=1)
        // when the URL already has a query.
        val preloadUrl = startUrl + if (startUrl.contains("?")) "&preloading=1" else "?preloading=1"
        val hostActivity = activity ?: return
        WebViewFragment.preloadWebView(hostActivity, preloadUrl) { loaded.complete(Unit) }
        // Suspends until WebViewPreloader calls back, with no timeout. runStartupFlow never awaits
        // this Deferred; waitForWebViewAndNavigate only checks whether it has completed.
        loaded.await()
    }

    /**
     * When the billing mode is still unknown, registers the device before the onboarding choice,
     * waiting at most the remaining billing-mode budget.
     */
    private suspend fun registerEarlyIfBillingModeUnknown(context: Context) {
        // Skipped when the billing mode is known, the device is registered, a bearer token is
        // stored, or the SDK budget is already spent.
        if (BillingMode.isKnown()) return
        if (UserSession.isRegistered(context)) return
        val token = LocalStorage.getString("bearer_token", null)
        if (!token.isNullOrEmpty()) return
        // Budget = min(10000, 15000 - elapsed). At 7000 ms elapsed this is 8000 ms; at 16000 ms it
        // is negative and the early register is skipped.
        if (minOf(BILLING_MODE_WAIT_MS, SDK_INIT_TIMEOUT_MS - elapsedInitMs()) <= 0L) return

        // On a first launch that requires consent, consent comes before the register and is
        // awaited here. Its time does not count against the budget, because showConsentScreen
        // pauses elapsedInitMs.
        if (!hasConsent() && CoreSdk.isFirstLaunch(context) && ConsentManager.isConsentRequired(context)) {
            AppLogger.d("[LoadingFragment] First launch - consent before the early register")
            val consent = CompletableDeferred<Unit>()
            showConsentScreen(consent)
            consent.await()
            consentHandledEarly = true
        }

        // Recomputed after consent, since the work before it may have used more of the budget.
        val waitMs = minOf(BILLING_MODE_WAIT_MS, SDK_INIT_TIMEOUT_MS - elapsedInitMs())
        if (waitMs <= 0L || !isAdded) return
        val hostActivity = activity as? AppCompatActivity ?: return

        val register = CompletableDeferred<Unit>()
        // Stored before the register call, so runStartupFlow finds it even if this wait times out
        // and then awaits the same completion without a timeout.
        earlyRegister = register
        AppLogger.d("[LoadingFragment] Billing mode unknown - registering before the onboarding choice (max ${waitMs}ms)")
        CoreSdk.registerDevice(hostActivity) { register.complete(Unit) }
        // A timeout only stops waiting here; the register keeps running and its callback still
        // completes earlyRegister.
        if (withTimeoutOrNull(waitMs) { register.await() } == null) {
            AppLogger.d("[LoadingFragment] Register not back within ${waitMs}ms - Purchasely onboarding, register continues")
        }
    }

    /**
     * Main initialization: network check, install referrer, register, SDK start,
     * then either the sequential flow or consent + Purchasely onboarding.
     */
    private suspend fun initializeApp() {
        if (!isAdded) {
            Log.w("BAS (ZaldeNo)", "[LoadingFragment] Fragment not attached, aborting initialization")
            return
        }
        val context = requireContext()

        // Runs the network check on IO. Without network, a start URL under the offline build
        // prefix starts straight from local assets; otherwise the splash shows the offline state
        // and initialization stops before any SDK work.
        val online = withContext(Dispatchers.IO) { NetworkUtils.isNetworkAvailable(context) }
        if (!online) {
            if (CoreSdk.resolveStartUrl(context).startsWith(OFFLINE_BUILD_URL_PREFIX)) {
                AppLogger.d("[LoadingFragment] No network but an offline build is available - starting from local assets")
                withContext(Dispatchers.Main) { navigateToWebView() }
                return
            }
            Log.w("BAS (ZaldeNo)", "[LoadingFragment] No network before SDK init - not waiting on doomed requests")
            withContext(Dispatchers.Main) { showOfflineState() }
            return
        }

        // Returning install: start the WebView preload right away
        if (CoreSdk.hasStoredSettings() && BillingMode.isKnown() && hasConsent() &&
            !LocalStorage.getBoolean("build_package_enabled", false)
        ) {
            // A returning install has stored settings, a known billing mode, consent and no build
            // package, and its preload starts before the referrer and SDK steps. With native
            // billing and no skip flag, the onboarding flag is set on the preloader first so the
            // page receives it.
            if (BillingMode.isNative(context) && !LocalStorage.getBoolean("skip_onboarding_paywall", false)) {
                WebViewPreloader.setPendingFlag("onboarding", true)
                nativeOnboardingRequested = true
            }
            val startUrl = CoreSdk.resolveStartUrl(context)
            AppLogger.d("[LoadingFragment] Returning install - preloading $startUrl right away")
            // async in lifecycleScope lets the preload run alongside the rest of initialization,
            // and runStartupFlow later reuses it.
            earlyPreload = lifecycleScope.async { preloadWebView(startUrl) }
        }

        AppLogger.d("[LoadingFragment] Awaiting install referrer (register and Purchasely attributes need it)")
        val referrerDone = CompletableDeferred<Unit>()
        // The labelled run lets a missing context skip the wait, and an exception from fetch
        // completes referrerDone so the await does not block on it.
        run awaitReferrer@{
            try {
                val referrerContext = getContext() ?: return@awaitReferrer
                InstallReferrerHelper.fetch(referrerContext) { referrerDone.complete(Unit) }
            } catch (e: Exception) {
                Log.e("BAS (ZaldeNo)", "[LoadingFragment] Error processing install referrer: ${e.message}")
                referrerDone.complete(Unit)
            }
            referrerDone.await()
        }
        recordStartupMark("referrer_ms")

        registerEarlyIfBillingModeUnknown(context)
        // Marks are taken after each step, so the timing event shows when referrer, early register
        // and SDK start finished, measured from process start.
        recordStartupMark("billing_ms")

        // Native billing starts the SDK in CoreSdk.backgroundScope without waiting and counts it
        // as started. Otherwise the start gets what remains of the 15 s budget but at least 1 s,
        // so at 14500 ms elapsed it still gets 1000 ms. A null result means the timeout was hit.
        val sdkResult: Result<Unit>? = if (BillingMode.isNative(context)) {
            AppLogger.d("[LoadingFragment] Native billing - not waiting for Purchasely")
            val applicationContext = context.applicationContext
            CoreSdk.backgroundScope.launch { CoreSdk.start(applicationContext) }
            Result.success(Unit)
        } else {
            val remainingMs = SDK_INIT_TIMEOUT_MS - elapsedInitMs()
            withTimeoutOrNull(if (remainingMs >= 1000L) remainingMs else 1000L) { CoreSdk.start(context) }
        }
        val sdkStarted = sdkResult != null && sdkResult.isSuccess
        recordStartupMark("sdk_ms")

        // When the SDK did not start, an offline build still starts locally; otherwise an internet
        // access check decides between the offline state and continuing without Purchasely.
        if (!sdkStarted) {
            Log.w("BAS (ZaldeNo)", "[LoadingFragment] ZaldeNo.start() failed or timed out (timedOut=${sdkResult == null})")
            if (CoreSdk.resolveStartUrl(context).startsWith(OFFLINE_BUILD_URL_PREFIX)) {
                AppLogger.d("[LoadingFragment] Offline build available - starting from local assets")
                withContext(Dispatchers.Main) { navigateToWebView() }
                return
            }
            val hasInternet = withContext(Dispatchers.IO) { NetworkUtils.hasInternetAccess(context) }
            if (!hasInternet) {
                withContext(Dispatchers.Main) { showOfflineState() }
                return
            }
            Log.w("BAS (ZaldeNo)", "[LoadingFragment] Device is online - continuing initialization without Purchasely")
        }

        if (isAdded) {
            withContext(Dispatchers.Main) {
                progressUpdater.animateProgress(10, 30, getString(R.string.initializing_application))
            }
        } else {
            Log.w("BAS (ZaldeNo)", "[LoadingFragment] Fragment is not attached. Skipping progress update.")
        }

        // The skip flag is one-shot: it is cleared here, so only this start skips the onboarding
        // paywall.
        val skipOnboarding = LocalStorage.getBoolean("skip_onboarding_paywall", false)
        if (skipOnboarding) {
            AppLogger.d("[LoadingFragment] Onboarding skipped (flag set) \u2014 falling back to sequential flow")
            LocalStorage.putBoolean("skip_onboarding_paywall", false)
            // In every sequential branch the consent screen runs in its own coroutine, so
            // register, download and preload continue while the user decides; runStartupFlow
            // awaits consent only just before it waits for the page.
            val consent = CompletableDeferred<Unit>()
            if (hasConsent()) {
                AppLogger.d("[LoadingFragment] Consent already stored, skipping consent screen")
                consent.complete(Unit)
            } else {
                lifecycleScope.launch { showConsentScreen(consent) }
            }
            runStartupFlow(consent)
            return
        }

        // Native billing never shows Purchasely here; the onboarding flag goes to the page
        // instead, unless the returning-install branch already set it.
        if (BillingMode.isNative(context)) {
            AppLogger.d("[LoadingFragment] Native billing \u2014 onboarding paywall goes to the page, sequential flow")
            if (!nativeOnboardingRequested) {
                WebViewPreloader.setPendingFlag("onboarding", true)
            }
            nativeStartup = true
            val consent = CompletableDeferred<Unit>()
            if (hasConsent()) {
                AppLogger.d("[LoadingFragment] Consent already stored, skipping consent screen")
                consent.complete(Unit)
            } else {
                lifecycleScope.launch { showConsentScreen(consent) }
            }
            runStartupFlow(consent)
            return
        }

        // Without a started SDK there is nothing to prefetch, so the sequential flow runs.
        if (!sdkStarted) {
            AppLogger.d("[LoadingFragment] Purchasely did not start - no onboarding to fetch, sequential flow")
            val consent = CompletableDeferred<Unit>()
            if (hasConsent()) {
                consent.complete(Unit)
            } else {
                lifecycleScope.launch { showConsentScreen(consent) }
            }
            runStartupFlow(consent)
            return
        }

        AppLogger.d("[LoadingFragment] Install referrer done \u2014 prefetching onboarding")
        val prefetched = CompletableDeferred<Unit>()
        AppLogger.d("[LoadingFragment] Start prefetchOnboarding")
        // Waits without a timeout for the prefetch callback. Only a loaded presentation of type
        // NORMAL is shown natively; anything else falls back to the sequential flow.
        PurchaselyManager.prefetch("onboarding") { prefetched.complete(Unit) }
        AppLogger.d("[LoadingFragment] Waiting for onboarding prefetch to complete...")
        prefetched.await()

        val loaded: PLYPresentationBase.Loaded? = PurchaselyManager.loadedPresentation("onboarding")
        if (loaded == null || loaded.type != PLYPresentationType.NORMAL) {
            AppLogger.d("[LoadingFragment] No onboarding presentation available \u2014 falling back to sequential flow")
            val consent = CompletableDeferred<Unit>()
            if (hasConsent()) {
                AppLogger.d("[LoadingFragment] Consent already stored, skipping consent screen")
                consent.complete(Unit)
            } else {
                lifecycleScope.launch { showConsentScreen(consent) }
            }
            runStartupFlow(consent)
            return
        }

        // Unlike the sequential flow, consent is awaited here before anything else, so the
        // onboarding appears only after consent is done.
        if (hasConsent()) {
            AppLogger.d("[LoadingFragment] Onboarding ready \u2014 consent already stored")
        } else {
            AppLogger.d("[LoadingFragment] Onboarding ready \u2014 showing consent screen first")
            val consent = CompletableDeferred<Unit>()
            showConsentScreen(consent)
            consent.await()
        }

        if (isAdded && view != null) {
            AppLogger.d("[LoadingFragment] Consent complete \u2014 showing onboarding while background work continues")
            val onboardingClosed = CompletableDeferred<Unit>()
            // The close listener is set before show, so any close after show completes
            // onboardingClosed. That deferred then replaces consent as the gate in runStartupFlow,
            // so the hand-off waits until the onboarding is closed.
            PurchaselyManager.setOnCloseListener { onboardingClosed.complete(Unit) }
            val hostActivity = activity
            if (hostActivity == null) {
                Log.w("BAS (ZaldeNo)", "[LoadingFragment] Fragment detached before onboarding could be shown, skipping")
                return
            }
            purchaselyOnboardingShown = true
            PurchaselyManager.show(hostActivity, "onboarding")
            // Started as a separate coroutine, so initializeApp returns while the onboarding is on
            // screen and register, download and preload run behind it.
            lifecycleScope.launch { runStartupFlow(onboardingClosed) }
            return
        }
        Log.w("BAS (ZaldeNo)", "[LoadingFragment] Fragment detached during consent, skipping onboarding")
    }

    /**
     * Sequential part of the startup: register, optional build download, WebView preload,
     * waiting for [consent], then navigation once the WebView is ready.
     */
    private suspend fun runStartupFlow(consent: CompletableDeferred<Unit>) {
        if (isAdded) {
            withContext(Dispatchers.Main) {
                progressUpdater.animateProgress(30, 40, getString(R.string.initializing_application))
            }
        }
        val ctx = context ?: return

        // Reuses the returning-install preload. Otherwise an early preload starts only from stored
        // settings and without a build package; a build package is preloaded after its download
        // instead.
        var preload: Deferred<Unit>? = earlyPreload
        if (preload == null) {
            preload = if (CoreSdk.hasStoredSettings() && !LocalStorage.getBoolean("build_package_enabled", false)) {
                val startUrl = CoreSdk.resolveStartUrl(ctx)
                AppLogger.d("[LoadingFragment] Preloading $startUrl while register runs")
                lifecycleScope.async { preloadWebView(startUrl) }
            } else {
                null
            }
        }

        // The early register, when present, is awaited in full. Otherwise a returning install with
        // an early preload does not wait at all, stored settings with a known billing mode wait at
        // most 2 s, and anything else waits in full because the build download needs it.
        val pendingRegister = earlyRegister
        if (pendingRegister != null) {
            AppLogger.d("[LoadingFragment] Awaiting the register started for the billing mode")
            pendingRegister.await()
        } else {
            val register = CompletableDeferred<Unit>()
            // Without an AppCompatActivity the whole flow stops here, before consent is awaited.
            val hostActivity = activity as? AppCompatActivity ?: return
            CoreSdk.registerDevice(hostActivity) { register.complete(Unit) }
            if (earlyPreload != null) {
                AppLogger.d("[LoadingFragment] Returning install - not waiting for register, it continues in the background")
            } else if (CoreSdk.hasStoredSettings() && BillingMode.isKnown()) {
                if (withTimeoutOrNull(RETURNING_REGISTER_WAIT_MS) { register.await() } == null) {
                    AppLogger.d("[LoadingFragment] Register not back within 2000ms - starting on the stored settings, register continues")
                }
            } else {
                AppLogger.d("[LoadingFragment] Registering device (awaiting completion for build download)")
                register.await()
            }
        }

        val debugContext = context ?: return
        val debugMode = CoreSdk.isDebugMode(debugContext)
        // The build is downloaded only when no early preload exists, debug mode is off and the
        // build package is enabled.
        val downloadBuild = earlyPreload == null && !debugMode &&
            LocalStorage.getBoolean("build_package_enabled", false)
        if (debugMode) {
            AppLogger.d("[LoadingFragment] Skipping build download in debug mode")
        }
        if (!downloadBuild) {
            AppLogger.d("[LoadingFragment] Build package not enabled, skipping offline build download")
        } else {
            if (isAdded) {
                withContext(Dispatchers.Main) {
                    progressUpdater.update(40, getString(R.string.loading_assets))
                }
            }
            val downloadContext = context ?: return
            val task = BuildDownloadTask(downloadContext)
            activeBuildDownloadTask = task
            val label = if (isAdded) getString(R.string.loading_assets) else "Loading assets"
            // Maps download progress onto 40-55. For example, 3 MB of 6 MB is 50 %, which gives 40
            // + 50*15/100 = 47 and text like "3.0 MB / 6.0 MB". With an unknown total of 0 the bar
            // stays at 40 and only the downloaded size is shown. Each callback also refreshes the
            // stall clock.
            task.setProgressListener { downloaded, total ->
                lastLoadingProgressTime = System.currentTimeMillis()
                if (isAdded) {
                    val downloadedKb = downloaded / 1024
                    val totalKb = total / 1024
                    val percent = if (total > 0L) (downloaded * 100 / total).toInt().coerceAtMost(100) else 0
                    val progress = 40 + percent * 15 / 100
                    val text = if (total > 0L) {
                        "$label\n${formatSize(downloadedKb)} / ${formatSize(totalKb)}"
                    } else {
                        "$label\n${formatSize(downloadedKb)}"
                    }
                    activity?.runOnUiThread { progressUpdater.update(progress, text) }
                }
            }
            // The flag holds off the watchdog and onResume recovery during the download. finally
            // clears it on success, failure or cancellation, and a failed download is only logged
            // before startup continues.
            isBuildDownloading = true
            try {
                task.download()
            } catch (e: Exception) {
                Log.e("BAS (ZaldeNo)", "[LoadingFragment] Build download failed", e)
            } finally {
                isBuildDownloading = false
                activeBuildDownloadTask = null
            }
        }

        if (!isAdded || context == null) {
            Log.w("BAS (ZaldeNo)", "[LoadingFragment] Fragment detached after build download, aborting initialization")
            return
        }
        val urlContext = context ?: return
        // Resolved only now, after the register and any download have finished.
        val startUrl = CoreSdk.resolveStartUrl(urlContext)
        AppLogger.d("[LoadingFragment] Resolved URL: $startUrl")
        if (isAdded) {
            withContext(Dispatchers.Main) {
                progressUpdater.animateProgress(55, 70, getString(R.string.initializing_application))
            }
        }

        // The preload is started with this URL when none exists or a build was downloaded; an
        // earlier preload is cancelled first.
        if (preload == null || downloadBuild) {
            preload?.cancel()
            preload = lifecycleScope.async { preloadWebView(startUrl) }
        }

        AppLogger.d("[LoadingFragment] Wait for consent to complete.")
        // Consent, or the onboarding close on the Purchasely path, is the last gate before ads are
        // preloaded and the page is waited for.
        consent.await()
        recordStartupMark("consent_ms")

        AppLogger.d("[LoadingFragment] Start preloading the banners / interstitial.")
        (activity as? MainActivity)?.preloadAds()
        if (isAdded) {
            withContext(Dispatchers.Main) {
                progressUpdater.animateProgress(70, 80, getString(R.string.initializing_application))
            }
        }

        AppLogger.d("[LoadingFragment] No onboarding \u2014 waiting for WebView and navigating")
        waitForWebViewAndNavigate(preload)
    }

    /**
     * Consent counts as given when it was handled early in this instance, or when any value is
     * stored under ads_consent, whatever that value is.
     */
    private fun hasConsent(): Boolean = consentHandledEarly || LocalStorage.contains("ads_consent")

    /**
     * Safe navigation to WebView with all necessary checks and cleanup
     */
    private fun navigateToMainAppSafely() {
        // Prevent multiple rapid-fire navigation attempts
        if (isNavigatingToWebView) {
            Log.w("BAS (ZaldeNo)", "[LoadingFragment] Already navigating to WebView, ignoring duplicate call")
            return
        }

        AppLogger.d("[LoadingFragment] navigateToMainAppSafely called")

        // Immediately check if we can safely navigate
        val mainActivity = activity as? MainActivity
        if (mainActivity == null || mainActivity.isDestroyed || mainActivity.isFinishing) {
            Log.w("BAS (ZaldeNo)", "[LoadingFragment] Cannot navigate - MainActivity not available or destroyed")
            return
        }

        // Set navigation guard
        isNavigatingToWebView = true
        // Setting the guard and clearing the loading flag before navigating stops preloadWebView
        // and navigateToWebView from starting a second hand-off. This path, which includes
        // onResume recovery, reports safety_timeout=1.
        setLoadingFlag(false)

        AppLogger.d("[LoadingFragment] Safely navigating to WebView")
        reportStartupTiming(safetyTimeout = true)

        try {
            // Immediate navigation without any delays
            mainActivity.navigateToWebViewFragment(null)
            // appUpdateChecker is lateinit, so this check keeps a call made before onViewCreated
            // assigned it from throwing.
            if (::appUpdateChecker.isInitialized) {
                appUpdateChecker.checkForUpdate()
            }
        } catch (e: Exception) {
            Log.e("BAS (ZaldeNo)", "[LoadingFragment] Error navigating to WebView", e)
        }
    }

    // Safety watchdog accounting: time spent in the consent UI is excluded from the
    // startup elapsed time. Pauses nest; all fields are guarded by [safetyPauseLock].
    private var initStartedAt = 0L
    /**
     * Sum in ms of all closed pause intervals.
     */
    private var safetyPausedMs = 0L
    /**
     * Start of the open outer pause; meaningful only while the depth is above 0.
     */
    private var safetyPausedSince = 0L
    /**
     * Number of consent screens currently pausing the watchdog; only the change to or from 0 opens
     * or closes an interval.
     */
    private var safetyPauseDepth = 0
    private val safetyPauseLock = Any()

    /** Closes one open pause interval and adds it to the excluded total; no-op at depth 0. */
    private fun endSafetyPause() {
        synchronized(safetyPauseLock) {
            if (safetyPauseDepth == 0) return
            // A pause opened at 5000 ms and closed at 12000 ms adds 7000. With nested pauses only
            // the last close adds, and it covers the time from the first open.
            if (--safetyPauseDepth == 0) safetyPausedMs += SystemClock.elapsedRealtime() - safetyPausedSince
        }
    }

    /** Startup elapsed time with paused time excluded (read under [safetyPauseLock]). */
    private fun elapsedInitMs(): Long = synchronized(safetyPauseLock) {
        // Example: started at 0, now 30000, 12000 ms already paused and an open pause since 25000
        // gives 30000 - 12000 - 5000 = 13000 ms.
        val now = SystemClock.elapsedRealtime()
        (now - initStartedAt) - safetyPausedMs - if (safetyPauseDepth > 0) now - safetyPausedSince else 0L
    }

    /**
     * Shows the consent screen and completes [consent] when the user is done.
     * The watchdog is paused until [consent] completes.
     */
    private suspend fun showConsentScreen(consent: CompletableDeferred<Unit>) {
        // Opens a pause only when none is open. invokeOnCompletion closes it whenever consent
        // completes, including when another caller completes the deferred.
        synchronized(safetyPauseLock) {
            if (safetyPauseDepth++ == 0) {
                safetyPausedSince = SystemClock.elapsedRealtime()
            }
        }
        consent.invokeOnCompletion { endSafetyPause() }
        val formReady = CompletableDeferred<Unit>()
        AppLogger.d("[LoadingFragment] Start preload and show consent screen.")
        val startedAt = SystemClock.elapsedRealtime()
        var formLoaded = false
        // The form is preloaded in a separate coroutine and awaited, then its result and the start
        // time go to showForm, whose callback completes consent. This function returns after
        // showForm is called; callers await consent themselves.
        lifecycleScope.launch {
            formLoaded = ConsentManager.preloadForm(requireActivity())
            formReady.complete(Unit)
        }
        AppLogger.d("[LoadingFragment] Consent form preloaded. Showing the form...")
        formReady.await()
        withContext(Dispatchers.Main) {
            ConsentManager.showForm(requireActivity(), formLoaded, startedAt) { consent.complete(Unit) }
        }
    }

    /**
     * Navigates to the WebView through MainActivity.
     */
    private fun navigateToWebView() {
        AppLogger.d("[LoadingFragment] Start our webview!")

        val activity = activity
        if (activity == null) {
            AppLogger.d("[LoadingFragment] We want to go to our webview, but we have no activity.")
            return
        }

        if (activity.isDestroyed || activity.isFinishing) {
            AppLogger.d("[LoadingFragment] We want to go to our webview, but the activity is destroyed.")
            return
        }

        // After a forced navigation only completion is recorded, which also keeps the watchdog
        // from forcing again.
        if (isNavigatingToWebView) {
            AppLogger.d("[LoadingFragment] App already shown, not navigating again")
            // Still mark initialization as complete
            isInitializationComplete = true
            AppLogger.d("[LoadingFragment] Initialization marked as COMPLETE")
            return
        }

        if (activity is MainActivity) {
            AppLogger.d("[LoadingFragment] Lets call MainActivity.navigateToWebViewFragment")

            // Mark initialization as COMPLETE
            isInitializationComplete = true
            AppLogger.d("[LoadingFragment] Initialization marked as COMPLETE")
            reportStartupTiming(safetyTimeout = false)

            activity.navigateToWebViewFragment(null)
            appUpdateChecker.checkForUpdate()
            // Only native startup sets the navigation guard and clears the loading flag here.
            if (nativeStartup) {
                isNavigatingToWebView = true
                setLoadingFlag(false)
            }
        } else {
            AppLogger.d("[LoadingFragment] We want to go to our webview, but the activity is not an MainActivity but ${activity.javaClass.simpleName}.")
        }
    }

    /**
     * Waits until the preloaded page's JavaScript is ready, then navigates. Reloads once when the
     * page finished without working JS, and asks the user when loading stalls.
     */
    private suspend fun waitForWebViewAndNavigate(preload: Deferred<Unit>) {
        // When detached, this still calls navigateToWebView, which itself returns early when there
        // is no usable activity.
        if (!isAdded || context == null) {
            Log.w("BAS (ZaldeNo)", "[LoadingFragment] Fragment not attached at start of waitForWebViewAndNavigate, skipping to navigation")
            navigateToWebView()
            return
        }
        try {
            withContext(Dispatchers.Main) {
                progressUpdater.animateProgress(80, 95, getString(R.string.initializing_application))
            }
        } catch (e: IllegalStateException) {
            Log.w("BAS (ZaldeNo)", "[LoadingFragment] Fragment detached while updating progress", e)
        }

        AppLogger.d("[LoadingFragment] Wait until website is loaded and JS is ready")
        val startedAt = System.currentTimeMillis()
        lastLoadingProgressTime = startedAt
        // Polls every 300 ms and logs every 2 s. A stall is 30 s without a WebView progress change
        // or a download callback.
        val logIntervalMs = 2000L
        val stallTimeoutMs = 30000L
        var lastProgress = -1
        var lastLogAt = startedAt
        var lastReloadAt = 0L
        var reloaded = false

        while (true) {
            if (!isAdded || context == null) {
                Log.w("BAS (ZaldeNo)", "[LoadingFragment] Fragment detached during wait, navigating anyway")
                navigateToWebView()
                return
            }
            val elapsed = System.currentTimeMillis() - startedAt
            val currentUrl = WebViewFragment.preloadedWebView?.url
            // A preloaded page on the offline build host needs no JavaScript handshake, so
            // navigation happens at once.
            if (currentUrl != null && currentUrl.contains("bas.offline")) {
                AppLogger.d("[LoadingFragment] \u2705 Local offline build detected - navigating immediately without waiting for external scripts")
                navigateToWebView()
                return
            }
            // Changes in progress, not its level, refresh the stall clock, so a page stuck at 60 %
            // counts as stalled after 30 s.
            val progress = WebViewFragment.preloadedWebView?.progress ?: 0
            if (progress != lastProgress) {
                lastLoadingProgressTime = System.currentTimeMillis()
                lastProgress = progress
            }
            if (System.currentTimeMillis() - lastLogAt >= logIntervalMs) {
                val stalledSeconds = (System.currentTimeMillis() - lastLoadingProgressTime) / 1000
                val stallInfo = if (stalledSeconds >= 2L) ", no progress for ${stalledSeconds}s" else ""
                AppLogger.d("[LoadingFragment] Waiting for WebView preload... (progress: $progress%$stallInfo, elapsed: ${elapsed / 1000}s)")
                lastLogAt = System.currentTimeMillis()
            }

            val jsReady = withContext(Dispatchers.Main) { WebViewPreloader.isJavaScriptReady() }
            if (jsReady) {
                AppLogger.d("[LoadingFragment] \u2705 JavaScript is ready! Navigating to WebViewFragment (elapsed: ${elapsed / 1000}s)")
                navigateToWebView()
                return
            }

            // The automatic reload fires once, after the preload has completed without JavaScript
            // ready and at least 5 s after the last reload; lastReloadAt starts at 0, so the first
            // check passes at once.
            if (preload.isCompleted && !reloaded && System.currentTimeMillis() - lastReloadAt > 5000L) {
                lastReloadAt = System.currentTimeMillis()
                Log.w("BAS (ZaldeNo)", "[LoadingFragment] Page finished loading but JS is broken (handleBasResponse not found). Reloading WebView...")
                withContext(Dispatchers.Main) { WebViewFragment.preloadedWebView?.reload() }
                reloaded = true
            }

            // After any dialog answer the stall clock restarts, so the dialog returns 30 s later
            // at the earliest. RETRY also re-arms the single automatic reload, delayed 5 s through
            // lastReloadAt, while WAIT changes nothing else.
            if (System.currentTimeMillis() - lastLoadingProgressTime >= stallTimeoutMs) {
                Log.w(
                    "BAS (ZaldeNo)",
                    "[LoadingFragment] No loading progress for ${stallTimeoutMs / 1000}s (elapsed: ${elapsed / 1000}s, WebView progress: $progress%, build downloading: $isBuildDownloading). Asking user."
                )
                // The loop waits for the user's answer before it goes on.
                val choice = withContext(Dispatchers.Main) { StalledLoadingDialog.show(requireActivity()) }
                if (choice == LoadingChoice.LOADED) {
                    AppLogger.d("[LoadingFragment] JS became ready while dialog was showing - navigating now")
                    navigateToWebView()
                    return
                }
                if (choice == LoadingChoice.RETRY && isBuildDownloading) {
                    AppLogger.d("[LoadingFragment] User chose to retry loading - cancelling stuck build download")
                    activeBuildDownloadTask?.cancel()
                } else if (choice == LoadingChoice.RETRY) {
                    AppLogger.d("[LoadingFragment] User chose to retry loading")
                    lastReloadAt = System.currentTimeMillis()
                    withContext(Dispatchers.Main) { WebViewFragment.preloadedWebView?.reload() }
                    reloaded = false
                }
                lastLoadingProgressTime = System.currentTimeMillis()
                withContext(Dispatchers.Main) {
                    // Puts the bar back to 80 after the dialog.
                    progressUpdater.update(80, getString(R.string.initializing_application))
                }
            }

            delay(300L)
        }
    }

    /**
     * Puts the splash in the offline state ("no internet connection").
     */
    private fun showOfflineState() {
        // Initialization stops in the offline state, so the watchdog must not replace it with the
        // WebView.
        scope.cancel()
        // Also checks the lateinit progressUpdater, so a call with no splash view only logs and
        // returns.
        if (!isAdded || view == null || !::progressUpdater.isInitialized) {
            AppLogger.d("[LoadingFragment] No splash to put in the offline state, skipping")
            return
        }

        Log.w("BAS (ZaldeNo)", "[LoadingFragment] 📵 No internet during initialization - showing offline state")

        try {
            progressUpdater.showError(getString(R.string.no_internet_connection))
        } catch (e: Exception) {
            Log.w("BAS (ZaldeNo)", "[LoadingFragment] Failed to show the offline state on the splash", e)
        }
    }

    /**
     * Reports the recorded startup marks once, as the startup timing event, together with
     * flags for returning install, native billing, onboarding shown, live cache and safety timeout.
     */
    private fun reportStartupTiming(safetyTimeout: Boolean) {
        if (startupTimingReported) return
        // Without a context nothing is reported and the flag stays unset, so a later call can
        // still send the event.
        val ctx = context ?: return
        startupTimingReported = true
        // shown_ms is recorded here, so it measures up to the first hand-off.
        recordStartupMark("shown_ms")

        val bundle = Bundle()
        synchronized(startupMarks) {
            for ((key, value) in startupMarks) bundle.putLong(key, value)
        }
        // Flags are sent as 0/1 longs next to the marks; returning=1 means an early preload was
        // started.
        bundle.putLong("returning", if (earlyPreload != null) 1L else 0L)
        bundle.putLong("native", if (BillingMode.isNative(ctx)) 1L else 0L)
        bundle.putLong("onboarding", if (purchaselyOnboardingShown) 1L else 0L)
        bundle.putLong("live_cache", if (LivePropertyCache.latestBatch() != null) 1L else 0L)
        bundle.putLong("safety_timeout", if (safetyTimeout) 1L else 0L)
        Analytics.logEvent(ctx, "bas_startup_timing", bundle)
    }

}
