package fi.selbenix.maggio.library

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper (advancing its clock) until the condition holds. Shared by the library's tests. */
fun idleUntil(timeoutMs: Long = 60_000, what: String = "condition", condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    // The condition is checked before the deadline, so one that turns true on the last pass still
    // passes.
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        // Advancing the clock 100 ms per pass lets delayed main-looper tasks fire, and the sleep
        // gives background threads time to post results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
}

/**
 * Named waits default to 30 s instead of 60 s.
 */
fun idleUntil(what: String, condition: () -> Boolean) = idleUntil(30_000, what, condition)

/** The first view in this one's tree that is a TextView showing [text], or null. */
fun View.withText(text: String): View? =
    if (this is TextView && this.text.toString() == text) this
    else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).withText(text) } }
