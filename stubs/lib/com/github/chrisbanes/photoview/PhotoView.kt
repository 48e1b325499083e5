// Stand-in for PhotoView (com.github.chrisbanes, not served): an ImageView fitting its image, zoomed by pinch
// and by setScale (the app's double-tap listener).
package com.github.chrisbanes.photoview

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView

class PhotoView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {
    var minimumScale = 1f
    var mediumScale = 1.75f
    var maximumScale = 3f
    private val zoom: Matrix? = Matrix()
    val scale get() = FloatArray(9).also { zoom!!.getValues(it) }[Matrix.MSCALE_X]

    private val taps = GestureDetector(context, GestureDetector.SimpleOnGestureListener())
    private val pinch = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            val s = (scale * d.scaleFactor).coerceIn(minimumScale, maximumScale)
            setScale(s, d.focusX, d.focusY, false)
            return true
        }
    })

    init { scaleType = ScaleType.MATRIX }

    fun setOnDoubleTapListener(l: GestureDetector.OnDoubleTapListener?) = taps.setOnDoubleTapListener(l)

    /**
     * Unlike PhotoView, animate is ignored, so the scale jumps at once, and s outside the minimum
     * to maximum range is not rejected, where PhotoView throws.
     */
    fun setScale(s: Float, x: Float, y: Float, animate: Boolean) {
        zoom!!.postScale(s / scale, s / scale, x, y)
        update()
    }

    fun setDisplayMatrix(m: Matrix): Boolean {
        zoom!!.set(m)
        update()
        return true
    }

    /**
     * Only pinch and double-tap are handled here; unlike PhotoView, a one-finger drag does not pan
     * the zoomed image.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        pinch.onTouchEvent(e)
        taps.onTouchEvent(e)
        return true
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        update()
    }

    override fun setImageDrawable(d: android.graphics.drawable.Drawable?) {
        super.setImageDrawable(d)
        update()
    }

    // image matrix = the drawable fitted centred into the view, then the zoom
    private fun update() {
        val z = zoom ?: return // ImageView's constructor calls setImageDrawable before this class is set up
        val d = drawable ?: return
        imageMatrix = Matrix().apply {
            setRectToRect(RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat()), RectF(0f, 0f, width.toFloat(), height.toFloat()), Matrix.ScaleToFit.CENTER)
            postConcat(z)
        }
    }
}
