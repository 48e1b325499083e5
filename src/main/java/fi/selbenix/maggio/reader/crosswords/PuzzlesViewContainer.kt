package fi.selbenix.maggio.reader.crosswords

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.ViewGroup
import fi.selbenix.maggio.reader.Maggio

/**
 * Holds a page's puzzle views over the page. Box frames are in this container's coordinates, so
 * each layout pass lets the controllers place their views; a tap outside every puzzle clears focus.
 */
@SuppressLint("ViewConstructor")
class PuzzlesViewContainer(
    grandParentContext: Context,
    private val updateLayouts: () -> Unit,
    private val clearFocus: () -> Unit,
) : ViewGroup(grandParentContext) {

    /**
     * Children are not measured or placed here. The controllers position their views from box
     * frames.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        updateLayouts()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            clearFocus()
        }
        // Taps outside the puzzles fall through to the page beneath.
        return false
    }
}

/**
 * Flashes a puzzle to show that it takes input, while the reader has never entered a letter in any
 * puzzle, at most the configured number of times (no reminders when the limit is not set).
 */
class PuzzleViewHighlightCoordinator(
    private val view: PuzzleView,
    context: Context,
) {
    /**
     * One preferences file is shared by every puzzle, so the reminder count is app-wide.
     */
    private val preferences = context.applicationContext.getSharedPreferences("maggio_crosswords", Context.MODE_PRIVATE)

    fun opportunityToHighlight() {
        // Without a configured reader or a set limit, the limit is 0 and nothing flashes.
        val limit = Maggio.instanceOrNull()?.editionsReaderConfiguration?.crosswordsConfiguration?.interactiveRemindersLimit ?: 0
        // Once a letter has been entered in any puzzle, reminders stop for good.
        if (preferences.getBoolean(INTERACTED, false)) return
        val shown = preferences.getInt(REMINDERS_SHOWN, 0)
        // No reminder starts while one is already flashing.
        if (shown >= limit || view.isFlashing) return
        // The count is raised before the flash, and apply writes it in the background.
        preferences.edit().putInt(REMINDERS_SHOWN, shown + 1).apply()
        view.flash()
    }

    fun userHasInteractedWithPuzzles() {
        preferences.edit().putBoolean(INTERACTED, true).apply()
    }

    private companion object {
        const val INTERACTED = "user_has_interacted"
        const val REMINDERS_SHOWN = "interactive_reminders_shown"
    }
}
