package fi.selbenix.common.utils

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.hardware.display.DisplayManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Display
import android.view.WindowManager
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/** Android calls whose form differs between platform versions. */
object AndroidVersionUtils {
    /** The app's default shared preferences file, which older versions of the app wrote to. */
    @JvmStatic
    fun legacyPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

    @JvmStatic
    @Suppress("DEPRECATION")
    fun isInternetConnectionAvailable(connectivityManager: ConnectivityManager): Boolean {
        // From API 23 the active network's capabilities are checked. NET_CAPABILITY_INTERNET means
        // the network claims internet access, not that it was verified.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val capabilities = connectivityManager.activeNetwork
                ?.let { connectivityManager.getNetworkCapabilities(it) }
            if (capabilities != null) {
                return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }
        }
        // Used before API 23, or when there is no active network or no capabilities for it.
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    /** The default display; works for any context, also a non-visual one. */
    @JvmStatic
    fun display(context: Context): Display? =
        (context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)
            ?.getDisplay(Display.DEFAULT_DISPLAY)

    /** A handler on the calling thread's looper, or on the main looper when it has none. */
    @JvmStatic
    fun currentLooperHandler(): Handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())

    /**
     * Flags 0 ask for no extra package data. The deprecated overload is used on every version.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun packageInfo(context: Context): PackageInfo =
        context.packageManager.getPackageInfo(context.packageName, 0)
}

fun Context.legacyPreferences(): SharedPreferences = AndroidVersionUtils.legacyPreferences(this)

fun Context.packageInfo(): PackageInfo = AndroidVersionUtils.packageInfo(this)

fun Context.applicationInfo(): ApplicationInfo = applicationInfo

/**
 * Falls back to the WindowManager's default display when DisplayManager gives none.
 */
@Suppress("DEPRECATION")
fun Context.display(): Display = AndroidVersionUtils.display(this)
    ?: (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay

/** Posts action to run after delayMillis. */
fun Handler.postDelayed(delayMillis: Long, action: () -> Unit): Boolean = postDelayed({ action() }, delayMillis)

/**
 * getCompatFragmentManager checks isAdded because parentFragmentManager throws for a fragment that
 * is not added.
 */
object CompatUtils {
    /** The fragment manager that holds fragment, or null when it is not added. */
    @JvmStatic
    fun getCompatFragmentManager(fragment: Fragment): FragmentManager? =
        if (fragment.isAdded) fragment.parentFragmentManager else null
}

/** Runs a block only the first time run is called. */
class Once {
    private var done = false

    @Synchronized
    fun run(block: Runnable) {
        if (done) return
        // Marked done before the block runs, so a block that throws or calls run again still
        // counts as run.
        done = true
        block.run()
    }
}

interface ErrorReporting {
    fun sendErrorReport(throwable: Throwable)
    fun sendErrorReport(throwable: Throwable, context: String?, extras: Any?)
    fun sendErrorReport(message: String)
    fun sendErrorReport(message: String, context: String?, extras: Any?)
    fun addBreadcrumb(message: String)
}
