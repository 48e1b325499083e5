/*
 * Routes the library's modal screens through optional presenters. When a presenter is null, its
 * request only logs a warning, or runs its completion at once. The valid flag guards the entry
 * points, so after invalidate nothing more is presented. invalidate also drops the activity
 * reference, so sign-in through OAuth2 and the push settings screen return early from then on.
 * showPushNotificationSettingsUI checks only the activity, not the flag.
 */
package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleCoroutineScope
import fi.selbenix.common.Log
import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.news.ArticleContext
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory
import fi.selbenix.maggio.library.paywall.WelcomeViewPresenter

/**
 * Decides which modal screen the library shows: the privacy policy first while consent is
 * missing, then the welcome view; sign-in, registration and the paywalls on request; closes
 * presented fragments. After [invalidate] nothing more is shown.
 */
class NavigationCoordinator(
    private val privacyPolicyPresenter: PrivacyPolicyPresenterInterface?,
    private val welcomeViewPresenter: WelcomeViewPresenter?,
    private val signInViewPresenter: PurchaseFlowViewPresenter?,
    private val registerViewPresenter: PurchaseFlowViewPresenter?,
    private val editionsPaywallPresenter: PurchaseFlowViewPresenter?,
    private val iapPaywallPresenter: PurchaseFlowViewPresenter?,
    purchaseFlowViewPresenterFactory: PurchaseFlowViewPresenterFactory?,
    private val fragmentPresenter: FragmentPresenter?,
    userProfile: UserProfile,
    private val oAuth2LoginManager: OAuth2LoginManager?,
    private var activity: Activity?,
    lifecycleScope: LifecycleCoroutineScope,
) {
    /**
     * Set to false only by invalidate and never set back.
     */
    private var valid = true

    fun invalidate() {
        valid = false
        activity = null
    }

    /** Completion runs once the policy needs no (more) showing, also when none is configured. */
    fun showModalPrivacyPolicyFragmentIfNeeded(completion: () -> Unit) {
        if (!valid) return
        // Without a presenter the completion runs at once, in the caller's call.
        val presenter = privacyPolicyPresenter ?: return completion()
        // The completion checks valid again, because consent can be given after invalidate.
        presenter.presentPrivacyPolicyIfNeeded { if (valid) completion() }
    }

    fun showModalWelcomeViewIfNeeded(completion: () -> Unit) {
        if (!valid) return
        val presenter = welcomeViewPresenter ?: return completion()
        // The completion is passed on as it is, without another valid check.
        presenter.opportuneTimeToDisplayWelcomeView(completion)
    }

    fun showModalSignInView(urlParams: Map<String, String>) =
        showModalSignInView(urlParams.entries.joinToString("&") { "${Uri.encode(it.key)}=${Uri.encode(it.value)}" }, null)

    /** With OAuth2 configured the sign-in is the provider's login page, else the asset pack's sign-in screen. */
    fun showModalSignInView(urlParams: String, articleContext: ArticleContext?) {
        if (!valid) return
        val currentActivity = activity
        // OAuth2 login takes precedence and gets neither urlParams nor articleContext; without an
        // activity it falls back to the sign-in presenter.
        if (oAuth2LoginManager != null && currentActivity != null) {
            oAuth2LoginManager.startLogin(currentActivity)
            return
        }
        present(signInViewPresenter, urlParams, articleContext, "sign in")
    }

    fun showModalRegisterUserView(urlParams: String, articleContext: ArticleContext?) =
        present(registerViewPresenter, urlParams, articleContext, "register")

    fun showIapPaywallView(urlParams: String) = present(iapPaywallPresenter, urlParams, null, "IAP paywall")

    /** The editions paywall exists only when editions issue metadata is configured. */
    fun showEditionsPaywallView(urlParams: String) =
        present(editionsPaywallPresenter ?: iapPaywallPresenter, urlParams, null, "editions paywall")

    private fun present(presenter: PurchaseFlowViewPresenter?, urlParams: String, articleContext: ArticleContext?, name: String) {
        if (!valid) return
        // A missing presenter only logs a warning that uses the given name.
        if (presenter == null) {
            Log.warn("No $name view configured")
            return
        }
        presenter.presentView(urlParams, articleContext)
    }

    /** Opens the system's notification settings of this app. */
    fun showPushNotificationSettingsUI() {
        val currentActivity = activity ?: return
        // From API 26 this opens the app's own notification settings; older versions open the app
        // details screen.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, currentActivity.packageName)
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + currentActivity.packageName))
        }
        try {
            // startActivity throws ActivityNotFoundException when nothing handles the intent; the
            // exception is logged and nothing is shown.
            currentActivity.startActivity(intent)
        } catch (e: Exception) {
            Log.warn(e)
        }
    }

    fun closeFragment(fragment: Fragment) {
        if (!valid) return
        // Does nothing when no fragment presenter was given.
        fragmentPresenter?.removeFragment(fragment)
    }
}
