/*
 * Checks that a ReducerStore reduces a sent command and then runs the command's effect: sending 5
 * gives state 5, and the effect's "add 1" gives 6.
 */
package fi.selbenix.common.reducerstore

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReducerStoreTest {
    @Test
    fun commandIsReducedAndItsEffectSendsTheNextCommand() {
        // "add n" adds n; an add above 1 also sends "add 1" through its effect.
        val store = ReducerStore(0, Reducer<Int, Int> { state, n ->
            state + n to if (n > 1) listOf(Effect.action(1)) else emptyList()
        }, Looper.getMainLooper())
        val changes = mutableListOf<Int>()
        store.valueObservable.subscribe { changes += it.new }

        store.send(5)
        // The store was given the main looper, so idling it lets the follow-up command from the
        // effect run before the asserts.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(6, store.currentValue)
        assertEquals(listOf(5, 6), changes)
    }
}
