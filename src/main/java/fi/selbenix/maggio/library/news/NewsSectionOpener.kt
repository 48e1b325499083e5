/*
 * Opens a news section from a parsed section-front link. It builds a temporary news tab whose feed
 * URL is the link path resolved against the section base URL, then presents that tab in a new news
 * fragment. The controller yields an opener only when a base URL is set.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.util.UniversalLinkParserResult
import java.net.URL

interface NewsSectionOpenerFactory {
    fun newSectionOpener(): NewsSectionOpener?
}

class NewsSectionOpenerController(private val sectionBaseUrl: String?) : NewsSectionOpenerFactory {
    override fun newSectionOpener(): NewsSectionOpener? = sectionBaseUrl?.let { NewsSectionOpener(it) }
}

class NewsSectionOpener(private val sectionBaseUrl: String) {
    fun openSection(urlResult: UniversalLinkParserResult.SectionFrontUrl, navigationSource: NavigationSource) {
        val url = URL(URL(sectionBaseUrl), urlResult.path).toString()
        val tab = TabConfiguration(
            identifier = urlResult.path,
            title = urlResult.title ?: urlResult.path,
            type = "news",
            newsFeedConfig = NewsFeedClientConfiguration(url = url, feedId = urlResult.path),
        )
        // The path serves as tab id, feed id and fallback title; the fragment goes through the
        // last fragment presenter.
        Provider.fragmentPresenter.last { it?.presentFragment(News3000Fragment.newInstance(tab, 0), "section ${navigationSource.name}") }
    }
}
