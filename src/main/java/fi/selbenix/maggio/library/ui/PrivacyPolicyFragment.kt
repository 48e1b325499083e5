/*
 * Shows one privacy-policy HTML file from the asset pack in an MRAID web view, served by a local
 * HTTP server. newInstance stores the file name and a closeable flag in the arguments, and
 * onCreate reads them back. onCreateView checks that the file exists, starts the server, builds
 * the web view, wires the consent listener and a client that routes requests through the shared
 * URL interceptor, then loads the page. When the file or layout is missing, the fragment is only
 * flagged, and onResume then asks the navigation coordinator to close it.
 */
package fi.selbenix.maggio.library.ui

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.postDelayed
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.ApplicationOrCloseFunction
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent
import fi.selbenix.maggio.library.news.NewsArticleHttpServer
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.reader.Maggio
import java.util.concurrent.Executors

class PrivacyPolicyFragment : Fragment() {
    /**
     * These values are read once, when the fragment object is built; the getters below re-read
     * Provider on every access, and the async ones are null whenever Provider.async is null.
     */
    private val localeContext = Provider.static.localeContext
    private val nativeRequestQueue = Provider.static.nativeRequestQueue
    private val assetPackHtmlProvider = Provider.static.assetPackHtmlProvider
    private val newsArticleHttpUrlFactory = Provider.static.newsArticleHttpUrlFactory

    private val assetPack: AssetPack?
        get() = Provider.static.assetPackProvider.assetPack

    private val navigationCoordinator: NavigationCoordinator?
        get() = Provider.navigationCoordinator.value

    private val newsFeedProviderFactory
        get() = Provider.async?.newsFeedProviderFactory

    private val privacyPolicyConsent
        get() = Provider.async?.privacyPolicyConsent

    private var mraidWebViewWrapper: MraidWebViewWrapper? = null
    private var mraidConsentListener: MraidConsentListener? = null

    private var httpServer: NewsArticleHttpServer? = null
    private var filename: String? = null
    /**
     * Set when nothing can be shown, so the close is requested from onResume instead of from
     * onCreate or onCreateView.
     */
    private var closeAfterViewCreated = false
    /**
     * When false, the toolbar is hidden and the backgrounds are made transparent instead of
     * showing a close button.
     */
    private var closeable = false

    /**
     * View models made through this fragment's default factory get no extras, such as the
     * fragment's arguments.
     */
    override val defaultViewModelCreationExtras: CreationExtras
        get() = CreationExtras.Empty

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no file name the method returns early, so closeable keeps its default of false.
        filename = arguments?.getString(POLICY_FILE_NAME_KEY)
        val filename = filename
        if (filename == null) {
            closeAfterViewCreated()
            return
        } else {
            closeable = arguments?.getBoolean(CLOSEABLE_KEY) ?: false
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // If the inflated root is not a LinearLayout, no view is returned and the fragment is
        // flagged to close.
        val fragmentView = inflater.inflate(
            R.layout.m_closeable_webview_with_toolbar, container, false
        ) as? LinearLayout ?: run {
            closeAfterViewCreated()
            return null
        }
        // A name that assetPackHtmlProvider cannot resolve returns the bare inflated layout, with
        // no server or web view, and the fragment then closes on resume.
        var filename = filename?.takeIf { assetPackHtmlProvider.file(AssetPackHtmlFile.File(it)) != null } ?: run {
            closeAfterViewCreated()
            return fragmentView
        }
        // The server is started before the URL is built, because the URL needs its listening port;
        // it is stopped in onDestroy, or here when a new view replaces the one it served.
        httpServer?.stop()
        httpServer = NewsArticleHttpServer(
            { assetPack?.assetsDir },
            newsFeedProviderFactory?.mraidFileProvider ?: { null },
            Executors.newSingleThreadScheduledExecutor(),
            ExecutorPool.cpuExecutor
        ).also {
            it.start()
        }

        val keyValueStore = context?.let { Maggio.getGlobalKeyValueStore(it) }
        val mraidWebView = MraidWebViewWrapper(requireContext(), keyValueStore!!, nativeRequestQueue)
        // The wrapper is kept in a field, and its web view is appended to the inflated layout at
        // full width and height.
        val webView = mraidWebView.webView.also {
            mraidWebViewWrapper = mraidWebView
            it.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            )
            fragmentView.addView(it)
        }

        // This is null if Provider.async is null or holds a value of another type, and the
        // listener then receives null.
        val privacyPolicyConsent = privacyPolicyConsent as? PrivacyPolicyConsent
        // If the server reports no listening port, the URL falls back to port 80.
        val url = newsArticleHttpUrlFactory.appAsset(httpServer?.listeningPort ?: 80, filename)
        webView.settings.domStorageEnabled = true
        // Passing this lets the listener close the fragment through the companion's closeFragment.
        mraidConsentListener = MraidConsentListener(privacyPolicyConsent, ApplicationOrCloseFunction(1, this)).also {
            mraidWebView.listener = it
        }
        webView.webViewClient = object: WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? {
                // A null result from the interceptor lets the web view load the resource itself.
                return Provider.static.urlInterceptor.interceptRequest(request)
            }

            // Both paths return true, so the web view never navigates by itself; with a context
            // the URL goes to CommonIntentLauncher, otherwise the link is dropped.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                (context)?.let {
                    CommonIntentLauncher.openUrl(url, it)
                } ?: run {
                    return true
                }
                return true
            }
        }

        val closeButton = fragmentView.findViewById<Button>(R.id.m_closeable_webview_close_button)
        val toolbar = fragmentView.findViewById<Toolbar>(R.id.m_closeable_webview_toolbar)
        if (closeable) {
            closeButton.apply {
                visibility = View.VISIBLE
                text = localeContext.getString(R.string.ui_close_button)
                setOnClickListener { close() }
            }
        } else {
            toolbar.visibility = View.GONE
            fragmentView.setBackgroundColor(Color.TRANSPARENT)
            webView.setBackgroundColor(Color.TRANSPARENT)
        }
        // The page loads last, after the settings, listener and client are set, so its first
        // requests already pass through them.
        webView.loadUrl(url)
        return fragmentView
    }

    override fun onDestroy() {
        super.onDestroy()
        // The server from the latest onCreateView is stopped here; if none was started, nothing
        // happens.
        httpServer?.stop()
    }

    override fun onResume() {
        super.onResume()
        if (closeAfterViewCreated) {
            // A zero delay still posts to the looper queue, so close runs after onResume has
            // returned, not inside the callback.
            AndroidVersionUtils.currentLooperHandler().postDelayed(0L) {
                close()
            }
        }
    }

    private fun close() {
        // Without a navigation coordinator, nothing is closed.
        navigationCoordinator?.closeFragment(this)
    }

    private fun closeAfterViewCreated() {
        closeAfterViewCreated = true
    }

    companion object {
        /** The consent listener's close action (class id 1 of ApplicationOrCloseFunction). */
        @JvmStatic
        fun closeFragment(fragment: PrivacyPolicyFragment): Any {
            fragment.close()
            return Unit
        }

        /**
         * The keys are private, so this is the way to build arguments that onCreate can read.
         */
        fun newInstance(fileName: String, closeable: Boolean) = PrivacyPolicyFragment().apply {
            this.arguments = Bundle().also {
                it.putString(POLICY_FILE_NAME_KEY, fileName)
                it.putBoolean(CLOSEABLE_KEY, closeable)
            }
        }
        private const val POLICY_FILE_NAME_KEY = "POLICY_FILE_NAME_KEY"
        private const val CLOSEABLE_KEY = "CLOSEABLE_KEY"
    }
}
