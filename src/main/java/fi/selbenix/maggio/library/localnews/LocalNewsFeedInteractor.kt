/*
 * Builds one merged local news feed from a stored list of tab ids and passes the result to
 * registered listeners. update() reads the ids from the shared id list manager and turns each into
 * a feed provider through the async factory. It then runs a LocalNewsFeedProvider that merges them
 * with a script file from the asset pack. Success or failure goes to each listener that is still
 * reachable.
 */
package fi.selbenix.maggio.library.localnews

import fi.selbenix.common.Helpers
import fi.selbenix.common.rx.error
import fi.selbenix.common.rx.success
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProviderFactory
import java.io.File
import java.lang.ref.WeakReference

class LocalNewsFeedInteractor(private val tabGroupConfig: TabGroupConfig) {

    private val localNewsFeedIdListManager: LocalNewsFeedIdListManager

    private var localNewsFeedProvider: LocalNewsFeedProvider? = null
    /**
     * Weak references keep listeners from being held alive here, so callers must keep their own
     * reference; cleared entries stay in the list and are skipped when notifying.
     */
    private var listeners: MutableList<WeakReference<LocalNewsFeedInteractorListener>> = mutableListOf()

    private val assetPack: AssetPack?
        get() = Provider.static.assetPackProvider.assetPack
    private val feedProviderFactory: NewsFeedProviderFactory?
        get() = Provider.async?.newsFeedProviderFactory

    //region Initializer
    init {
        localNewsFeedIdListManager = Provider.static.localNewsFeedIdListManager
    }
    //endregion

    //region Private
    private fun notifyListenersOnFailUpdatingContent(exception: Exception) {
        listeners.forEach { it.get()?.onFailUpdatingContent(exception) }
    }

    private fun notifyListenersOnUpdateContent(newsFeed: NewsFeed) {
        listeners.forEach { it.get()?.onUpdateContent(newsFeed) }
    }
    //endregion

    //region Public
    interface LocalNewsFeedInteractorListener {

        fun onFailUpdatingContent(exception: Exception)
        fun onUpdateContent(newsFeed: NewsFeed)
    }

    fun addListener(listener: LocalNewsFeedInteractorListener) {
        // Referents are compared with equals, so adding the same listener twice registers it only
        // once.
        if (listeners.none { it.get() == listener }) {
            listeners.add(WeakReference(listener))
        }
    }

    fun removeListener(listener: LocalNewsFeedInteractorListener) {
        listeners.find { it.get() == listener }?.let {
            listeners.remove(it)
        }
    }

    fun update() {
        val ids = localNewsFeedIdListManager.getIds()

        if (ids.isEmpty()) {
            notifyListenersOnFailUpdatingContent(Exception("Empty ids"))
            return
        }

        // Ids the factory cannot resolve are dropped, and so are all ids when the async provider
        // is null; three ids with one unknown give two providers, and an empty list still
        // continues.
        val feedProviders = ids
            .map { feedProviderFactory?.getNewsFeedProviderFromTabId(it) }
            .filterNotNull()
            .toList()
        val feedsDataProvider = FeedsDataProvider(feedProviders)

        tabGroupConfig.feedMergeFunctionAsset?.let { asset ->
            assetPack?.getFilePath(asset)?.let { filePath ->
                val mergerJS: () -> String? = {
                    Helpers.loadStringFromDisk(File(filePath))
                }
                val merger = LocalNewsFeedsMerger(mergerJS)

                val provider = LocalNewsFeedProvider(
                    tabGroupConfig.feedMergeFunctionFeedIdentifier,
                    feedsDataProvider,
                    merger,
                    feedProviderFactory?.feedTransformer
                )
                // Stored so the interactor keeps a reference to the latest provider after update
                // returns.
                localNewsFeedProvider = provider

                provider.update() success { newsFeed ->
                    notifyListenersOnUpdateContent(newsFeed)
                } error {
                    notifyListenersOnFailUpdatingContent(Exception(it))
                }

                // Reaching the failure below means no merge asset is configured or the asset pack
                // gave no path for it.
                return
            }
        }

        notifyListenersOnFailUpdatingContent(Exception("Merge function is not available"))
    }
    //endregion
}
