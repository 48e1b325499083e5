package fi.selbenix.common

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

/**
 * Tells the callbacks when the whole app (all of its activities) moves to the foreground or the
 * background, from the process lifecycle.
 */
class ApplicationLifecycle(private val callbacks: Callbacks) {
    interface Callbacks {
        fun onAppToForeground()
        fun onAppToBackground()
    }

    private val processLifecycle: Lifecycle = ProcessLifecycleOwner.get().lifecycle

    // addObserver replays the events up to the current state; only the changes after it are reported, so a
    // caller that starts in the foreground does its first foreground work by hand.
    private var observing = false

    private val observer = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            if (observing) callbacks.onAppToForeground()
        }

        override fun onStop(owner: LifecycleOwner) {
            if (observing) callbacks.onAppToBackground()
        }
    }

    /** True while no activity of the app is started. */
    val appInBackground: Boolean
        get() = !processLifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

    init {
        // The lifecycle may only be observed from the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            processLifecycle.addObserver(observer)
            observing = true
        } else {
            Handler(Looper.getMainLooper()).post { processLifecycle.addObserver(observer); observing = true }
        }
    }
}
