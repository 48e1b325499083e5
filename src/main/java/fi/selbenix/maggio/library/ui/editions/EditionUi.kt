package fi.selbenix.maggio.library.ui.editions

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionDownloadInformation
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.util.UniversalLinkParserResult

/** Which edition (and page) to open, e.g. from an edition link. */
data class EditionOpeningInfo(
    val editionId: String?,
    val productTag: String?,
    val page: Int?,
) {
    companion object {
        fun fromUniversalLinkResult(result: UniversalLinkParserResult.Edition) =
            EditionOpeningInfo(result.issueId, result.productTag, result.page)
    }
}

/**
 * Loads the edition's cover into the item's image at the image's size (or the cover's default size
 * before layout); the returned handle cancels a load still running.
 */
fun configureCover(
    edition: Edition,
    binding: MRecyclerGridItemIssueBinding,
    coverProvider: EditionCoverBitmapProvider,
): Cancelable {
    val image = binding.mImage
    // A view not yet laid out reports width 0, so the cover's default width is used instead.
    val width = image.width.takeIf { it > 0 } ?: DEFAULT_COVER_WIDTH
    // The height is 4/3 of the width in integer arithmetic, e.g. 300 gives 400 and 301 gives 401.
    val height = image.height.takeIf { it > 0 } ?: (width * 4 / 3)
    return coverProvider.coverBitmap(edition, width, height) { bitmap ->
        image.post { if (bitmap != null) image.setImageBitmap(bitmap) }
    }
}

/** Shows the download progress over a cover while an edition downloads; dims the cover meanwhile. */
fun updateDownloadProgressView(
    image: ImageView,
    progressBar: ProgressBar,
    information: EditionDownloadInformation,
) {
    if (information.isDownloading) {
        progressBar.visibility = View.VISIBLE
        // At progress 0 or below the bar spins until the first real progress arrives.
        progressBar.isIndeterminate = information.progress <= 0f
        // Progress in 0..1 is scaled to the bar's default 0..100, e.g. 0.42 gives 42.
        progressBar.progress = (information.progress * 100).toInt()
        image.alpha = 0.5f
    } else {
        progressBar.visibility = View.GONE
        image.alpha = 1f
    }
}

private const val DEFAULT_COVER_WIDTH = 300
