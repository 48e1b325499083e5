// Stand-in for PhotoView (com.github.chrisbanes:PhotoView, which the registry does not serve): an ImageView
// that shows its image fitted to the view, zoomed by pinch and by the double-tap listener, dragged while zoomed.
package com.github.chrisbanes.photoview

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView

class PhotoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {
    var minimumScale = 1.0f
    var mediumScale = 1.75f
    var maximumScale = 3.0f

    private val zoom = Matrix()
    private val values = FloatArray(9)

    /** The current zoom, 1.0 when the image just fits. */
    val scale: Float
        get() = zoom.getValues(values).let { values[Matrix.MSCALE_X] }

    private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            if (scale <= minimumScale) return false
            zoom.postTranslate(-dx, -dy)
            update()
            return true
        }
    })

    private val pinch = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val target = (scale * detector.scaleFactor).coerceIn(minimumScale, maximumScale)
            zoom.postScale(target / scale, target / scale, detector.focusX, detector.focusY)
            update()
            return true
        }
    })

    init {
        scaleType = ScaleType.MATRIX
    }

    fun setOnDoubleTapListener(listener: GestureDetector.OnDoubleTapListener?) = gestures.setOnDoubleTapListener(listener)

    fun setScale(scale: Float, focalX: Float, focalY: Float, animate: Boolean) {
        require(scale in minimumScale..maximumScale) { "Scale must be within the minimum and maximum scale values" }
        zoom.postScale(scale / this.scale, scale / this.scale, focalX, focalY)
        update()
    }

    fun setDisplayMatrix(finalMatrix: Matrix): Boolean {
        zoom.set(finalMatrix)
        update()
        return true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        pinch.onTouchEvent(event)
        gestures.onTouchEvent(event)
        return true
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        update()
    }

    override fun setImageDrawable(drawable: android.graphics.drawable.Drawable?) {
        super.setImageDrawable(drawable)
        update()
    }

    /** Image matrix = fit the drawable centred in the view, then the zoom. */
    private fun update() {
        @Suppress("SENSELESS_COMPARISON")
        if (zoom == null) return // called by ImageView's constructor, before this class's fields exist
        val d = drawable ?: return
        if (width == 0 || height == 0) return
        val fit = Matrix()
        fit.setRectToRect(
            RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat()),
            RectF(0f, 0f, width.toFloat(), height.toFloat()), Matrix.ScaleToFit.CENTER,
        )
        fit.postConcat(zoom)
        imageMatrix = fit
    }
}
