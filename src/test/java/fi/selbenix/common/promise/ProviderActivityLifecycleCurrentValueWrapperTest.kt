package fi.selbenix.common.promise

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A value set for an activity is handed to waiting callers and cleared when that activity is destroyed. */
@RunWith(RobolectricTestRunner::class)
class ProviderActivityLifecycleCurrentValueWrapperTest {
    private class Owner : LifecycleOwner {
        val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
        override val lifecycle: Lifecycle get() = registry
    }

    @Test
    fun valueFollowsTheActivityLifecycle() {
        val wrapper = ProviderActivityLifecycleCurrentValueWrapper<String>()
        var received: String? = null
        wrapper.last { received = it }

        val first = Owner()
        wrapper.update(first, "first")
        assertEquals("first", received)

        // A newer activity replaces the value; destroying the older one then leaves it in place.
        val second = Owner()
        wrapper.update(second, "second")
        first.registry.currentState = Lifecycle.State.DESTROYED
        assertEquals("second", wrapper.value)

        second.registry.currentState = Lifecycle.State.DESTROYED
        assertNull(wrapper.value)
    }
}
