/*
 * The hidden text field behind the active crossword box, plus the watcher that reports what was
 * typed and the filter that limits it. Hardware keys arrive through onKeyDown and soft keyboards
 * through a wrapped InputConnection; both paths run the same handleKey rules and call the same
 * listener. The key or text that triggers a listener call is consumed, so the field's own text
 * never changes for it.
 */
package fi.selbenix.maggio.reader.crosswords

import android.annotation.SuppressLint
import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import android.widget.EditText

/**
 * The hidden text field that takes keyboard input for the active box. Backspace in an empty box
 * goes back a box; space or enter switches the direction of entry.
 */
@SuppressLint("AppCompatCustomView")
class PuzzleBoxTextView(
    context: Context,
    private val listener: PuzzleBoxTextViewListener,
) : EditText(context) {
    /**
     * Called instead of the default editing; whatever key or text triggered the call is not passed
     * on.
     */
    interface PuzzleBoxTextViewListener {
        fun goBack()
        fun switchOrientation()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = handleKey(keyCode) || super.onKeyDown(keyCode, event)

    /**
     * A delete key with a letter still in the box falls through, so the field deletes that letter
     * itself. Only an empty box makes it a step back.
     */
    private fun handleKey(keyCode: Int): Boolean = when {
        keyCode == KeyEvent.KEYCODE_DEL && text.isEmpty() -> true.also { listener.goBack() }
        keyCode == KeyEvent.KEYCODE_SPACE || keyCode == KeyEvent.KEYCODE_ENTER -> true.also { listener.switchOrientation() }
        else -> false
    }

    /**
     * Soft keyboards often call deleteSurroundingText or commitText instead of sending key events,
     * so those calls are intercepted too. Returns null when the field itself gives no connection.
     */
    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        val connection = super.onCreateInputConnection(outAttrs) ?: return null
        return object : InputConnectionWrapper(connection, true) {
            /**
             * Only the ACTION_DOWN half is checked; the matching ACTION_UP always goes on to
             * super.
             */
            override fun sendKeyEvent(event: KeyEvent): Boolean =
                (event.action == KeyEvent.ACTION_DOWN && handleKey(event.keyCode)) || super.sendKeyEvent(event)

            override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
                // Here text is the field's current content, not a parameter.
                if (text.isEmpty()) {
                    listener.goBack()
                    return true
                }
                return super.deleteSurroundingText(beforeLength, afterLength)
            }

            override fun commitText(text: CharSequence, newCursorPosition: Int): Boolean {
                // A non-empty but blank commit, such as " " from a space key, switches direction;
                // an empty commit passes through unchanged.
                if (text.isNotEmpty() && text.isBlank()) {
                    listener.switchOrientation()
                    return true
                }
                return super.commitText(text, newCursorPosition)
            }
        }
    }
}

/**
 * Reports the letter typed into the box: the character before the cursor, or an empty string when
 * the box was cleared.
 */
class PuzzleViewTextWatcher(
    private val editText: EditText,
    private val onCharChanged: (String) -> Unit,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        val text = s ?: return
        // If the selection end is outside 1..length, it falls back to the text length. For "AB"
        // with the cursor at 2, the result is "B"; for an empty text, end is 0 and the result is
        // "".
        val end = editText.selectionEnd.takeIf { it in 1..text.length } ?: text.length
        onCharChanged(if (end == 0) "" else text[end - 1].toString())
    }
}

/** Lets through letters and digits only. */
class AlphaNumericInputFilter : InputFilter {
    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val kept = source.subSequence(start, end).filter { it.isLetterOrDigit() }
        // Null keeps the source as it is. For "a-1", kept is "a1", two characters against three,
        // so "a1" replaces it. A deletion has an empty source, so it yields null and is allowed.
        return if (kept.length == end - start) null else kept
    }
}
