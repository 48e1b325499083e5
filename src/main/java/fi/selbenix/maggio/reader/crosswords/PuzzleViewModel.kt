package fi.selbenix.maggio.reader.crosswords

import android.graphics.Rect
import android.text.InputType

/** What a puzzle view reports to its controller. */
interface PuzzleViewListener {
    fun charChanged(boxId: String, char: String)
    fun goBack()
    fun switchOrientation()
    fun boxTapped(boxId: String)
}

/** A box as drawn: its frame in pixels of the unscaled page, its letter and colour. */
class BoxViewModel(val id: String, val idx: Int, val char: String, val rect: Rect, val backgroundColor: Int)

/**
 * What a puzzle shows: the letters entered, the active box and the direction of entry. Changes
 * give a new model; only the scale is updated in place.
 */
class PuzzleViewModel private constructor(
    private val model: CrosswordsModel,
    scale: Float,
    val orientation: Orientation,
    val letters: Map<String, String>,
    private val activeBoxId: String?,
) {
    /**
     * A new puzzle starts horizontal, with no letters and no active box.
     */
    constructor(model: CrosswordsModel, scale: Float) : this(model, scale, Orientation.HORIZONTAL, emptyMap(), null)

    /**
     * A scale change rebuilds this model in place, so holders of it see the new frames.
     */
    var scale: Float = scale
        private set

    /** The boxes in the crossword's order, keyed by box id. */
    var boxViewModels: Map<String, BoxViewModel> = emptyMap()
        private set

    /** The frame around all boxes. */
    var rect: Rect = Rect()
        private set

    val activeBoxView: BoxViewModel?
        get() = activeBoxId?.let { boxViewModels[it] }

    val backgroundColor: Int
        get() = model.backgroundColor

    val inputType: Int
        get() = if (model.numericAnswers) {
            InputType.TYPE_CLASS_NUMBER
        } else {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
        }

    init {
        build()
    }

    fun updateScale(scale: Float) {
        this.scale = scale
        build()
    }

    /**
     * Frames are scaled and truncated to whole pixels, so left 10.6 at scale 2 gives 21. Bounds
     * starts empty, and Rect.union with an empty rect takes the other rect, so bounds ends as the
     * hull of all boxes.
     */
    private fun build() {
        val word = activeWord()
        val boxes = LinkedHashMap<String, BoxViewModel>()
        val bounds = Rect()
        model.boxes.forEachIndexed { idx, box ->
            val rect = Rect(
                (box.frame.left * scale).toInt(),
                (box.frame.top * scale).toInt(),
                (box.frame.right * scale).toInt(),
                (box.frame.bottom * scale).toInt(),
            )
            bounds.union(rect)
            // The active colour is checked first because the active box is also part of its word.
            val color = when {
                box.id == activeBoxId -> model.activeBoxColor
                idx in word -> model.wordColor
                else -> model.boxColor
            }
            // A box without a letter shows an empty string.
            boxes[box.id] = BoxViewModel(box.id, idx, letters[box.id] ?: "", rect, color)
        }
        boxViewModels = boxes
        rect = bounds
    }

    /** Indexes of the boxes in the active box's word along the current orientation. */
    private fun activeWord(): Set<Int> {
        // With no active box, or an id not in the crossword, no box is highlighted.
        val start = model.boxes.indexOfFirst { it.id == activeBoxId }.takeIf { it >= 0 } ?: return emptySet()
        val word = mutableSetOf(start)
        var idx: Int? = model.boxes[start].prevNeighbor(orientation)
        // add returns false for a box already in the word, which ends the walk if the links form a
        // loop.
        while (idx != null && word.add(idx)) idx = model.boxes[idx].prevNeighbor(orientation)
        idx = model.boxes[start].nextNeighbor(orientation)
        while (idx != null && word.add(idx)) idx = model.boxes[idx].nextNeighbor(orientation)
        return word
    }

    private fun copy(
        orientation: Orientation = this.orientation,
        letters: Map<String, String> = this.letters,
        activeBoxId: String? = this.activeBoxId,
    ) = PuzzleViewModel(model, scale, orientation, letters, activeBoxId)

    fun modelWithBoxActivated(boxId: String) = copy(activeBoxId = boxId)

    /**
     * The char is trimmed, so whitespace stores an empty letter, which saveState then leaves out.
     */
    fun modelWithCharChange(boxId: String, char: String) = copy(letters = letters + (boxId to char.trim()))

    fun modelWithLetters(letters: Map<String, String>) = copy(letters = letters)

    /**
     * Tapping the active box switches direction; tapping another box activates it, turning to the
     * other direction when the box has no neighbour in the current one.
     */
    fun modelWithBoxTapped(boxId: String): PuzzleViewModel {
        // The same box stays active, and only the direction flips.
        if (boxId == activeBoxId) return copy(orientation = orientation.toggled())
        // An id not in the crossword leaves the model unchanged.
        val box = model.boxes.firstOrNull { it.id == boxId } ?: return this
        // For example, tapping a box that has only vertical neighbours while entering horizontally
        // activates it vertically.
        val hasWord = box.nextNeighbor(orientation) != null || box.prevNeighbor(orientation) != null
        return copy(activeBoxId = boxId, orientation = if (hasWord) orientation else orientation.toggled())
    }

    fun modelWithNoFocus() = copy(activeBoxId = null)
}
