/*
 * Listens to a view's layout changes and tracks the device orientation. When the orientation
 * differs from the last one seen, it reattaches the controller's adapter and scrolls back to the
 * previous first visible item. The first callback only records the orientation.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.content.res.Configuration
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

internal class EditionsGridOrientationChangeListener(
    private val recyclerView: RecyclerView,
    private val controller: EditionsProductController
) : View.OnLayoutChangeListener {

    /**
     * UNKNOWN until the first layout change is seen.
     */
    private var orientation: Orientation = Orientation.UNKNOWN

    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        val newOrientation = if (view.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Orientation.LANDSCAPE
        } else {
            Orientation.PORTRAIT
        }

        val oldOrientation = orientation
        if (oldOrientation == Orientation.UNKNOWN) {
            orientation = newOrientation
        } else if (oldOrientation != newOrientation) {
            orientation = newOrientation

            // Posted so the adapter is not swapped during the layout pass that raised this
            // callback.
            recyclerView.post {
                val layoutManager = recyclerView.layoutManager as? GridLayoutManager
                // The position is read before the adapter is set again; it falls back to 0 when
                // the layout manager is not a GridLayoutManager.
                val firstVisiblePosition = layoutManager?.findFirstVisibleItemPosition() ?: 0

                // Setting the adapter again drops the existing item views, so the items are laid
                // out anew for the new orientation.
                recyclerView.adapter = controller.adapter
                recyclerView.layoutManager?.scrollToPosition(firstVisiblePosition)
            }
        }
    }
}
