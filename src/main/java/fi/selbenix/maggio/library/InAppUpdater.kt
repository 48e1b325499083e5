/*
 * Shows an indefinite snackbar whose button opens the store page when the installed version code
 * is below the configured minimum. At most one snackbar per instance is shown until onDestroy
 * dismisses it and clears the field. After that, a new check can show it again.
 */
package fi.selbenix.maggio.library

import android.app.Activity
import android.net.Uri
import android.view.ViewGroup
import androidx.core.content.pm.PackageInfoCompat
import com.google.android.material.snackbar.Snackbar
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.maggio.library.io.model.InAppUpdateConfig
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContext

class InAppUpdater(
    private val activity: Activity,
    private val config: InAppUpdateConfig,
    private val viewGroup: ViewGroup,
    private val localeContext: LocaleContext,
) {
    private var snackbar: Snackbar? = null

    private val isUpdateNeeded: Boolean
        get() {
            val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
            // For example, installed 41 against a minimum of 42 needs an update, while 42 or
            // higher does not.
            return PackageInfoCompat.getLongVersionCode(packageInfo) < config.minimumVersionCode
        }

    fun checkForUpdates() {
        if (snackbar != null || !isUpdateNeeded) return
        val storeUrl = config.storeUrl ?: "market://details?id=${activity.packageName}"
        snackbar = Snackbar.make(viewGroup, localeContext.getString(R.string.ui_update_available), Snackbar.LENGTH_INDEFINITE)
            .setAction(localeContext.getString(R.string.ui_update_button)) {
                CommonIntentLauncher.openUrlInExternalBrowser(Uri.parse(storeUrl).toString(), activity)
            }
            .also { it.show() }
    }

    fun onDestroy() {
        snackbar?.dismiss()
        snackbar = null
    }
}
