// Stand-in for the reader's spread renderer (an e-paper page renderer, not rebuilt here): it draws each page image
// scaled into its half of the spread and holds the auxiliary views, such as crosswords, that their owners place over
// it; pageFrame tells where a page is drawn. The renderer's rule engine
// (fi.selbenix.maggio.reader.rendering.RuleEngine) is not run by it.
package fi.selbenix.maggio.reader.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import java.io.File

/**
 * An extra view laid over a spread's pages (crosswords, for example). Its root view is laid out in
 * unscaled page pixels and shown at the page's scale, anchored at its top-left corner.
 */
class AuxiliaryView(val rootView: View?) {
    var originalScale: Float = 1f
        private set
    var originalLeft: Int = 0
        private set
    var originalTop: Int = 0
        private set

    fun setOriginalScale(scale: Float) {
        originalScale = scale
        rootView?.apply {
            pivotX = 0f
            pivotY = 0f
            scaleX = scale
            scaleY = scale
        }
    }

    fun setOriginalPosition(left: Int, top: Int) {
        originalLeft = left
        originalTop = top
    }
}

/**
 * Stand-in for the reader's spread renderer: it draws the spread's page images side by side, each
 * scaled to fit its half, and holds the auxiliary views placed over the spread. Auxiliary views are
 * positioned by their owners, so layout leaves them where they were put.
 */
class SpreadView(context: Context) : ViewGroup(context) {
    private val auxiliaryViews = mutableListOf<AuxiliaryView>()
    private var pages: List<Bitmap> = emptyList()

    init {
        setWillNotDraw(false)
    }

    fun showPages(files: List<File>) {
        pages = files.mapNotNull { BitmapFactory.decodeFile(it.path) }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        pages.indices.forEach { canvas.drawBitmap(pages[it], null, pageFrame(it), null) }
    }

    /** Where the page at [index] is drawn: scaled to fit its half of the spread, centred in it. */
    fun pageFrame(index: Int): Rect {
        val page = pages[index]
        val slotWidth = width / pages.size
        val scale = minOf(slotWidth.toFloat() / page.width, height.toFloat() / page.height)
        val (w, h) = (page.width * scale).toInt() to (page.height * scale).toInt()
        val left = index * slotWidth + (slotWidth - w) / 2
        val top = (height - h) / 2
        return Rect(left, top, left + w, top + h)
    }

    fun addAuxiliaryView(auxiliaryView: AuxiliaryView) {
        auxiliaryViews.add(auxiliaryView)
        auxiliaryView.rootView?.let { addView(it) }
    }

    fun removeAuxiliaryView(rootView: View?) {
        val auxiliaryView = getAuxiliaryView(rootView) ?: return
        auxiliaryViews.remove(auxiliaryView)
        auxiliaryView.rootView?.let { removeView(it) }
    }

    fun getAuxiliaryView(rootView: View?): AuxiliaryView? =
        rootView?.let { view -> auxiliaryViews.firstOrNull { it.rootView === view } }

    /** Auxiliary views keep the frames their owners gave them. */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) = Unit
}
