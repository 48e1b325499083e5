/*
 * A grid cell for one edition. bind stores the edition, posts the drawing of its cover, title and
 * download state to the next frame, and makes taps on the image emit the edition into a shared
 * flow on the given scope. recycle clears the stored edition, so a pending post sees a mismatch
 * and skips its work. It also cancels any cover load and blanks the image and progress views.
 * updateDownloadInformation can refresh progress on its own, after binding.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionDownloadInformation
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.editions.configureCover
import fi.selbenix.maggio.library.ui.editions.updateDownloadProgressView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

class EditionViewHolder(
    private val binding: MRecyclerGridItemIssueBinding,
    private val coverProvider: EditionCoverBitmapProvider,
    private val mutableEditionTappedFlow: MutableSharedFlow<Edition>,
    private val scope: CoroutineScope
) : RecyclerView.ViewHolder(binding.root) {

    /**
     * Holds the current edition, or null once the cell is recycled; the posted work compares
     * against it.
     */
    var edition: Edition? = null
    /**
     * The handle returned by configureCover; recycle cancels it so a late cover load is stopped.
     */
    private var loadCoverCancelable: Cancelable? = null

    fun bind(edition: Edition, information: EditionDownloadInformation?) {
        this.edition = edition
        // Cover, title and download state are applied on the next frame, after the holder is
        // attached, unless it has been recycled or bound to another edition by then.
        binding.root.post {
            // This is an identity check, so only the exact object from this bind call passes; a
            // recycle or a later bind makes it fail.
            if (this.edition !== edition) return@post
            loadCoverCancelable = configureCover(edition, binding, coverProvider)
            binding.mName.text = edition.title
            binding.root.requestLayout()
            if (information != null) {
                updateDownloadInformation(information)
            }
        }
        // Each bind replaces the listener, so a tap always emits the edition from the latest bind.
        binding.mImage.setOnClickListener {
            // emit can suspend, so it runs in the holder's scope instead of the click callback.
            scope.launch {
                mutableEditionTappedFlow.emit(edition)
            }
        }
    }

    fun recycle() {
        edition = null
        loadCoverCancelable?.cancel()
        binding.mImage.setImageBitmap(null)
        binding.mIssueLoadingProgress.visibility = View.GONE
    }

    fun updateDownloadInformation(downloadInformation: EditionDownloadInformation) {
        binding.run {
            updateDownloadProgressView(
                mImage,
                mIssueLoadingProgress,
                downloadInformation
            )
        }
    }
}
