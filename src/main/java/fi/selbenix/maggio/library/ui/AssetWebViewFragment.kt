/*
 * Runs a local HTTP server for as long as this fragment lives and loads one asset page from it in
 * a WebView. onCreateView starts the server, adds the WebView to the toolbar layout and points it
 * at the server's port. onDestroy stops the server.
 */
package fi.selbenix.maggio.library.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import fi.selbenix.common.ExecutorPool
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.NewsArticleHttpServer
import fi.selbenix.maggio.library.standalone.R
import java.util.concurrent.Executors

/** Shows an HTML page of the asset pack (a section asset link) with a close button. */
class AssetWebViewFragment : Fragment() {
    private var httpServer: NewsArticleHttpServer? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.m_closeable_webview_with_toolbar, container, false) as LinearLayout
        // A missing argument becomes an empty asset id instead of an exception.
        val assetId = requireArguments().getString(ASSET_ID_KEY).orEmpty()
        val server = NewsArticleHttpServer(
            { Provider.static.assetPackProvider.assetPack?.assetsDir },
            Provider.async?.newsFeedProviderFactory?.mraidFileProvider ?: { null },
            Executors.newSingleThreadScheduledExecutor(),
            ExecutorPool.cpuExecutor
        ).also {
            // The server is started here, before the URL below reads its listeningPort.
            it.start()
            httpServer = it
        }
        val webView = WebView(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            fi.selbenix.common.webview.CustomWebViewUserAgentHolder.apply(this)
        }
        view.addView(webView)
        view.findViewById<Button>(R.id.m_closeable_webview_close_button).apply {
            visibility = View.VISIBLE
            text = Provider.static.localeContext.getString(R.string.ui_close_button)
            // Close pops whatever fragment is on top of the presenter's back stack.
            setOnClickListener { Provider.fragmentPresenter.last { it?.popFragment() } }
        }
        webView.loadUrl(Provider.static.newsArticleHttpUrlFactory.appAsset(server.listeningPort, assetId))
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the server started in onCreateView.
        httpServer?.stop()
        httpServer = null
    }

    companion object {
        private const val ASSET_ID_KEY = "ASSET_ID_KEY"

        /**
         * The asset id travels in the arguments bundle, so it survives fragment recreation.
         */
        fun create(assetId: String) = AssetWebViewFragment().apply {
            arguments = Bundle().apply { putString(ASSET_ID_KEY, assetId) }
        }
    }
}
