/*
 * Runs the app launch once per process and shows its progress. StandaloneLauncher.start begins a
 * loop on the main thread that loads the app config and asset pack, then builds and initialises
 * StandaloneApp. The loop retries every five seconds on failure and publishes Launching, Failed or
 * Ready through StandaloneState. LaunchActivity shows a loading text and switches to a retry
 * message on Failed. On Ready it forwards its intent to LibraryActivity and finishes.
 */
package fi.selbenix.maggio.library

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.gson.JsonParseException
import fi.selbenix.Richie
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.appconfig.GsonProvider
import fi.selbenix.common.appconfig.UrlProvider
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.urldownload.CronetFactory
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import java.net.URL
import kotlin.coroutines.resume

/**
 * state and launchLog belong to this process-wide object and outlive any activity, so a recreated
 * LaunchActivity observes the same launch.
 */
object StandaloneLauncher {
    const val APPLICATION_IDENTIFIER = "library"
    private const val RETRY_DELAY_MS = 5000L

    val state = StandaloneState()
    val launchLog = AppLaunchLogForwarder()

    /**
     * Set only after init succeeds; until then the lifecycle callbacks find null and forward
     * nothing.
     */
    internal var standaloneApp: StandaloneApp? = null
        private set
    private var job: Job? = null

    val appConfigUrl: String
        get() = "${UrlProvider.baseUrl}appconfig/$APPLICATION_IDENTIFIER/appconfig.json"

    fun start(application: Application) {
        // Later calls, for example from a recreated LaunchActivity, return while the first loop
        // runs. job is never cleared, so a finished launch is not rerun.
        if (job != null) return
        job = MainScope().launch { launch(application) }
    }

    /**
     * Every failure is logged and turned into null: a non-2xx status, unparseable JSON or a thrown
     * network error. launch treats null as a retryable config failure.
     */
    private suspend fun loadAppConfig(urlAsyncFactory: UrlAsyncFactory): AppConfig? = try {
        val response = urlAsyncFactory.makeMemory(UrlDownloadRequest(url = URL(appConfigUrl)))
        if (response.statusCode in 200..299) {
            GsonProvider.defaultGson.fromJson(String(response.bytes), AppConfig::class.java)
        } else {
            Log.error("App config answered ${response.statusCode}")
            null
        }
    } catch (e: JsonParseException) {
        Log.error("Unreadable app config: $e")
        null
    } catch (e: Exception) {
        Log.error("App config not available: $e")
        null
    }

    private suspend fun loadAssetPack(appConfig: AppConfig): Boolean {
        // No asset pack section, or an empty manifest URL, counts as success without any download.
        val manifestUrl = appConfig.assetPack?.manifestUrl?.takeIf { it.isNotEmpty() } ?: return true
        return suspendCancellableCoroutine { continuation ->
            Provider.static.assetPackProvider.requestAssetPack(manifestUrl) { continuation.resume(it != null) }
        }
    }

    private suspend fun launch(application: Application) {
        val static = Provider.static
        val appdataNetworking = static.appdataNetworking
        val urlAsyncFactory = UrlAsyncFactory(appdataNetworking)
        val toastPoster = ForegroundToastPoster(application)
        val cronetEngine = CronetFactory.engine(application)
        // The engine, toast poster and lifecycle are created once and reused by every retry; only
        // the app and SDK objects are rebuilt.
        Provider.sharedCronetEngine.set(cronetEngine)
        val applicationLifecycle = ApplicationLifecycle(object : ApplicationLifecycle.Callbacks {
            override fun onAppToForeground() {
                toastPoster.appInForeground = true
                standaloneApp?.onAppToForeground()
            }

            override fun onAppToBackground() {
                toastPoster.appInForeground = false
                standaloneApp?.onAppToBackground()
            }
        })
        toastPoster.appInForeground = !applicationLifecycle.appInBackground

        // There is no attempt limit. While the config stays unreachable, the loop keeps retrying
        // and the activity keeps showing the retry message.
        while (true) {
            val appConfig = loadAppConfig(urlAsyncFactory)
            if (appConfig == null || !loadAssetPack(appConfig)) {
                state.onAppInitializationFailed(LaunchError.APP_CONFIG.code)
                delay(RETRY_DELAY_MS)
                continue
            }
            // Published on the shared profile before init so it is available during app.init().
            // After a failed init it stays set until the next attempt replaces it.
            static.userProfile.appConfig = appConfig
            // A new SDK object per attempt: the SDK keeps a failed download of its own config.
            val richie = Richie(application, APPLICATION_IDENTIFIER)

            val app = StandaloneApp(
                application = application,
                applicationLifecycle = applicationLifecycle,
                appConfig = appConfig,
                scope = CoroutineScope(SupervisorJob() + Dispatchers.Main),
                userProfile = static.userProfile,
                notificationsManager = static.notificationsManager,
                sharedPreferences = AndroidVersionUtils.legacyPreferences(application),
                appdataNetworking = appdataNetworking,
                urlAsyncFactory = urlAsyncFactory,
                toastPoster = toastPoster,
                appInstallIdentifier = AppInstallIdentifier(application),
                localeContext = static.localeContext,
                remoteDataUpdateCoordinator = static.remoteDataUpdateCoordinator,
                screenTracker = static.screenTracker,
                cronetEngine = cronetEngine,
                launchLogListener = launchLog,
                appState = state,
                assetPackProvider = static.assetPackProvider,
                sdkFactory = richie,
            )
            try {
                app.init()
            } catch (e: Exception) {
                Log.error("App initialization failed: $e")
                // The exception message becomes the code shown in the retry text, with UNKNOWN's
                // code used when the message is null.
                state.onAppInitializationFailed(e.message ?: LaunchError.UNKNOWN.code)
                app.invalidate()
                delay(RETRY_DELAY_MS)
                continue
            }
            // Stored before the foreground call so that lifecycle callbacks from here on reach
            // this app.
            standaloneApp = app
            // When the app is already in the foreground, its transition callback has already
            // passed, so the foreground call is made by hand.
            if (!applicationLifecycle.appInBackground) {
                app.onAppToForeground()
            }
            return
        }
    }
}

class LaunchActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val statusView = TextView(this).apply {
            gravity = Gravity.CENTER
            text = Provider.static.localeContext.getString(R.string.ui_launch_loading)
        }
        setContentView(statusView)
        StandaloneLauncher.start(application)
        // Collection stops with lifecycleScope when the activity is destroyed. StateFlow emits its
        // current value first, so a launch that is already Ready opens the library at once.
        StandaloneLauncher.state.state
            .onEach { state ->
                when (state) {
                    is StandaloneState.State.Ready -> openLibrary(this)
                    is StandaloneState.State.Failed ->
                        statusView.text = Provider.static.localeContext.getString(R.string.ui_launch_retrying, state.code)
                    else -> Unit
                }
            }
            .launchIn(lifecycleScope)
    }

    companion object {
        private fun openLibrary(activity: Activity) {
            // Skips a launch screen that is already closing, so the library is not opened from it.
            if (activity.isFinishing) return
            val intent = Intent(activity, LibraryActivity::class.java)
            intent.data = activity.intent?.data
            activity.intent?.extras?.let { intent.putExtras(it) }
            activity.startActivity(intent)
            activity.finish()
        }
    }
}
