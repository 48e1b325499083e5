/*
 * Shows purchase-flow and welcome pages from the asset pack in a WebView and routes the page's
 * messages to native actions. PurchaseFlowViewPresenter builds a local URL carrying access, flow
 * and meter parameters, attaches the WebView and exposes a JavaScript interface. Posted messages
 * are moved to the main thread and reach PurchaseFlowInteractor as JSON commands. The factory and
 * WelcomeViewPresenter attach an interactor before presenting.
 */
package fi.selbenix.maggio.library.paywall

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import fi.selbenix.ads.PaywallJavascriptInterfaceRunnable
import fi.selbenix.common.Log
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.news.ArticleContext
import fi.selbenix.rxjava.Single
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Returns the entitlement ids joined by commas, or an empty string when there is no entitlements
 * provider.
 */
fun legacyAccessInformation(): Single<String> =
    Provider.asyncSingle { it.entitlementsProvider?.entitlements?.joinToString(",") ?: "" }

class PurchaseFlowViewPresenter(
    private val port: Int,
    private val assetPackHtmlProvider: AssetPackHtmlProvider,
    private val htmlFile: AssetPackHtmlFile,
    private val viewGroup: ViewGroup,
    private val paywall: NewsPaywall?,
    private val iapContext: PaywallIapContext,
    private val accessInformation: Single<String>,
    private val scope: CoroutineScope,
    private val purchaseFlowType: String,
) {
    interface Listener {
        fun onCommand(command: String, params: JSONObject)
    }

    var listener: Listener? = null
    var articleContext: ArticleContext? = null
        private set
    private var webView: WebView? = null

    val isPresented: Boolean
        get() = webView != null

    fun presentView(urlParams: String, articleContext: ArticleContext?) {
        // Only one WebView exists per presenter, so a call while one is shown does nothing. A
        // missing file also returns before the article context changes.
        if (webView != null) return
        if (assetPackHtmlProvider.file(htmlFile) == null) {
            Log.warn("The asset pack has no ${htmlFile.fileName}")
            return
        }
        this.articleContext = articleContext
        scope.launch {
            // A failed access lookup degrades to an empty access parameter instead of aborting the
            // page.
            val access = try {
                accessInformation.valueOrThrow()
            } catch (e: Exception) {
                ""
            }
            show(urlParams, access)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun show(urlParams: String, access: String) {
        // Caller params go in raw and already encoded, and the fixed parameters are appended after
        // them. For example, "a=1" with empty access, flow "welcome" and no paywall gives
        // a=1&access=&flow=welcome&freeArticlesLeft=0.
        val url = Uri.parse(Provider.static.newsArticleHttpUrlFactory.appAsset(port, htmlFile.fileName)).buildUpon()
            .encodedQuery(urlParams.takeIf { it.isNotEmpty() })
            .appendQueryParameter("access", access)
            .appendQueryParameter("flow", purchaseFlowType)
            .appendQueryParameter("freeArticlesLeft", (paywall?.remainingFreeArticles() ?: 0).toString())
            .apply { articleContext?.let { appendQueryParameter("source", it.navigationSource.name) } }
            .build()
        // JavaScript must be enabled because the page reports back only through the interface
        // added below.
        val webView = WebView(viewGroup.context)
        webView.settings.javaScriptEnabled = true
        fi.selbenix.common.webview.CustomWebViewUserAgentHolder.apply(webView)
        webView.addJavascriptInterface(PaywallJavascriptInterface(this), "RichiePaywall")
        webView.loadUrl(url.toString())
        viewGroup.addView(webView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Assigned last, so isPresented turns true only once the view is attached.
        this.webView = webView
    }

    fun dismiss() {
        // A second call finds no view and only clears the already null field.
        webView?.let {
            viewGroup.removeView(it)
            it.destroy()
        }
        webView = null
    }

    internal fun onMessage(command: String, params: String) {
        val json = try {
            // Empty or malformed params both become an empty JSON object, so listeners always
            // receive an object.
            JSONObject(params.ifEmpty { "{}" })
        } catch (e: Exception) {
            JSONObject()
        }
        val listener = listener
        // A listener receives every command. Without one, only close is acted on and all other
        // commands are dropped.
        if (listener != null) {
            listener.onCommand(command, json)
        } else if (command == "close") {
            dismiss()
        }
    }

    internal fun onEntitlementsRestored(entitlements: List<String>) = iapContext.onEntitlementsRestored(entitlements, false)
}

class PaywallJavascriptInterface(internal val presenter: PurchaseFlowViewPresenter) {
    /**
     * JavascriptInterface methods run on a WebView background thread, so messages are posted to
     * the main looper before they touch any views.
     */
    private val handler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun postMessage(command: String, params: String?) {
        // A null params string becomes empty, which onMessage then turns into {}.
        handler.post(PaywallJavascriptInterfaceRunnable(this, command, params ?: ""))
    }

    companion object {
        @JvmStatic
        fun deliverMessage(paywallInterface: PaywallJavascriptInterface, command: String, params: String) {
            paywallInterface.presenter.onMessage(command, params)
        }
    }
}

class PurchaseFlowInteractor(
    private val presenter: PurchaseFlowViewPresenter,
    private val purchaseManager: PurchaseManager?,
    private val iapContext: PaywallIapContext,
    private val articleContext: ArticleContext?,
) : PurchaseFlowViewPresenter.Listener {
    override fun onCommand(command: String, params: JSONObject) {
        // For restore without a purchase manager, iapContext gets an empty, non-silent restore
        // right away. With a manager, only a restore that yields entitlements closes the page.
        when (command) {
            "close" -> presenter.dismiss()
            "purchase" -> {
                // optString gives an empty string when productId is absent, and that empty id is
                // still passed to purchase.
                val productId = params.optString("productId")
                if (purchaseManager?.purchase(productId) != true) {
                    Log.warn("Purchase of $productId could not start")
                }
            }
            "restore" -> purchaseManager?.restorePurchases(silentRestore = false) { entitlements ->
                presenter.onEntitlementsRestored(entitlements)
                if (entitlements.isNotEmpty()) presenter.dismiss()
            } ?: iapContext.onEntitlementsRestored(emptyList(), false)
            "signIn" -> {
                val activity = Provider.uiContext.value as? android.app.Activity
                val loginManager = Provider.async?.oauth2LoginManager
                // An OAuth login manager with a live activity takes over sign-in. Otherwise the
                // modal sign-in view gets the page's params and this interactor's article context,
                // falling back to the presenter's.
                if (activity != null && loginManager != null) {
                    loginManager.startLogin(activity)
                    presenter.dismiss()
                } else {
                    Provider.navigationCoordinator.value?.showModalSignInView(params.optString("params"), articleContext ?: presenter.articleContext)
                }
            }
            else -> Log.warn("Unknown purchase flow command $command")
        }
    }
}

class PurchaseFlowViewPresenterFactory(
    private val port: Int,
    private val assetPackHtmlProvider: AssetPackHtmlProvider,
    private val viewGroup: ViewGroup,
    private val paywall: NewsPaywall?,
    private val iapContext: PaywallIapContext,
    private val accessInformation: Single<String>,
    private val purchaseManager: PurchaseManager?,
) {
    /**
     * The interactor gets no article context, so sign-in falls back to the presenter's own
     * context.
     */
    fun create(htmlFile: AssetPackHtmlFile, scope: CoroutineScope, purchaseFlowType: String = ""): PurchaseFlowViewPresenter =
        PurchaseFlowViewPresenter(port, assetPackHtmlProvider, htmlFile, viewGroup, paywall, iapContext, accessInformation, scope, purchaseFlowType)
            .also { it.listener = PurchaseFlowInteractor(it, purchaseManager, iapContext, null) }
}

class WelcomeViewPresenter(
    private val port: Int,
    private val assetPackHtmlProvider: AssetPackHtmlProvider,
    private val viewGroup: ViewGroup,
    private val preferences: SharedPreferences,
    private val legacyPreferences: SharedPreferences,
    private val purchaseManager: PurchaseManager?,
    private val iapContext: PaywallIapContext,
    private val paywall: NewsPaywall?,
    private val userProfile: UserProfile,
    private val scope: CoroutineScope,
) {
    private var presenter: PurchaseFlowViewPresenter? = null

    /**
     * An unknown condition always holds, so its page is shown unconditionally.
     */
    private fun conditionHolds(condition: String): Boolean = when (condition) {
        "notSignedIn" -> userProfile.userName == null
        "noEntitlements" -> paywall?.hasAccess != true
        else -> true
    }

    fun opportuneTimeToDisplayWelcomeView(completion: () -> Unit) {
        // While a welcome page is shown, no other page is considered, but completion is still
        // called.
        if (presenter?.isPresented == true) return completion()
        val configuration = userProfile.appConfig?.showOnLaunchConfigurations?.firstOrNull {
            // Picks the first configuration that has not been shown yet and whose condition holds.
            // The seen flag is keyed by identifier, or by htmlFile when the identifier is empty.
            !preferences.getBoolean(it.identifier.ifEmpty { it.htmlFile }, false) && conditionHolds(it.condition)
        } ?: return completion()
        // Access information comes from a stored legacy value rather than from the entitlements
        // provider.
        val presenter = PurchaseFlowViewPresenter(
            port, assetPackHtmlProvider, AssetPackHtmlFile.File(configuration.htmlFile), viewGroup, paywall,
            iapContext, Single.just(legacyPreferences.getString(KEY_LEGACY_ACCESS, "") ?: ""), scope, "welcome",
        )
        presenter.listener = PurchaseFlowInteractor(presenter, purchaseManager, iapContext, null)
        presenter.presentView("", null)
        // The configuration is marked as shown as soon as presentView is called, so each
        // configuration is offered once.
        preferences.edit().putBoolean(configuration.identifier.ifEmpty { configuration.htmlFile }, true).apply()
        this.presenter = presenter
        completion()
    }

    /**
     * Closes the welcome page after a restore. The presenter is kept, so isPresented becomes
     * false.
     */
    fun notifyOnRestoredPurchases() {
        presenter?.dismiss()
    }

    companion object {
        private const val KEY_LEGACY_ACCESS = "welcome_access_information"

        fun preferences(context: Context): SharedPreferences = context.getSharedPreferences("welcome_views", Context.MODE_PRIVATE)
    }
}
