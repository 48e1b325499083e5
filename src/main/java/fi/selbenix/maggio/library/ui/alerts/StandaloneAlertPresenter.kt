/*
 * Shows the alert from the user profile's app config as a dialog. It does nothing when there is no
 * alert, when a dialog from this presenter is still open, when the activity is finishing, or when
 * the preferences flag for that alert id is already set. The flag is written right after show(),
 * so closing the dialog at once still counts as seen.
 */
package fi.selbenix.maggio.library.ui.alerts

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleCoroutineScope
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.R

/**
 * Shows the alert that the app config may carry, once per alert id (remembered across launches),
 * with an optional button that opens the alert's link.
 */
class StandaloneAlertPresenter(
    private val activity: Activity,
    lifecycleScope: LifecycleCoroutineScope,
) {
    /**
     * Non-null only while this presenter's dialog is open, because the dismiss listener sets it
     * back to null.
     */
    private var dialog: AlertDialog? = null

    fun showAppConfigAlertIfNeeded(userProfile: UserProfile) {
        val alert = userProfile.appConfig?.alert ?: return
        if (dialog?.isShowing == true || activity.isFinishing) return
        val preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val key = "shown_" + alert.id
        // Example: an alert with id 7 is stored under the key "shown_7". Once that key is true,
        // the method returns here for that alert on every later call.
        if (preferences.getBoolean(key, false)) return

        val localeContext = Provider.static.localeContext
        val builder = AlertDialog.Builder(activity)
            .setTitle(alert.title)
            .setMessage(alert.message)
            .setNegativeButton(localeContext.getString(R.string.ui_close_button), null)
            .setOnDismissListener { dialog = null }
        val url = alert.url
        if (url != null) {
            // When the alert has no button title, the button uses the link itself as its text.
            builder.setPositiveButton(alert.buttonTitle ?: url) { _, _ -> CommonIntentLauncher.openUrl(url, activity) }
        }
        dialog = builder.show()
        // Set only after show() has returned, so if show() throws, the alert is not marked as
        // shown.
        preferences.edit().putBoolean(key, true).apply()
    }

    private companion object {
        const val PREFERENCES = "m_standalone_alerts"
    }
}
