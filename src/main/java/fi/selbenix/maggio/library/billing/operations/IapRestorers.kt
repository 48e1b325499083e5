package fi.selbenix.maggio.library.billing.operations

import fi.selbenix.maggio.library.billing.PurchaseManager

/** Restores the store's purchases once when the library opens, without telling the user. */
class AutomaticIapRestorer {
    var restoringPaywallPurchasesAutomatically = false
        private set

    fun restorePaywallPurchases(purchaseManager: PurchaseManager) {
        restoringPaywallPurchasesAutomatically = true
        purchaseManager.restorePurchases(silentRestore = true) {
            restoringPaywallPurchasesAutomatically = false
        }
    }
}

/** The settings' "restore purchases": enabled only where the paywall and a purchase manager exist. */
class IapRestorer(val isEnabled: Boolean, private val purchaseManager: PurchaseManager?) {
    fun restorePurchases(completion: (List<String>) -> Unit = {}) {
        val manager = purchaseManager
        if (!isEnabled || manager == null) {
            completion(emptyList())
            return
        }
        manager.restorePurchases(silentRestore = false, completion = completion)
    }
}
