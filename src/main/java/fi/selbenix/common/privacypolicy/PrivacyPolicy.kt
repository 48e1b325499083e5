package fi.selbenix.common.privacypolicy

import androidx.fragment.app.Fragment

/** Told when the user accepts the privacy policy consent. */
fun interface PrivacyPolicyConsentListener {
    fun consentAccepted()
}

/** The user's consent: the accepted keys (empty when nothing is accepted) and its listeners. */
interface PrivacyPolicyConsentInterface {
    val acceptedKeys: List<String>
    fun addListener(listener: PrivacyPolicyConsentListener)
}

/** Shows the privacy policy when consent is still needed; completion runs once it is settled. */
fun interface PrivacyPolicyPresenterInterface {
    fun presentPrivacyPolicyIfNeeded(completion: () -> Unit)
}

/** Shows consent-management screens over the current activity. */
interface CmpPresentationHelper {
    fun presentFragment(fragment: Fragment, tag: String)
    fun popFragment()
}

/** The helper of the activity on screen, set by that activity. */
object CmpPresentationHelperHolder {
    var presentationHelper: CmpPresentationHelper? = null
}
