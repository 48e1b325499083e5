package fi.selbenix.maggio.library.ui

import androidx.lifecycle.LifecycleOwner
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import android.os.Handler
import android.os.Looper

/**
 * Counts the remote updates in progress (news feeds, editions); listeners hear when the first one
 * starts and the last one finishes. Calls may come from any thread; listeners run on the main one.
 */
class RemoteDataUpdateCoordinator {
    fun interface Listener {
        fun remoteDataUpdatingChanged(isUpdating: Boolean)
    }

    private val listeners = mutableListOf<Listener>()
    private var updatesInProgress = 0

    val isUpdating: Boolean
        @Synchronized get() = updatesInProgress > 0

    @Synchronized
    fun addListener(listener: Listener) {
        listeners.add(listener)
        // The state is read under the lock and sent to the new listener at once, so a listener
        // added mid-update starts with the spinner on.
        val updating = updatesInProgress > 0
        runOnMain { listener.remoteDataUpdatingChanged(updating) }
    }

    @Synchronized
    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun onStartedUpdatingData() {
        // Only the step from 0 to 1 notifies. A second overlapping update just raises the count to
        // 2.
        val changed = synchronized(this) { ++updatesInProgress == 1 }
        if (changed) notifyListeners(true)
    }

    fun onFinishedUpdatingData() {
        val changed = synchronized(this) {
            // A finish without a matching start is ignored, so the count never drops below zero.
            if (updatesInProgress == 0) return
            --updatesInProgress == 0
        }
        if (changed) notifyListeners(false)
    }

    private fun notifyListeners(updating: Boolean) {
        // Listeners are copied under the lock and called outside it, so a listener may add or
        // remove listeners while being notified.
        val current = synchronized(this) { listeners.toList() }
        runOnMain { current.forEach { it.remoteDataUpdatingChanged(updating) } }
    }

    private fun runOnMain(block: () -> Unit) {
        // On the main thread the block runs at once; from any other thread it is posted and runs
        // later.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
    }
}

/**
 * Shows the swipe-refresh spinner of the library screen while remote data is being updated. The
 * spinner only reports progress, so pulling it is turned off.
 */
class RemoteDataUpdatingIndicatorController(
    private val swipeRefreshLayout: SwipeRefreshLayout,
    private val lifecycleOwner: LifecycleOwner,
    coordinator: RemoteDataUpdateCoordinator,
) : RemoteDataUpdateCoordinator.Listener {
    init {
        swipeRefreshLayout.isEnabled = false
        swipeRefreshLayout.isRefreshing = coordinator.isUpdating
    }

    override fun remoteDataUpdatingChanged(isUpdating: Boolean) {
        // Notifications that arrive after the screen is destroyed leave its spinner alone.
        if (lifecycleOwner.lifecycle.currentState == androidx.lifecycle.Lifecycle.State.DESTROYED) return
        swipeRefreshLayout.isRefreshing = isUpdating
    }
}

/** Keeps the name of the screen on display and tells listeners (analytics) when it changes. */
class ScreenTracker {
    fun interface Listener {
        fun currentScreenChanged(screenName: String)
    }

    private val listeners = mutableListOf<Listener>()

    @Synchronized
    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    @Synchronized
    fun currentScreenChanged(screenName: String) {
        // Listeners run on the calling thread while the tracker's lock is held.
        listeners.forEach { it.currentScreenChanged(screenName) }
    }
}
