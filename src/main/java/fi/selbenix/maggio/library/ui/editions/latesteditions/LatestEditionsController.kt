/*
 * Holds the parcelable settings of a latest editions tab and the controller that fills its grid.
 * The controller hands the grid to EditionsProductController and then wires three flows in the
 * given scope. Taps open or download the edition, download information updates the matching cell,
 * and the end of each update cycle calls reload(). All collections stop when that scope is
 * cancelled.
 */
package fi.selbenix.maggio.library.ui.editions.latesteditions

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.app.Activity
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.FragmentLatestEditionsBinding
import fi.selbenix.maggio.library.ui.RefreshableEditionsContainerController
import fi.selbenix.maggio.library.ui.config.ColorConfiguration
import fi.selbenix.maggio.library.ui.editions.product.DownloadReadButtonTitleProvider
import fi.selbenix.maggio.library.ui.editions.product.EditionsProductController
import fi.selbenix.maggio.library.util.LocaleContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/** What a latest editions tab shows: the editions of these products. */
class LatestEditionsFragmentConfig(val title: String, val productTags: List<String>) : Parcelable {
    /**
     * The write order must match createFromParcel, which reads the title first and the product
     * tags second.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeStringList(productTags)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<LatestEditionsFragmentConfig> {
        /**
         * A null title or a null tag list read back becomes empty instead of failing.
         */
        override fun createFromParcel(parcel: Parcel) =
            LatestEditionsFragmentConfig(parcel.readString().orEmpty(), parcel.createStringArrayList().orEmpty())

        override fun newArray(size: Int) = arrayOfNulls<LatestEditionsFragmentConfig>(size)
    }
}

/**
 * Lists the newest editions of the configured products in the tab's grid, reloads them after each
 * editions update (pull to refresh starts one), and downloads or opens a tapped edition.
 */
class LatestEditionsController(
    private val context: Context,
    colorConfiguration: ColorConfiguration,
    private val binding: FragmentLatestEditionsBinding,
    private val config: LatestEditionsFragmentConfig,
    private val editionsStandalone: EditionsStandalone,
    private val scope: CoroutineScope,
    private val localeContext: LocaleContext,
) {
    /**
     * Built in the field initializer, before init runs, so the flows collected in init already
     * have a grid controller to feed.
     */
    private val productController = EditionsProductController(
        context,
        binding.mLatestEditionsRecyclerView,
        editionsStandalone.coverProvider,
        DownloadReadButtonTitleProvider(localeContext, editionsStandalone.downloadedEditionsProvider),
        scope
    )

    init {
        binding.root.setBackgroundColor(colorConfiguration.libraryBackgroundColor.colorForCurrentTheme(context))
        binding.mLatestEditionsEmpty.setTextColor(colorConfiguration.textColor.colorForCurrentTheme(context))
        binding.mLatestEditionsEmpty.text = localeContext.getString(R.string.ui_no_editions)
        RefreshableEditionsContainerController(binding.root, scope)

        // A tap does nothing when the context is not an Activity, because openOrDownload needs
        // one.
        productController.editionTappedFlow
            .onEach { edition -> (context as? Activity)?.let { editionsStandalone.openOrDownload(it, edition) } }
            .launchIn(scope)
        // Every download information value goes to the grid, which picks out the one cell it
        // concerns.
        editionsStandalone.downloadInformationFlow
            .onEach { productController.updateDownloadInformation(it) }
            .launchIn(scope)
        // Reload whenever an update cycle ends.
        editionsStandalone.updateCycleFlow
            .filter { updating -> !updating }
            .onEach { reload() }
            .launchIn(scope)
        // This first load runs without waiting for an update cycle to end. It is launched in the
        // scope because reload suspends.
        scope.launch { reload() }
    }

    /**
     * Fetches the latest editions of the configured products and replaces the grid's list. The
     * empty text shows only when the list is empty: three editions hide it, none shows it.
     */
    private suspend fun reload() {
        val editions = editionsStandalone.latestEditions(config.productTags)
        productController.setEditions(editions)
        binding.mLatestEditionsEmpty.visibility = if (editions.isEmpty()) View.VISIBLE else View.GONE
    }
}
