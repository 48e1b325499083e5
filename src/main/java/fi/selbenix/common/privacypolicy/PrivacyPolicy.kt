/*
 * Contracts for consent state and for showing the privacy policy and consent screens, plus a
 * process-wide slot for the helper that presents those screens.
 */
package fi.selbenix.common.privacypolicy

import androidx.fragment.app.Fragment

fun interface PrivacyPolicyConsentListener {
    fun consentAccepted()
}

interface PrivacyPolicyConsentInterface {
    val acceptedKeys: List<String>
    fun addListener(listener: PrivacyPolicyConsentListener)
}

fun interface PrivacyPolicyPresenterInterface {
    fun presentPrivacyPolicyIfNeeded(completion: () -> Unit)
}

interface CmpPresentationHelper {
    fun presentFragment(fragment: Fragment, tag: String)
    fun popFragment()
}

object CmpPresentationHelperHolder {
    /**
     * Null until the app sets it; a later set replaces it.
     */
    var presentationHelper: CmpPresentationHelper? = null
}
