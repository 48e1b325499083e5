/*
 * Launch and app-wide helpers. StandaloneState publishes launch progress as a StateFlow that
 * starts at Launching. AppLaunchLogForwarder logs each finished step with its elapsed time.
 * AppUtils relaunches the app when a saved restart identifier changes. DataStorage resolves the
 * news cache location, and Librarian keeps one random identifier per install in shared
 * preferences.
 */
package fi.selbenix.maggio.library

import android.content.Context
import android.content.Intent
import android.os.Process
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.io.File
import java.util.UUID

class StandaloneState {
    sealed class State {
        object Launching : State()
        data class Failed(val code: String) : State()
        object Ready : State()
    }

    private val mutableState = MutableStateFlow<State>(State.Launching)
    val state: StateFlow<State> = mutableState

    fun onAppInitializationFailed(code: String) {
        Log.warn("App initialization failed: $code")
        // Ready is final against failures: a failure reported after Ready is only logged, while
        // Failed can still be replaced by another Failed or by Ready.
        if (mutableState.value != State.Ready) {
            mutableState.value = State.Failed(code)
        }
    }

    fun onAppReadyToLaunch() {
        mutableState.value = State.Ready
    }
}

enum class LaunchCompletedSteps(val value: String) {
    INIT_APP("init_app"),
    ENSURE_FIREBASE_ID("ensure_firebase_id"),
    REFRESH_ENTITLEMENTS("refresh_entitlements"),
    APP_READY_TO_LAUNCH("app_ready_to_launch"),
}

/**
 * Each code is the string carried by State.Failed. For example, APP_CONFIG is used when the config
 * or asset pack cannot be loaded, and UNKNOWN when a failed init has no exception message.
 */
enum class LaunchError(val code: String) {
    UNKNOWN("launch_error_unknown"),
    APP_CONFIG("launch_error_app_config"),
    USER_TOKEN("launch_error_user_token"),
    FIREBASE_ID_TIMEOUT("launch_error_firebase_id_timeout"),
    FIREBASE_ID_NULL("launch_error_firebase_id_null"),
    FIREBASE_ID_RETRIEVING("launch_error_firebase_id_retrieving"),
}

class AppLaunchLogForwarder {
    /**
     * Elapsed times are wall-clock milliseconds since this forwarder was constructed, not since
     * the previous step.
     */
    private val startedAt = System.currentTimeMillis()
    val completedSteps = mutableListOf<String>()

    fun onStepCompleted(step: String) {
        completedSteps.add(step)
        Log.info("Launch step $step completed after ${System.currentTimeMillis() - startedAt} ms")
    }
}

class NewsFeedsUpdatedNotifier {
    /**
     * A PublishSubject keeps no value, so subscribers see only the feedsUpdated calls made after
     * they subscribe.
     */
    private val subject = PublishSubject.create<Unit>()
    val feedsUpdatedObservable: Observable<Unit> = subject

    fun feedsUpdated() {
        subject.onNext(Unit)
    }
}

interface UserTokenCallback {
    fun onSuccess(userToken: String?)
    fun onFail()
}

object AppUtils {
    private const val PREFERENCES = "app_utils"
    private const val KEY_RESTART_IDENTIFIER = "force_foreground_restart_identifier"

    private fun preferences(context: Context) = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun saveForceForegroundRestartIdentifier(context: Context, newIdentifier: String?) {
        preferences(context).edit().putString(KEY_RESTART_IDENTIFIER, newIdentifier).apply()
    }

    fun restartAppIfIdentifierHasChanged(context: Context, identifier: String?) {
        // A null saved value with a null identifier counts as unchanged, so nothing restarts until
        // an identifier first differs from the stored one.
        val saved = preferences(context).getString(KEY_RESTART_IDENTIFIER, null)
        if (identifier == saved) {
            return
        }
        Log.info("Restart identifier changed from $saved to $identifier, restarting")
        // The identifier is saved before the launch intent lookup, so it is stored even when the
        // package has no launch intent and no restart happens.
        saveForceForegroundRestartIdentifier(context, identifier)
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        // NEW_TASK is required when starting from a non-activity context, and CLEAR_TASK drops the
        // existing task before this process is killed.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(intent)
        Process.killProcess(Process.myPid())
    }
}

object DataStorage {
    /**
     * Any option other than INTERNAL uses the external files directory, which Android returns as
     * null when that storage is unavailable.
     */
    private fun root(context: Context, storageLocation: StorageOption): File? =
        if (storageLocation == StorageOption.INTERNAL) context.filesDir else context.getExternalFilesDir(null)

    fun maggioNewsDir(context: Context, storageLocation: StorageOption): File? =
        root(context, storageLocation)?.let { File(it, "maggio-news") }?.takeIf { it.isDirectory || it.mkdirs() }

    fun newsCacheFile(context: Context, storageLocation: StorageOption): File? =
        maggioNewsDir(context, storageLocation)?.let { File(it, "news-cache.sqlite") }
}

object Librarian {
    private const val KEY_AUTHORIZATION_IDENTIFIER = "authorization_identifier"

    @JvmStatic
    fun reportError(message: String, exception: Exception) {
        Log.error("$message: $exception")
        RichieErrorReporting.sendErrorReport(exception, message, null)
    }

    @JvmStatic
    @Synchronized
    fun getAuthorizationIdentifier(context: Context): String {
        val preferences = context.getSharedPreferences("librarian", Context.MODE_PRIVATE)
        return preferences.getString(KEY_AUTHORIZATION_IDENTIFIER, null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString(KEY_AUTHORIZATION_IDENTIFIER, it).apply()
        }
    }
}

object Dependencies {
    const val hasBooks = true
    const val hasBlueConicAnalytics = false
}

object HelperProvider {
    val mainActivityShown = ProviderSingleWrapper<Boolean>()
}
