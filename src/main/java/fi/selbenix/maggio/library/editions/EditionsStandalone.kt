/*
 * Wraps the Editions SDK for the library. create builds the SDK and starts its initialization, and
 * the instance exposes its providers. A state flow tracks feed updates, and a shared flow carries
 * download progress. Editions are resolved by id or product tag and then opened, and failures fall
 * back to a paywall or else a toast. The failure presenter maps error codes to paywall assets.
 */
package fi.selbenix.maggio.library.editions

import android.app.Activity
import android.content.Context
import fi.selbenix.Richie
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.AnalyticsListener
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.editions.EditionError
import fi.selbenix.editions.Editions
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.editions.EditionOpeningInfo
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.util.LocaleContext
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * A final event with isDownloading false has progress 1 on success and 0 on failure.
 */
data class EditionDownloadInformation(
    val editionId: UUID,
    val isDownloading: Boolean,
    val progress: Float,
)

class EditionsStandalone(
    val editions: Editions,
    private val paywallPresenter: EditionsDownloadFailurePaywallPresenter,
    private val toastPoster: ForegroundToastPoster,
    private val localeContext: LocaleContext,
) {
    private val scope = MainScope()
    /**
     * The extra buffer lets tryEmit return without suspending while collectors lag. When the
     * buffer is full, tryEmit returns false and that update is dropped.
     */
    private val downloadInformation = MutableSharedFlow<EditionDownloadInformation>(extraBufferCapacity = 64)
    /**
     * Stays true from the start of updateFeed until the SDK's callback, whether or not the update
     * succeeded.
     */
    private val updateCycle = MutableStateFlow(false)

    val coverProvider: EditionCoverBitmapProvider
        get() = editions.editionCoverProvider

    val downloadedEditionsProvider: DownloadedEditionsProvider
        get() = editions.downloadedEditionsProvider

    val downloadInformationFlow: Flow<EditionDownloadInformation> = downloadInformation

    val updateCycleFlow: Flow<Boolean> = updateCycle

    fun updateFeed() {
        updateCycle.value = true
        editions.updateFeed { success ->
            if (!success) {
                Log.warn("Editions feed update failed")
            }
            updateCycle.value = false
        }
    }

    suspend fun latestEditions(productTags: List<String>): List<Edition> {
        // No edition provider yields an empty list.
        val provider = editions.editionProvider ?: return emptyList()
        // With no tags, the provider's own list and order are returned. With tags, each tag is
        // queried and the results are merged newest first.
        return if (productTags.isEmpty()) {
            provider.editions()
        } else {
            productTags.flatMap { provider.editions(productTag = it) }.sortedByDescending { it.date }
        }
    }

    fun openOrDownload(activity: Activity, edition: Edition) {
        // A zero-progress event is emitted before opening, so the UI can show the download at
        // once.
        downloadInformation.tryEmit(EditionDownloadInformation(edition.id, true, 0f))
        editions.editionPresenter.openEdition(
            activity,
            edition,
            { progress -> downloadInformation.tryEmit(EditionDownloadInformation(edition.id, true, progress)) },
            { error ->
                downloadInformation.tryEmit(EditionDownloadInformation(edition.id, false, if (error == null) 1f else 0f))
                // Only failures reach the paywall or toast path; a null error means the open
                // succeeded.
                error?.let { onOpenFailed(it) }
            },
        )
    }

    fun openEdition(activity: Activity, openingInfo: EditionOpeningInfo) {
        // Launched on the main scope because the provider lookups suspend.
        scope.launch {
            val provider = editions.editionProvider
            // An id that is not a valid UUID, such as "abc", counts as absent, and the product tag
            // is tried instead.
            val byId = openingInfo.editionId
                ?.let { runCatching { UUID.fromString(it) }.getOrNull() }
                ?.let { provider?.edition(it) }
            // The fallback takes the first edition the provider returns for the tag, asking for at
            // most one.
            val edition = byId ?: openingInfo.productTag?.let { provider?.editions(productTag = it, limit = 1)?.firstOrNull() }
            if (edition != null) {
                openOrDownload(activity, edition)
            } else {
                onOpenFailed(EditionError.NOT_FOUND)
            }
        }
    }

    private fun onOpenFailed(error: EditionError) {
        // The paywall is tried first; the localized toast appears only when no paywall could be
        // shown.
        if (!paywallPresenter.presentPaywall(error)) {
            toastPoster.post(localeContext.getString(R.string.ui_edition_open_failed))
        }
    }

    companion object {
        /**
         * One listener is shared by all instances and forwards every SDK analytics event to
         * LibraryAnalytics.
         */
        private val analyticsListener = object : AnalyticsListener {
            override fun onEvent(event: Event) {
                LibraryAnalytics.write(event)
            }
        }

        suspend fun create(
            sdkFactory: Richie,
            tokenProvider: TokenProvider,
            context: Context,
            userProfile: UserProfile,
            paywallPresenter: EditionsDownloadFailurePaywallPresenter,
            foregroundToastPoster: ForegroundToastPoster,
            localeContext: LocaleContext,
        ): EditionsStandalone {
            val editions = sdkFactory.editions(tokenProvider = tokenProvider, analyticsListener = analyticsListener)
            // An initialization failure is only logged; the instance is returned either way.
            editions.initialize { success ->
                if (!success) {
                    Log.warn("Editions could not be initialized")
                }
            }
            return EditionsStandalone(editions, paywallPresenter, foregroundToastPoster, localeContext)
        }
    }
}

class EditionsDownloadFailurePaywallPresenter(private val editionsErrorAssetMapping: Map<String, String>?) {
    fun presentPaywall(error: EditionError): Boolean {
        // Returns false when there is no mapping or the error code is not mapped.
        val asset = editionsErrorAssetMapping?.get(error.code) ?: return false
        val navigationCoordinator = fi.selbenix.maggio.library.Provider.navigationCoordinator.value ?: return false
        // Example: asset "p1" and error code "E" give "asset=p1&error=E".
        navigationCoordinator.showEditionsPaywallView("asset=$asset&error=${error.code}")
        return true
    }
}

class EditionsTokenProvider(private val entitlementsProvider: EntitlementsProvider?) : TokenProvider {
    override fun token(completion: (String?) -> Unit) {
        // Completes at once with the current JWT, or null when there is no entitlements provider.
        completion(entitlementsProvider?.jwt)
    }
}
