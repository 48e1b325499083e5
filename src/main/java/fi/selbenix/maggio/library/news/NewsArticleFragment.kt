/*
 * Shows one article in a WebView served from a local HTTP server that the fragment starts for each
 * created view and stops on destroy. A close button pops the fragment through the fragment
 * presenter. After each page load, analytics data is injected as window.articleContext, and an
 * "Article View" event is logged with the publisher id from the arguments. The file also holds
 * helpers that build gallery image URLs and log gallery open, close and photo-view events.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.common.webview.CustomWebViewUserAgentHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.news.cache.maxScreenSizeForNewsCache
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.standalone.R
import org.json.JSONObject
import java.util.concurrent.Executors

class NewsArticleFragment : Fragment() {
    /**
     * Owned by this fragment and stopped in onDestroy.
     */
    private var httpServer: NewsArticleHttpServer? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        // Being clickable, the layout consumes touches so they do not reach views behind the
        // fragment.
        val layout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; isClickable = true }
        layout.setBackgroundColor(android.graphics.Color.WHITE)
        layout.addView(Button(context).apply {
            text = Provider.static.localeContext.getString(R.string.ui_close_button)
            setOnClickListener { Provider.fragmentPresenter.last { it?.popFragment() } }
        })
        // A view made again replaces the server that served the earlier one.
        httpServer?.stop()
        // The assets directory is read again on each request. Without an mraid file provider,
        // /mraid.js answers 404. Each server gets its own scheduled executor, which stop shuts
        // down, and requests run on the CPU executor.
        val server = NewsArticleHttpServer(
            { Provider.static.assetPackProvider.assetPack?.assetsDir },
            Provider.async?.newsFeedProviderFactory?.mraidFileProvider ?: { null },
            Executors.newSingleThreadScheduledExecutor(),
            ExecutorPool.cpuExecutor,
        ).also { it.start(); httpServer = it }
        // A missing aggregator or missing data gives an empty JSON object.
        val articleContext = JSONObject(Provider.async?.newsArticleAnalyticsDataAggregator?.analyticsData().orEmpty()).toString()
        val webView = WebView(context).apply {
            settings.javaScriptEnabled = true
            CustomWebViewUserAgentHolder.apply(this)
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String?) {
                    // The JSON text is valid JavaScript, so it is assigned as an object literal
                    // after every finished page.
                    view.evaluateJavascript("window.articleContext = $articleContext;", null)
                }
            }
            // The port is read after start, so it is the actual bound port. The publisher id
            // argument is required.
            loadUrl(Provider.static.newsArticleHttpUrlFactory.article(server.listeningPort, requireArguments().getString(ID_KEY)!!))
        }
        // A weight of 1 with zero height lets the WebView fill the space below the close button.
        layout.addView(webView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        LibraryAnalytics.write(Event.create("Article View", mapOf("ArticleId" to requireArguments().getString(ID_KEY))))
        return layout
    }

    override fun onDestroy() {
        httpServer?.stop()
        httpServer = null
        super.onDestroy()
    }

    companion object {
        private const val ID_KEY = "ID_KEY"

        fun create(publisherId: String) = NewsArticleFragment().apply {
            arguments = Bundle().apply { putString(ID_KEY, publisherId) }
        }
    }
}

/**
 * Requests a FIT-scaled image URL bounded by maxScreenSizeForNewsCache for this context.
 */
internal fun imageUrlForPhotoGallery(context: Context, photo: NewsPhoto): String =
    ScaledImageUrlProvider.scaledImageUrl(photo.url, maxScreenSizeForNewsCache(context), 1, ScaledImageUrlProvider.ScaledImageMode.FIT)

/**
 * The navigation source, trigger and photo URL are added last, so they override attributes of the
 * same name.
 */
private fun galleryEvent(name: String, navigationSource: String, trigger: String, attributes: Map<String, Any>, photo: NewsPhoto) =
    LibraryAnalytics.write(
        Event.create(name, attributes + mapOf("NavigationSource" to navigationSource, "Trigger" to trigger, "PhotoURL" to photo.url))
    )

internal fun onGalleryOpen(navigationSource: String, trigger: String, containerArticleAttributes: Map<String, Any>, photo: NewsPhoto) =
    galleryEvent("Gallery Open", navigationSource, trigger, containerArticleAttributes, photo)

internal fun onGalleryClose(navigationSource: String, trigger: String, containerArticleAttributes: Map<String, Any>, photo: NewsPhoto) =
    galleryEvent("Gallery Close", navigationSource, trigger, containerArticleAttributes, photo)

internal fun onGalleryPhotoView(navigationSource: String, trigger: String, containerArticleAttributes: Map<String, Any>, photo: NewsPhoto) =
    galleryEvent("Gallery Photo View", navigationSource, trigger, containerArticleAttributes, photo)
