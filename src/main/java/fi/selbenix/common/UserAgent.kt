package fi.selbenix.common

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object UserAgent {
    private var cached: String? = null

    /**
     * "<app name>/<version> (Android <release>; <model>)", or null when the app's package info
     * can't be read.
     */
    fun getUserAgent(context: Context): String? {
        // The result is kept for the rest of the process. A failed lookup keeps nothing, so the
        // next call tries again.
        cached?.let { return it }
        return try {
            val packageManager = context.packageManager
            val packageInfo = packageManager.getPackageInfo(context.packageName, 0)
            // Only letters, digits, '.', '_' and '-' are kept, so "My News!" becomes "MyNews".
            val appName = packageManager.getApplicationLabel(context.applicationInfo).toString()
                .replace(Regex("[^A-Za-z0-9._-]"), "")
                .ifEmpty { context.packageName }
            "$appName/${packageInfo.versionName ?: "0"} (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
                .also { cached = it }
        } catch (e: PackageManager.NameNotFoundException) {
            Log.warn(e)
            null
        }
    }
}
