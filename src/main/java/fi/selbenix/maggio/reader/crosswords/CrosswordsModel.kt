package fi.selbenix.maggio.reader.crosswords

import android.graphics.Color
import android.graphics.RectF
import kotlin.math.abs

/** The direction in which letters are entered. */
enum class Orientation {
    /**
     * BoxModel uses the ordinal (HORIZONTAL 0, VERTICAL 1) as an index into its two-slot arrays,
     * so another constant would need larger arrays.
     */
    HORIZONTAL, VERTICAL;

    fun toggled(): Orientation = if (this == HORIZONTAL) VERTICAL else HORIZONTAL
}

/** The crosswords printed on one page. */
class CrosswordsPageModel(val crosswords: List<CrosswordsModel>)

/**
 * One answer box, its frame in page points. The neighbours are indexes into the crossword's box
 * list, linked when the crossword is built.
 */
class BoxModel(val id: String, val frame: RectF) {
    /**
     * One slot per orientation ordinal. Null means there is no neighbour that way.
     */
    private val next = arrayOfNulls<Int>(2)
    private val previous = arrayOfNulls<Int>(2)

    fun nextNeighbor(orientation: Orientation): Int? = next[orientation.ordinal]

    fun prevNeighbor(orientation: Orientation): Int? = previous[orientation.ordinal]

    /**
     * Called from CrosswordsModel's init, which links both orientations of every box once.
     */
    internal fun link(orientation: Orientation, nextIdx: Int?, previousIdx: Int?) {
        next[orientation.ordinal] = nextIdx
        previous[orientation.ordinal] = previousIdx
    }
}

/**
 * A crossword: its answer boxes and colours. Boxes are neighbours when one starts where the other
 * ends on the same row (horizontally) or in the same column (vertically), within half a box.
 */
class CrosswordsModel(
    val id: String,
    val boxes: List<BoxModel>,
    val boxColor: Int = Color.WHITE,
    val wordColor: Int = 0xFFBBDEFB.toInt(),
    val activeBoxColor: Int = 0xFF64B5F6.toInt(),
    val backgroundColor: Int = Color.TRANSPARENT,
    val numericAnswers: Boolean = false,
) {
    /**
     * Each box scans all boxes four times, so building takes time quadratic in the box count.
     * Example: a box with left 0, right 10 and centerY 5 gets a box with left 12 as its next one
     * horizontally, since |12 - 10| = 2 < 10 / 2.
     */
    init {
        boxes.forEach { box ->
            box.link(
                Orientation.HORIZONTAL,
                neighbourIndex(box) { other -> sameLine(box.frame.centerY(), other.frame.centerY(), box.frame.height()) && near(other.frame.left, box.frame.right, box.frame.width()) },
                neighbourIndex(box) { other -> sameLine(box.frame.centerY(), other.frame.centerY(), box.frame.height()) && near(other.frame.right, box.frame.left, box.frame.width()) },
            )
            box.link(
                Orientation.VERTICAL,
                neighbourIndex(box) { other -> sameLine(box.frame.centerX(), other.frame.centerX(), box.frame.width()) && near(other.frame.top, box.frame.bottom, box.frame.height()) },
                neighbourIndex(box) { other -> sameLine(box.frame.centerX(), other.frame.centerX(), box.frame.width()) && near(other.frame.bottom, box.frame.top, box.frame.height()) },
            )
        }
    }

    /**
     * When several boxes are within tolerance, the first in list order wins. The box itself is
     * excluded by identity.
     */
    private fun neighbourIndex(box: BoxModel, matches: (BoxModel) -> Boolean): Int? =
        boxes.indexOfFirst { it !== box && matches(it) }.takeIf { it >= 0 }

    /**
     * The tolerance is half of the current box's own size, not of the other box's.
     */
    private fun sameLine(a: Float, b: Float, size: Float) = abs(a - b) < size / 2

    private fun near(edge: Float, otherEdge: Float, size: Float) = abs(edge - otherEdge) < size / 2
}
