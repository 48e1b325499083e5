/*
 * Builds news list cells in code. FeedStylingController turns an article into a LinearLayout with
 * an optional image, a title, summary, date and a save toggle, or turns a banner item into an ad
 * view. DriverFactory supplies the date text and title minimum height, and performs the
 * save/unsave action with an analytics event. LayoutSpecProvider overlays per-style title sizes
 * from an asset pack JSON file on built-in defaults. SavedArticles wraps an optional saved-id set
 * and toggle function.
 */
package fi.selbenix.maggio.library.n3k

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.Gson
import fi.selbenix.common.Clock
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPackProvider
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleDateFormatter
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import fi.selbenix.ads.AdView
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import java.io.File

class SavedArticles(
    private val savedArticlesCurrentValueObservable: CurrentValueObservable<Set<String>>? = null,
    private val toggleArticle: ((String) -> Unit)? = null,
) {
    /**
     * Saving is offered only when a toggle function was supplied; an id set alone does not enable
     * it.
     */
    val isEnabled: Boolean get() = toggleArticle != null

    /**
     * False when there is no observable or it holds no current value.
     */
    fun isSaved(articleId: String) = savedArticlesCurrentValueObservable?.value?.contains(articleId) == true

    fun toggle(articleId: String) = toggleArticle?.invoke(articleId)
}

class TypefaceMetrics {
    /**
     * The result is bottom minus top of the font metrics, the full extent of a line rather than
     * ascent to descent.
     */
    fun lineHeight(textSizePx: Float, typeface: Typeface? = null): Int =
        Paint().apply { textSize = textSizePx; this.typeface = typeface }.fontMetricsInt.let { it.bottom - it.top }
}

class LayoutSpecProvider(appConfig: AppConfig, private val assetPackProvider: AssetPackProvider) {
    /**
     * Title sizes in sp for each layout style; these apply until init() finds a layout file.
     */
    private val defaults = mapOf(NewsListCellLayoutStyle.LARGE to 24f, NewsListCellLayoutStyle.DEFAULT to 18f, NewsListCellLayoutStyle.SMALL to 15f)
    private var titleSizes: Map<NewsListCellLayoutStyle, Float> = defaults

    fun init() {
        // Keeps the defaults when there is no asset pack or no news-layout.json, or when reading
        // or parsing fails.
        val file = assetPackProvider.assetPack?.getFilePath("news-layout.json")?.let(::File) ?: return
        @Suppress("UNCHECKED_CAST")
        val spec = runCatching { Gson().fromJson(file.readText(), Map::class.java) as Map<String, Double> }.getOrNull() ?: return
        // Keys are lower-cased style names, and Gson reads JSON numbers as Double. A spec of
        // {"large": 28} overrides only LARGE to 28 and keeps DEFAULT at 18 and SMALL at 15.
        titleSizes = defaults + NewsListCellLayoutStyle.values().mapNotNull { style ->
            spec[style.name.lowercase()]?.let { style to it.toFloat() }
        }
    }

    /**
     * Falls back to 18 for a style missing from the map.
     */
    fun titleTextSize(style: NewsListCellLayoutStyle): Float = titleSizes[style] ?: 18f
}

class DriverFactory(
    private val newsArticleDateFormatter: NewsArticleDateFormatter,
    private val clock: Clock,
    private val analytics: EventWriter,
    private val typefaceMetrics: TypefaceMetrics,
    val savedArticles: SavedArticles,
    sharedStateStorage: SharedStateStorage,
) {
    /**
     * Null when the article has no date; otherwise the clock's current time is passed to the
     * formatter with the date.
     */
    fun dateText(article: NewsArticle): String? = article.date?.let { newsArticleDateFormatter.format(it, clock.now()) }

    /**
     * A 40 px line height over 2 lines gives 80 px.
     */
    fun titleMinHeight(textSizePx: Float, lines: Int) = typefaceMetrics.lineHeight(textSizePx) * lines

    fun toggleSaved(article: NewsArticle) {
        // The saved state is read before toggling, so the event names the new state: toggling an
        // unsaved article logs "Article Saved".
        val saving = !savedArticles.isSaved(article.publisherId)
        savedArticles.toggle(article.publisherId)
        analytics.write(Event.create(if (saving) "Article Saved" else "Article Unsaved", mapOf("ArticleId" to article.publisherId)))
    }
}

