/*
 * A custom ViewGroup that draws every crossword box itself and routes keyboard input through one
 * PuzzleBoxTextView child laid out at 1x1. Taps are hit-tested against the box rects, which are in
 * parent coordinates, and reported to the listener as boxTapped. Text typed into the edit text
 * reaches the listener as charChanged for the active box through PuzzleViewTextWatcher. update
 * swaps in a new model, copies the active box's char into the edit text without firing the
 * watcher, shows the keyboard and redraws. flash paints all boxes in a translucent yellow while a
 * fade animation runs.
 */
package fi.selbenix.maggio.reader.crosswords

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.text.InputFilter
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.inputmethod.InputMethodManager
import androidx.compose.ui.geometry.Offset
import fi.selbenix.common.utils.AndroidVersionUtils
import java.lang.ref.WeakReference

@SuppressLint("ClickableViewAccessibility,ViewConstructor")
class PuzzleView(
    context: Context,
    private var viewModel: PuzzleViewModel,
    handleTaps: Boolean = true,
) : ViewGroup(context) {
    /**
     * Weak so the view does not keep its controller alive.
     */
    private var puzzleViewListener: WeakReference<PuzzleViewListener>? = null
    private val paint = Paint()
    private val textBoxBounds = Rect()
    /**
     * On API 28 and above, weight 400 is requested through the weight overload; older versions
     * fall back to the NORMAL style.
     */
    private val typeFace =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Typeface.create(Typeface.DEFAULT, 400, false)
        } else {
            Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        }
    private val editText: PuzzleBoxTextView
    private val textWatcher: PuzzleViewTextWatcher

    /**
     * While true, onDraw fills every box with the flash color instead of its own background.
     */
    internal var isFlashing = false

    init {
        setBackgroundColor(viewModel.backgroundColor)

        editText = PuzzleBoxTextView(
            context,
            object : PuzzleBoxTextView.PuzzleBoxTextViewListener {
                override fun goBack() {
                    puzzleViewListener?.get()?.goBack()
                }

                override fun switchOrientation() {
                    puzzleViewListener?.get()?.switchOrientation()
                }
            }
        )
        // With no background, the edit text draws nothing visible over the grid.
        editText.background = null
        editText.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        // Input is uppercased, capped at two characters and passed through
        // AlphaNumericInputFilter.
        editText.filters = arrayOf(
            InputFilter.AllCaps(),
            InputFilter.LengthFilter(2),
            AlphaNumericInputFilter()
        )
        editText.setTextColor(Color.BLACK)
        editText.isFocusable = true
        editText.setPadding(0, 0, 0, 0)
        editText.inputType = viewModel.inputType

        // Forwards each change for the currently active box; it is dropped when there is no
        // listener, no active box or no id.
        textWatcher = PuzzleViewTextWatcher(editText) { char ->
            puzzleViewListener?.get()?.let { listener ->
                viewModel.activeBoxView?.let { boxView ->
                    boxView.id?.let { id ->
                        listener.charChanged(id, char)
                    }
                }
            }
        }
        editText.addTextChangedListener(textWatcher)
        addView(editText)

        // When false, no touch listener is set; taps can still be delivered by calling the public
        // handleTap.
        if (handleTaps) {
            setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    // Event coordinates are local to this view; adding left and top converts them
                    // to the parent coordinates used by the box rects.
                    handleTap(Offset(event.x + left, event.y + top))
                }
                // Returning true for every event consumes the gesture, so ACTION_UP is still
                // delivered.
                true
            }
        }
    }

    private fun showKeyboard() {
        editText.requestFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED)
    }

    fun setListener(listener: PuzzleViewListener) {
        puzzleViewListener = WeakReference(listener)
    }

    fun update(viewModel: PuzzleViewModel) {
        this.viewModel = viewModel
        viewModel.activeBoxView?.let { activeBox ->
            editText.removeTextChangedListener(textWatcher)
            editText.setText(activeBox.char)
            editText.addTextChangedListener(textWatcher)
            showKeyboard()
            // Puts the caret after the existing char so the next keystroke appends to it.
            editText.setSelection(editText.text.toString().length)
        }
        invalidate()
    }

    /**
     * Expects a point in parent coordinates and returns true if any box rect contains it.
     */
    fun containsPoint(point: Offset): Boolean {
        val intPoint = point.x.toInt() to point.y.toInt()
        viewModel.boxViewModels.values.forEach { boxViewModel ->
            if (boxViewModel.rect.contains(intPoint.first, intPoint.second)) return true
        }
        return false
    }

    fun flash() {
        isFlashing = true
        // The fade starts after a 300 ms delay; alpha goes 0 to 1 and then reverses once, 300 ms
        // each way, so about 600 ms of animation.
        AndroidVersionUtils.currentLooperHandler().postDelayed({
            val animation: Animation = AlphaAnimation(0.0f, 1.0f)
            animation.duration = 300L
            animation.repeatMode = Animation.REVERSE
            animation.repeatCount = 1
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}

                override fun onAnimationEnd(animation: Animation) {
                    // Clearing the flag and redrawing restores each box's own color.
                    isFlashing = false
                    invalidate()
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
            startAnimation(animation)
        }, 300L)
    }

    fun handleTap(point: Offset) {
        val intPoint = point.x.toInt() to point.y.toInt()
        // The first box containing the point wins; a tap outside all boxes does nothing.
        viewModel.boxViewModels.values.forEach { boxViewModel ->
            if (boxViewModel.rect.contains(intPoint.first, intPoint.second)) {
                puzzleViewListener?.get()?.boxTapped(boxViewModel.id)
                showKeyboard()
                return
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        viewModel.boxViewModels.values.forEach { boxViewModel ->
            if (isFlashing) {
                // An ARGB int with half alpha, giving a translucent yellow.
                paint.color = 0x80FFFF00.toInt()
            } else {
                paint.color = boxViewModel.backgroundColor
            }
            val currentRect = boxViewModel.rect
            // Box rects are in parent coordinates; subtracting left and top maps them into this
            // view's canvas.
            canvas.drawRect(
                (currentRect.left - left).toFloat(),
                (currentRect.top - top).toFloat(),
                (currentRect.right - left).toFloat(),
                (currentRect.bottom - top).toFloat(),
                paint
            )

            val width = currentRect.right - currentRect.left
            val height = currentRect.bottom - currentRect.top

            paint.color = Color.BLACK
            // Text size is 70% of the box height; for example, a 100 px box gets 70 px text.
            paint.textSize = height * 0.7f
            paint.typeface = typeFace

            val text = boxViewModel.char
            paint.getTextBounds(text, 0, text.length, textBoxBounds)

            // Horizontal centering offset; for example, width 100 and glyph width 40 give x = 30.
            val x = (width - textBoxBounds.width()) / 2.0
            val y = (height - textBoxBounds.height()) / 2.0

            // The baseline sits at top + height - y; for example, height 100 and glyph height 50
            // give y = 25 and a baseline 75 px below the box top.
            canvas.drawText(
                text,
                (currentRect.left - left + x).toFloat(),
                (currentRect.top - top + height - y).toFloat(),
                paint
            )
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Only the edit text is laid out, at 1x1 in the corner; it exists to hold focus and
        // receive keyboard input, while onDraw paints the boxes.
        editText.layout(0, 0, 1, 1)
    }
}
