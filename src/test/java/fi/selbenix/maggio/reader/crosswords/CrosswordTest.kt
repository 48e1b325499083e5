package fi.selbenix.maggio.reader.crosswords

import android.content.Context
import android.graphics.RectF
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import org.robolectric.RuntimeEnvironment
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.maggio.reader.view.SpreadView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.Executors

/** A crossword on a page takes letters, moves focus to the next box after each, and keeps the letters. */
@RunWith(RobolectricTestRunner::class)
class CrosswordTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun box(id: String, left: Float, top: Float) = BoxModel(id, RectF(left, top, left + 10f, top + 10f))

    private fun model() = CrosswordsModel("cw1", listOf(box("b0", 0f, 0f), box("b1", 10f, 0f), box("b2", 20f, 0f), box("b3", 0f, 10f)))

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    @Test
    fun lettersMoveFocusToTheNextBoxAndAreSaved() {
        val storage = File(context.filesDir, "crosswords").also { it.mkdirs() }
        val spread = SpreadView(context)
        var started = false
        PageViewPuzzlesManager(spread, "page1", CrosswordsPageModel(listOf(model())), 2f, storage.path) { started = true }

        val container = spread.getChildAt(0) as PuzzlesViewContainer
        val puzzle = container.getChildAt(0) as PuzzleView
        val input = puzzle.getChildAt(0) as PuzzleBoxTextView

        puzzle.handleTap(Offset(5f, 5f))
        listOf("a", "B", "7").forEach {
            input.append(it)
            shadowOf(Looper.getMainLooper()).idle()
        }

        val file = File(storage, "cw1page1")
        waitFor { file.exists() && JSONObject(file.readText()).getJSONObject("letters").length() == 3 }
        val letters = JSONObject(file.readText()).getJSONObject("letters")
        assertEquals(listOf("A", "B", "7"), listOf("b0", "b1", "b2").map { letters.getString(it) })
        assertTrue(started)

        // A puzzle opened again shows the stored letters.
        val controller = PuzzleController(context, model(), 2f, PuzzleStore(file.path, Executors.newSingleThreadExecutor(), UiThreadExecutor))
        waitFor { controller.viewModel.boxViewModels["b1"]?.char == "B" }
        assertEquals("", controller.viewModel.boxViewModels["b3"]?.char)
    }
}
