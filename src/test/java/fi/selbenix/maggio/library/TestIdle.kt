package fi.selbenix.maggio.library

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper (advancing its clock) until the condition holds. Shared by the library's tests. */
fun idleUntil(timeoutMs: Long = 60_000, what: String = "condition", condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
    }
}

fun idleUntil(what: String, condition: () -> Boolean) = idleUntil(30_000, what, condition)
