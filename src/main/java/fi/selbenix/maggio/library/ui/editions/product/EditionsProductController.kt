/*
 * Renders a list of editions as a grid of covers and reports taps through a shared flow.
 * setEditions replaces the list as a whole. updateDownloadInformation stores progress in a map
 * keyed by edition id, and onBindViewHolder reads that map, so a rebound cell still shows its
 * progress. While a download runs, only the visible holder is updated in place. When the download
 * stops, the item is rebound so its button title can change.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.content.Context
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionDownloadInformation
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

enum class Orientation { UNKNOWN, PORTRAIT, LANDSCAPE }

/**
 * A grid of edition covers with their Download/Read buttons; two columns in portrait, four in
 * landscape (re-laid when the device's orientation changes). Taps on a cover or its button are
 * emitted on [editionTappedFlow].
 */
class EditionsProductController(
    context: Context,
    private val recyclerView: RecyclerView,
    private val coverProvider: EditionCoverBitmapProvider,
    private val titleProvider: DownloadReadButtonTitleProvider,
    private val scope: CoroutineScope,
) {
    /**
     * The one extra buffer slot lets emit return at once while a collector is still handling the
     * previous tap.
     */
    private val mutableEditionTappedFlow = MutableSharedFlow<Edition>(extraBufferCapacity = 1)
    val editionTappedFlow: SharedFlow<Edition> = mutableEditionTappedFlow

    private var editions: List<Edition> = emptyList()
    /**
     * Entries are kept for editions that are not in the current list too. A later setEditions
     * still shows their progress when they are bound.
     */
    private val downloadInformation = mutableMapOf<Any, EditionDownloadInformation>()

    val adapter = object : RecyclerView.Adapter<EditionViewHolder>() {
        override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
            // The span count follows the orientation at attach time: four columns in landscape,
            // two otherwise, the same two that init sets.
            val landscape = recyclerView.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            (recyclerView.layoutManager as? GridLayoutManager)?.spanCount = if (landscape) 4 else 2
        }

        override fun getItemCount() = editions.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = EditionViewHolder(
            MRecyclerGridItemIssueBinding.inflate(LayoutInflater.from(parent.context), parent, false),
            coverProvider,
            mutableEditionTappedFlow,
            scope
        )

        override fun onBindViewHolder(holder: EditionViewHolder, position: Int) {
            val edition = editions[position]
            // Passes the stored information for this edition, or null if none has arrived yet.
            holder.bind(edition, downloadInformation[edition.id])
            // The button's title and click listener are set again on each bind, so a recycled cell
            // always emits the edition it now shows.
            holder.itemView.findViewById<Button>(R.id.m_button).apply {
                text = titleProvider.buttonTitleForProduct(edition)
                setOnClickListener { scope.launch { mutableEditionTappedFlow.emit(edition) } }
            }
        }

        // Cleanup of a recycled cell is left to its holder.
        override fun onViewRecycled(holder: EditionViewHolder) = holder.recycle()
    }

    init {
        recyclerView.layoutManager = GridLayoutManager(context, 2)
        recyclerView.adapter = adapter
        recyclerView.addOnLayoutChangeListener(EditionsGridOrientationChangeListener(recyclerView, this))
    }

    fun setEditions(editions: List<Edition>) {
        this.editions = editions
        // Every cell is rebound, because the old and new lists are not compared.
        adapter.notifyDataSetChanged()
    }

    /** Updates the one item whose edition the information is about, and its button title. */
    fun updateDownloadInformation(information: EditionDownloadInformation) {
        downloadInformation[information.editionId] = information
        val index = editions.indexOfFirst { it.id == information.editionId }
        // Information for an edition that is not in the list is only stored.
        if (index < 0) return
        val holder = recyclerView.findViewHolderForAdapterPosition(index) as? EditionViewHolder
        // Example: at 40% progress the visible holder updates in place. When isDownloading turns
        // false, the whole item is rebound and its button title is refreshed. Off-screen items are
        // not touched; they pick up the stored information when they are next bound.
        if (holder != null && !information.isDownloading) {
            adapter.notifyItemChanged(index)
        } else {
            holder?.updateDownloadInformation(information)
        }
    }
}
