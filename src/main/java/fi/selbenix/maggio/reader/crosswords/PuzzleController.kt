/*
 * Connects a crossword model to its PuzzleView and keeps the current PuzzleViewModel. The view
 * reports taps and typing through the PuzzleViewListener callbacks. Each callback builds a new
 * view model from the current one with a modelWith… method, stores it in viewModel and pushes it
 * back with view.update. Saved state is loaded from the store when the controller is built, and
 * state is saved after every character change. The first save into an empty store also notifies
 * the listener and the highlight coordinator.
 */
package fi.selbenix.maggio.reader.crosswords

import android.content.Context
import androidx.compose.ui.unit.IntSize
import java.lang.ref.WeakReference

class PuzzleController(
    context: Context,
    val model: CrosswordsModel,
    var scale: Float,
    private val store: PuzzleStore,
    handleTaps: Boolean = true,
) : PuzzleViewListener {
    interface PuzzleControllerListener {
        fun onFocusReceived(puzzleController: PuzzleController)
        fun userDidEnterFirstCharacter(puzzleController: PuzzleController)
    }

    var viewModel = PuzzleViewModel(model, scale)

    val view: PuzzleView = PuzzleView(context, viewModel, handleTaps)

    /**
     * Held weakly so the controller does not keep its listener alive; once the listener is
     * collected, callbacks are skipped.
     */
    private var listenerRef: WeakReference<PuzzleControllerListener>? = null

    private val puzzleViewHighlightCoordinator = PuzzleViewHighlightCoordinator(view, context)

    fun setListener(listener: PuzzleControllerListener?) {
        listenerRef = listener?.let { WeakReference(it) }
    }

    private fun goNextFrom(boxId: String) {
        val boxViewModel = viewModel.boxViewModels[boxId] ?: return
        val boxModel = model.boxes[boxViewModel.idx]
        // Returns without a change when the box has no neighbor in the current orientation, so
        // typing into the last box of a word leaves that box active.
        val nextIdx = boxModel.nextNeighbor(viewModel.orientation) ?: return
        viewModel = viewModel.modelWithBoxActivated(model.boxes[nextIdx].id)
        view.update(viewModel)
    }

    private fun goPreviousFrom(boxId: String) {
        val boxViewModel = viewModel.boxViewModels[boxId] ?: return
        val boxModel = model.boxes[boxViewModel.idx]
        val prevIdx = boxModel.prevNeighbor(viewModel.orientation) ?: return
        viewModel = viewModel.modelWithBoxActivated(model.boxes[prevIdx].id)
        view.update(viewModel)
    }

    private fun loadState() {
        // The callback replaces viewModel with the loaded one and redraws.
        store.loadState(viewModel) {
            viewModel = it
            view.update(viewModel)
        }
    }

    private fun saveState() {
        // Checking existence before saving means the first-character notifications fire only when
        // nothing was stored yet, that is, on the first save for this puzzle.
        store.exists { exists ->
            if (!exists) {
                listenerRef?.get()?.userDidEnterFirstCharacter(this)
                puzzleViewHighlightCoordinator.userHasInteractedWithPuzzles()
            }
            // Saving inside the callback keeps it after the existence check.
            store.saveState(viewModel)
        }
    }

    /**
     * Runs after the property initializers, so view and puzzleViewHighlightCoordinator already
     * exist before the listener is set and the state is loaded.
     */
    init {
        view.setListener(this)
        loadState()
    }

    fun didAppear() {
        puzzleViewHighlightCoordinator.opportunityToHighlight()
    }

    override fun charChanged(boxId: String, char: String) {
        // An empty or whitespace char, such as a deletion, does not move the cursor forward.
        val isNewCharacter = char.isNotEmpty() && char.isNotBlank()
        viewModel = viewModel.modelWithCharChange(boxId, char)
        // State is saved before the cursor moves to the next box.
        saveState()
        if (isNewCharacter) {
            goNextFrom(boxId)
        }
        // goNextFrom already redraws when it advances; this call covers the case where it does
        // not.
        view.update(viewModel)
    }

    override fun goBack() {
        val activeBoxView = viewModel.activeBoxView ?: return
        goPreviousFrom(activeBoxView.id)
    }

    override fun switchOrientation() {
        val activeBoxView = viewModel.activeBoxView ?: return
        // Reuses the tap path on the already active box to change the orientation.
        viewModel = viewModel.modelWithBoxTapped(activeBoxView.id)
        view.update(viewModel)
    }

    override fun boxTapped(boxId: String) {
        viewModel = viewModel.modelWithBoxTapped(boxId)
        view.update(viewModel)
        listenerRef?.get()?.onFocusReceived(this)
    }

    fun clearFocus() {
        viewModel = viewModel.modelWithNoFocus()
        view.update(viewModel)
    }

    fun layoutView() {
        view.layout(
            viewModel.rect.left,
            viewModel.rect.top,
            viewModel.rect.right,
            viewModel.rect.bottom
        )
    }

    fun layoutView(oldSize: IntSize, newSize: IntSize) {
        // Ratio of old to new width; for example, 1000 to 500 gives 2.0.
        val newScale = oldSize.width / newSize.width.toFloat()
        scale = newScale
        // The view model is rescaled in place rather than replaced.
        viewModel.updateScale(scale)
        view.update(viewModel)
        view.layout(
            (viewModel.rect.left / scale * newScale).toInt(),
            (viewModel.rect.top / scale * newScale).toInt(),
            (viewModel.rect.right / scale * newScale).toInt(),
            (viewModel.rect.bottom / scale * newScale).toInt()
        )
    }
}
