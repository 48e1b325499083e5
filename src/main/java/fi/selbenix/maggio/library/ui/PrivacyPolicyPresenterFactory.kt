package fi.selbenix.maggio.library.ui

import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent

object PrivacyPolicyPresenterFactory {
    /** Null when the app config names no privacy policy file. */
    fun privacyPolicyPresenter(fragmentPresenter: FragmentPresenter?, appConfig: AppConfig?): PrivacyPolicyPresenterInterface? {
        val fileName = appConfig?.privacyPolicyConfiguration?.fileName ?: return null
        return AssetPackPrivacyPolicyPresenter(fileName, fragmentPresenter)
    }
}

/**
 * Shows the asset pack's policy, not closeable, while consent is missing; completions wait until
 * consent has been given. Presents at most one policy at a time.
 */
private class AssetPackPrivacyPolicyPresenter(
    private val fileName: String,
    private val fragmentPresenter: FragmentPresenter?,
) : PrivacyPolicyPresenterInterface {
    /**
     * Callers wait here until consent is accepted. presented keeps a second policy from being
     * shown.
     */
    private val pendingCompletions = mutableListOf<() -> Unit>()
    private var presented = false

    override fun presentPrivacyPolicyIfNeeded(completion: () -> Unit) {
        val consent = Provider.async?.privacyPolicyConsent as? PrivacyPolicyConsent
        // Missing consent, or consent of another type, counts as needing none, so the completion
        // runs at once.
        if (consent == null || !consent.isConsentNeeded) {
            completion()
            return
        }
        pendingCompletions.add(completion)
        // While the policy is shown, new callers only queue.
        if (presented) return
        // Without a fragment presenter the completion stays queued and nothing is shown.
        val presenter = fragmentPresenter ?: return
        presented = true
        (consent as? PrivacyPolicyConsentInterface)?.addListener(object : PrivacyPolicyConsentListener {
            override fun consentAccepted() {
                presented = false
                // Runs a copy after clearing, so completions that call back in queue into a fresh
                // list and none run twice.
                val completions = pendingCompletions.toList()
                pendingCompletions.clear()
                completions.forEach { it() }
            }
        })
        presenter.presentFragment(PrivacyPolicyFragment.newInstance(fileName, false), "Privacy policy")
    }
}

/**
 * Listens to the policy page: its consent action stores the accepted keys and closes the page, a
 * close action only closes it.
 */
class MraidConsentListener(
    private val privacyPolicyConsent: PrivacyPolicyConsent?,
    private val onClose: () -> Any?,
) : MraidWebViewWrapper.Listener {
    override fun onMraidCommand(command: String, params: Map<String, String>) {
        // Other commands are ignored.
        when (command) {
            "consent" -> {
                // A value such as "a, b,,c" stores [a, b, c]. A missing parameter stores an empty
                // list and still closes the page.
                val accepted = params["accepted"]?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
                privacyPolicyConsent?.storeConsent(accepted)
                onClose()
            }
            "close" -> onClose()
        }
    }
}
