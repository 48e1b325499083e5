/*
 * Decides whether privacy policy consent must still be asked and which consent keys count as
 * accepted. Consent given in the app is stored as a policy version plus a key set in the given
 * preferences. Consent from an external consent tool is detected by a string stored under the
 * configured key in the app's default-named preferences file. createPrivacyPolicyConsent returns
 * null when neither a policy nor an external config exists.
 */
package fi.selbenix.maggio.library.model

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import fi.selbenix.maggio.library.io.model.ExternalCmpConfig
import fi.selbenix.maggio.library.io.model.PrivacyPolicyConfiguration

class PrivacyPolicyConsent(
    private val policy: PrivacyPolicyConfiguration?,
    private val externalConsent: ExternalCmpConfig?,
    private val context: Context,
    private val sharedPreferences: SharedPreferences,
) : PrivacyPolicyConsentInterface {
    private val listeners = mutableListOf<PrivacyPolicyConsentListener>()

    /**
     * Null when no external config is set or nothing is stored under its key.
     */
    private fun externalConsentString(): String? = externalConsent?.let {
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
            .getString(it.consentPreferenceKey, null)
    }

    /**
     * Keys stored by the app take precedence. Otherwise, if an external consent string exists, all
     * of the policy's consentKeys count as accepted, and else none do. With no stored set, an
     * external string present and policy keys [ads, stats], the result is [ads, stats].
     */
    override val acceptedKeys: List<String>
        get() = sharedPreferences.getStringSet(KEY_ACCEPTED_KEYS, null)?.toList()
            ?: if (externalConsentString() != null) policy?.consentKeys ?: emptyList() else emptyList()

    /**
     * Needs a policy, no external consent string, and a stored version below policy.version.
     * Nothing stored reads as 0, so a first launch with version 1 asks for consent.
     */
    val isConsentNeeded: Boolean
        get() = policy != null && externalConsentString() == null &&
            sharedPreferences.getInt(KEY_VERSION, 0) < policy.version

    fun storeConsent(acceptedKeys: List<String>) {
        // Without a policy, version 1 is stored.
        sharedPreferences.edit()
            .putInt(KEY_VERSION, policy?.version ?: 1)
            .putStringSet(KEY_ACCEPTED_KEYS, acceptedKeys.toSet())
            .apply()
        // Listeners are notified from a copy after the write is queued, so a callback may add
        // another listener.
        listeners.toList().forEach { it.consentAccepted() }
    }

    override fun addListener(listener: PrivacyPolicyConsentListener) {
        listeners.add(listener)
    }

    companion object {
        private const val KEY_VERSION = "privacy_policy_accepted_version"
        private const val KEY_ACCEPTED_KEYS = "privacy_policy_accepted_keys"
    }
}

fun createPrivacyPolicyConsent(
    appPrivacyPolicy: PrivacyPolicyConfiguration?,
    externalConsent: ExternalCmpConfig?,
    context: Context,
    sharedPreferences: SharedPreferences,
): PrivacyPolicyConsentInterface? =
    if (appPrivacyPolicy == null && externalConsent == null) {
        null
    } else {
        PrivacyPolicyConsent(appPrivacyPolicy, externalConsent, context, sharedPreferences)
    }
