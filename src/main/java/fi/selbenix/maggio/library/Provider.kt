/*
 * Holds app-wide dependencies in one singleton: a StaticProvider assigned once, an optional
 * AsyncProvider, and a set of wrappers, some tied to an activity lifecycle and some not. Assigning
 * async pushes the same value, wrapped in Optional, into asyncWrapper. asyncSingle and
 * asyncOptionalSingle build their Single results from that wrapper by applying a caller's block to
 * the provider it yields.
 */
package fi.selbenix.maggio.library

import android.content.Context
import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderActivityLifecycleCurrentValueWrapper
import fi.selbenix.common.promise.ProviderCurrentValueWrapper
import fi.selbenix.common.promise.ProviderSingleOptionalWrapper
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.promise.nonNullSingle
import fi.selbenix.maggio.library.billing.operations.IapRestorer
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.news.NewsArticleOpenerFactory
import fi.selbenix.maggio.library.news.cache.NewsCache
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory
import fi.selbenix.maggio.library.ui.FragmentPresenter
import fi.selbenix.maggio.library.ui.LibraryViewController
import fi.selbenix.maggio.library.ui.NavigationCoordinator
import fi.selbenix.maggio.library.util.IUniversalLinkOpener
import fi.selbenix.maggio.library.util.PicassoProvider
import fi.selbenix.rxjava.Single
import kotlinx.coroutines.CoroutineScope
import org.chromium.net.CronetEngine

object Provider {

    /**
     * The custom setter keeps asyncWrapper in step with this field, and a null assignment is
     * forwarded as Optional(null) rather than skipped.
     */
    var async: AsyncProvider? = null
        set(value) {
            field = value
            asyncWrapper.update(Optional(value))
        }

    /**
     * Reading this before its first assignment throws UninitializedPropertyAccessException, so it
     * must be set before any access.
     */
    lateinit var static: StaticProvider

    val adManager = ProviderSingleWrapper<AdManager>()
    val editionsStandalone = ProviderSingleOptionalWrapper<EditionsStandalone>()
    val bookLibraryController = ProviderSingleOptionalWrapper<BookLibraryController>()
    val sharedCronetEngine = ProviderSingleWrapper<CronetEngine>()
    val picasso = ProviderSingleWrapper<PicassoProvider>()
    val newsCache = ProviderSingleOptionalWrapper<NewsCache>()

    val activityScope = ProviderActivityLifecycleCurrentValueWrapper<CoroutineScope>()
    val newsArticleOpenerFactory =
        ProviderActivityLifecycleCurrentValueWrapper<NewsArticleOpenerFactory>()
    val universalLinkOpener =
        ProviderActivityLifecycleCurrentValueWrapper<IUniversalLinkOpener>()
    val fragmentPresenter =
        ProviderActivityLifecycleCurrentValueWrapper<FragmentPresenter>()
    val purchaseFlowViewPresenterFactory =
        ProviderActivityLifecycleCurrentValueWrapper<PurchaseFlowViewPresenterFactory>()
    val libraryViewController =
        ProviderActivityLifecycleCurrentValueWrapper<LibraryViewController>()
    val navigationCoordinator = ProviderActivityLifecycleCurrentValueWrapper<NavigationCoordinator>()
    val uiContext = ProviderActivityLifecycleCurrentValueWrapper<Context>()
    val iapRestorer = ProviderActivityLifecycleCurrentValueWrapper<IapRestorer>()

    /**
     * Fed by the async setter, it stores Optional so that an unset or cleared provider is still a
     * value rather than a bare null.
     */
    val asyncWrapper = ProviderCurrentValueWrapper<Optional<AsyncProvider>>()

    /**
     * Wraps the block's result in Optional, so a block that returns null yields Optional(null) as
     * the item rather than a bare null.
     */
    fun <T> asyncOptionalSingle(block: ((AsyncProvider) -> T)): Single<Optional<T>> =
        asyncWrapper.nonNullSingle().map { Optional(block(it)) }

    /**
     * Same source as asyncOptionalSingle, but it emits the block's result directly without an
     * Optional around it.
     */
    fun <T> asyncSingle(block: ((AsyncProvider) -> T)): Single<T> =
        asyncWrapper.nonNullSingle().map { block(it) }
}
