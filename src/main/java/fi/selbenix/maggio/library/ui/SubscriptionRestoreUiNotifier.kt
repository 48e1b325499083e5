package fi.selbenix.maggio.library.ui

import android.widget.Toast
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.billing.operations.AutomaticIapRestorer
import fi.selbenix.maggio.library.standalone.R

/**
 * Tells the user the result of a purchase restore that they started: restored subscriptions or
 * none found. Silent and automatic restores at launch stay quiet.
 */
class SubscriptionRestoreUiNotifier(private val automaticIapRestorer: AutomaticIapRestorer) {
    fun notifyUserIfNeeded(entitlements: List<String>, silentRestore: Boolean) {
        // Restores that run automatically for the paywall stay quiet even when they are not
        // flagged silent.
        if (silentRestore || automaticIapRestorer.restoringPaywallPurchasesAutomatically) return
        // With no UI context there is nowhere to show the toast, so the result is dropped.
        val context = Provider.uiContext.value ?: return
        val localeContext = Provider.static.localeContext
        // An empty entitlement list means nothing was found to restore.
        val message = if (entitlements.isNotEmpty()) {
            localeContext.getString(R.string.ui_purchases_restored)
        } else {
            localeContext.getString(R.string.ui_no_purchases_to_restore)
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    }
}
