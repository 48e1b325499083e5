/*
 * Two wrappers over PurchaseManager.restorePurchases. The automatic one restores silently and
 * keeps a flag raised while its restore runs. The user-facing one answers with an empty list at
 * once when restores are disabled or no manager exists.
 */
package fi.selbenix.maggio.library.billing.operations

import fi.selbenix.maggio.library.billing.PurchaseManager

class AutomaticIapRestorer {
    var restoringPaywallPurchasesAutomatically = false
        private set

    fun restorePaywallPurchases(purchaseManager: PurchaseManager) {
        // The flag stays true until the manager calls back; if no callback arrives, it stays
        // raised.
        restoringPaywallPurchasesAutomatically = true
        purchaseManager.restorePurchases(silentRestore = true) {
            restoringPaywallPurchasesAutomatically = false
        }
    }
}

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
