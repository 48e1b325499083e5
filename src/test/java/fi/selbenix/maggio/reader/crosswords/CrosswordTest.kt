package fi.selbenix.maggio.reader.crosswords

import android.Manifest
import android.app.Activity
import android.app.Application
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.Editions
import fi.selbenix.maggio.library.idleUntil
import fi.selbenix.maggio.reader.EditionReaderActivity
import fi.selbenix.maggio.reader.view.SpreadView
import fi.selbenix.stubs.backend.StandInBackend
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The free edition, downloaded with its progress, has a crossword on its second page (stand-in data:
 * boxes "1" to "5" in a row at 150 to 170 pt down a 300 pt wide page, "1" from 95 pt, 22 pt apart).
 * Opened in the reader, a tapped box takes the typed letter and hands input to the next box; the
 * letters are kept and shown when the edition is opened again.
 */
@RunWith(RobolectricTestRunner::class)
class CrosswordTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun tapBox(reader: Activity, box: Int) {
        // The spread is taken as the second child of the reader's content view; if the layout
        // order changes, this cast fails.
        val spread = (reader.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(1) as SpreadView
        val page = spread.pageFrame(1)
        val scale = page.width() / 300f
        // Box n is 22 pt wide and starts at 95 + 22(n-1) pt, so this taps 10 pt inside it. For box
        // 3 on a 600 px wide page (scale 2), x is (105 + 44) * 2 = 298 px past the page's left
        // edge.
        val x = spread.left + page.left + (105 + 22 * (box - 1)) * scale
        // 160 pt is midway down the boxes' 150 to 170 pt row.
        val y = spread.top + page.top + 160 * scale
        val time = SystemClock.uptimeMillis()
        // Down and up share one down time, so they make a single tap.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            reader.window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time, it, x, y, 0))
        }
    }

    private fun type(reader: Activity, keyCode: Int) {
        reader.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        // Runs the posted work, such as the focus move and the save, before the next key.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun typedLettersFillTheBoxesInTurnAndShowWhenReopened() {
        StandInBackend.start()
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        val editions = Editions("library", object : TokenProvider {
            // No user token is given, so the free edition is chosen, which needs no entitlement.
            override fun token(completion: (String?) -> Unit) = completion(null)
        }, null, app, null)
        var ready = false
        editions.initialize { editions.updateFeed { ready = true } }
        idleUntil("editions ready") { ready }
        val edition = runBlocking { editions.editionProvider!!.editions() }.first { it.isFree }
        val library = Robolectric.buildActivity(Activity::class.java).setup().get()
        val progress = mutableListOf<Float>()
        editions.editionPresenter.openEdition(library, edition, { progress += it }) {}
        // Peeking here leaves the intent in place for nextStartedActivity to take below.
        idleUntil("reader started") { shadowOf(library).peekNextStartedActivity() != null }
        // The manifest gives the files' sizes, so the download reports its progress.
        assertEquals(1f, progress.maxOrNull())
        val intent = shadowOf(library).nextStartedActivity

        val first = Robolectric.buildActivity(EditionReaderActivity::class.java, intent).setup()
        var reader: Activity = first.get()
        shadowOf(Looper.getMainLooper()).idle()
        tapBox(reader, 1)
        type(reader, KeyEvent.KEYCODE_A)
        type(reader, KeyEvent.KEYCODE_B)
        // Input has moved on to box 3, which is still empty.
        assertEquals("", (reader.window.decorView.findFocus() as EditText).text.toString())
        val stored = File(app.filesDir, "crosswords/${edition.id}/cw12")
        // The letters may be stored one at a time, so wait for both before comparing.
        idleUntil("letters stored") { stored.isFile && JSONObject(stored.readText()).getJSONObject("letters").length() == 2 }
        assertEquals("""{"1":"A","2":"B"}""", JSONObject(stored.readText()).getJSONObject("letters").toString())

        // The second reader is a new activity built from the same intent.
        first.pause().stop().destroy()
        reader = Robolectric.buildActivity(EditionReaderActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        tapBox(reader, 2)
        idleUntil("letter shown") { (reader.window.decorView.findFocus() as? EditText)?.text?.toString() == "B" }
    }
}
