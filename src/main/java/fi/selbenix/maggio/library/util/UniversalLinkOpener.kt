/*
 * Routes a URL to one of the caller's handlers and returns an action that describes what was done.
 * Purchase-flow callback URLs (sign in, subscribe, register) are matched first; any other URL goes
 * through a link parser built from the supplied parser source. The parser result then picks
 * article opening, section navigation, edition opening or a section asset. The handlers arrive as
 * constructor lambdas, so the caller decides what each navigation does, and invalidate is
 * forwarded to the parser.
 */
package fi.selbenix.maggio.library.util

import android.app.Activity

import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.NewsArticleOpener
import fi.selbenix.maggio.library.news.PushNewsArticleProvider
import fi.selbenix.maggio.library.news.paywall.PurchaseFlowWebViewCallbacks
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.ui.editions.EditionOpeningInfo

public class UniversalLinkOpener(
    universalLinkParserJs: String,
    private val activity: Activity,
    private val newsArticleProvider: PushNewsArticleProvider?,
    private val userProfile: UserProfile,
    private val sectionIdFound: (String) -> Unit,
    private val sectionUrlFound: (UniversalLinkParserResult.SectionFrontUrl) -> Unit,
    private val signIn: (String) -> Unit,
    private val registerNewUser: (String) -> Unit,
    private val purchaseFlow: (String) -> Unit,
    private val issueBookmark: (EditionOpeningInfo) -> Unit,
    private val sectionAsset: (String) -> Unit,
    private val remoteArticlesPresenter: NewsRemoteArticlePresenter?
) {
    private val universalLinkParser = UniversalLinkParser(universalLinkParserJs)

    public fun invalidate() {
        universalLinkParser.invalidate()
    }

    /**
     * For every branch except an article with a provider, completion(true) is called synchronously
     * before returning. For articles, completion is handed to the article opener and receives its
     * result, which may arrive later.
     */
    public fun tryToOpenUniversalLink(
        url: String,
        navigationSource: NavigationSource,
        completion: (Boolean) -> Unit
    ): UniversalLinkAction {
        // Purchase-flow callbacks take priority, so a URL matched here never reaches the link
        // parser.
        when (val purchaseFlowCallback: PurchaseFlowWebViewCallbacks.Callback? = PurchaseFlowWebViewCallbacks.onCallback(url = url)) {
            is PurchaseFlowWebViewCallbacks.Callback.SignIn -> {
                signIn(purchaseFlowCallback.params)
                completion(true)
                return UniversalLinkAction.SIGN_IN
            }

            is PurchaseFlowWebViewCallbacks.Callback.Subscribe -> {
                purchaseFlow(purchaseFlowCallback.params)
                completion(true)
                return UniversalLinkAction.PURCHASE_FLOW
            }

            is PurchaseFlowWebViewCallbacks.Callback.Register -> {
                registerNewUser(purchaseFlowCallback.params)
                completion(true)
                return UniversalLinkAction.REGISTER_USER
            }

            else -> {
                // Reached when onCallback returns null or a callback type not listed above.
                when (val journalistUrl: UniversalLinkParserResult = universalLinkParser.parse(urlString = url)) {
                    is UniversalLinkParserResult.Article -> {
                        // Copied to a local so that the null check smart-casts the value for the
                        // call below.
                        val newsArticleProvider = this.newsArticleProvider
                        if (newsArticleProvider != null) {
                            // A new opener is built for each link; the article is not bookmarked
                            // and cached content may be used.
                            NewsArticleOpener(
                                articleProvider = newsArticleProvider,
                                userProfile = userProfile,
                                activity = activity,
                                remoteArticlesPresenter = remoteArticlesPresenter
                            ).openArticleId(
                                id = journalistUrl.id,
                                name = null,
                                navigationSource = navigationSource,
                                shouldBookmark = false,
                                allowCache = true
                            ) { completion(it) }
                            // Returned at once even though the article may still be loading; the
                            // actual outcome reaches the caller through completion.
                            return UniversalLinkAction.ARTICLE_PRESENTED
                        } else {
                            // Without a provider, completion still receives true, and only the
                            // return value shows that nothing was opened.
                            completion(true)
                            return UniversalLinkAction.NOT_HANDLED
                        }
                    }

                    is UniversalLinkParserResult.SectionFront -> {
                        // Tab ids, section URLs and section assets all return SECTION_NAVIGATION,
                        // so the return value alone does not tell them apart.
                        sectionIdFound(journalistUrl.tabId)
                        completion(true)
                        return UniversalLinkAction.SECTION_NAVIGATION
                    }

                    is UniversalLinkParserResult.SectionFrontUrl -> {
                        sectionUrlFound(journalistUrl)
                        completion(true)
                        return UniversalLinkAction.SECTION_NAVIGATION
                    }

                    is UniversalLinkParserResult.Edition -> {
                        // The parser result is converted into opening info before it is passed to
                        // the edition handler.
                        issueBookmark(EditionOpeningInfo.fromUniversalLinkResult(result = journalistUrl))
                        completion(true)
                        return UniversalLinkAction.EDITION_PRESENTED
                    }

                    is UniversalLinkParserResult.SectionAsset -> {
                        sectionAsset(journalistUrl.name)
                        completion(true)
                        return UniversalLinkAction.SECTION_NAVIGATION
                    }

                    is UniversalLinkParserResult.None -> {
                        // Unrecognized links also report true to completion, and only the returned
                        // NOT_HANDLED marks them.
                        completion(true)
                        return UniversalLinkAction.NOT_HANDLED
                    }
                }
            }
        }
    }
}