class FeedStylingController(private val driverFactory: DriverFactory) {
    fun itemView(context: Context, item: NewsItem, onTap: (Any?) -> Any?): View? {
        if (item is NewsBannerAd) return bannerView(context, item)
        // An item that is neither a banner nor an article gets no view.
        val article = item as? NewsArticle ?: return null
        val style = article.listLayoutStyleType
        // Uses 18 sp when Provider.async or its layoutSpecProvider is null.
        val titleSize = Provider.async?.layoutSpecProvider?.titleTextSize(style) ?: 18f
        // Padding is 12 dp converted to pixels, and image sizes are multiples of it. At density 2,
        // pad is 24 px, a default image is 192 by 144 px and a large one is full width by 384 px.
        val pad = (12 * context.resources.displayMetrics.density).toInt()
        val cell = LinearLayout(context).apply {
            orientation = if (style == NewsListCellLayoutStyle.LARGE) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            setPadding(pad, pad, pad, pad)
            setOnClickListener { onTap(article) }
        }
        // Small cells never show an image.
        if (article.imageUrl != null && style != NewsListCellLayoutStyle.SMALL) {
            val image = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
            val size = if (style == NewsListCellLayoutStyle.LARGE) ViewGroup.LayoutParams.MATCH_PARENT else pad * 8
            cell.addView(image, LinearLayout.LayoutParams(size, pad * if (style == NewsListCellLayoutStyle.LARGE) 16 else 6))
            // The image loads once the picasso provider emits; loading errors go to the empty
            // handler.
            Provider.picasso.single.subscribe({ it.picasso.load(article.imageUrl).fit().centerCrop().into(image) }, {})
        }
        val texts = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, 0, 0, 0) }
        val title = TextView(context).apply {
            text = article.title
            setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize)
            setTypeface(typeface, Typeface.BOLD)
            // This runs after setTextSize, so textSize is the title size in pixels and the minimum
            // height matches one rendered line at that size.
            minHeight = driverFactory.titleMinHeight(textSize, 1)
        }
        texts.addView(title)
        // Small cells omit the summary.
        article.summary?.takeIf { style != NewsListCellLayoutStyle.SMALL }?.let { texts.addView(TextView(context).apply { text = it }) }
        driverFactory.dateText(article)?.let { texts.addView(TextView(context).apply { text = it; alpha = 0.6f }) }
        if (driverFactory.savedArticles.isEnabled) {
            texts.addView(Button(context).apply {
                text = if (driverFactory.savedArticles.isSaved(article.publisherId)) SAVED else SAVE
                setOnClickListener { driverFactory.toggleSaved(article) }
            })
        }
        // Horizontal cells give the text column zero width and weight 1, so it fills the space the
        // image leaves. Vertical, large cells use full width instead.
        cell.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).takeIf { cell.orientation == LinearLayout.HORIZONTAL }
            ?: LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return cell
    }

    private fun bannerView(context: Context, banner: NewsBannerAd): View? {
        // Returns null when there is no ad manager or no flight for the banner's slot; a null slot
        // becomes an empty slot list.
        val adManager = Provider.adManager.get() ?: return null
        val flight = adManager.nextFlightForSlots(listOfNotNull(banner.slot)) ?: return null
        val adView = AdView(context)
        // banner.height is multiplied by density, so 50 at density 3 gives 150 px.
        adView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (banner.height * context.resources.displayMetrics.density).toInt())
        adManager.registerAdViewWithSlotAd(adView, flight)
        adView.showAd(flight.ad)
        return adView
    }

    private companion object {
        const val SAVE = "☆"
        const val SAVED = "★"
    }
}

class FeedStylingControllerProvider {
    /**
     * Null until something assigns a factory, so callers must handle its absence.
     */
    var factory: (() -> FeedStylingController)? = null
}
