/*
 * Weak references keep neither the owner nor the context alive. The factory ignores both of its
 * arguments and returns an empty registry.
 */
package fi.selbenix.maggio.library.ads

import android.content.Context
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.maggio.library.io.model.AppConfig
import java.lang.ref.WeakReference

/** The view context for news banner ads: the current library activity. */
class AdViewProviderRegistry {
    private var owner: WeakReference<Any>? = null
    private var contextReference: WeakReference<Context>? = null

    val context: Context?
        get() = contextReference?.get()

    fun updateContext(owner: Any, context: Context?) {
        if (context != null) {
            this.owner = WeakReference(owner)
            contextReference = WeakReference(context)
        } else if (this.owner?.get() === owner) {
            this.owner = null
            contextReference = null
        }
    }
}

@Suppress("UNUSED_PARAMETER")
fun configureBannerAdProviders(appConfig: AppConfig, privacyPolicyConsentInterface: PrivacyPolicyConsentInterface?) =
    AdViewProviderRegistry()
