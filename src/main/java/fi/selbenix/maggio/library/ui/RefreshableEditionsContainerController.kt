/*
 * Wires a SwipeRefreshLayout to the editions standalone once Provider supplies it. A pull launches
 * refreshEditionsBlock, and each updateCycleFlow value goes to refreshEditionsOnUpdate, both in
 * coroutineScope, so they stop when it is cancelled.
 */
package fi.selbenix.maggio.library.ui

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import fi.selbenix.maggio.library.Provider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

internal class RefreshableEditionsContainerController(
    val swipeRefreshLayout: SwipeRefreshLayout,
    private val coroutineScope: CoroutineScope
) {
    init {
        Provider.editionsStandalone.get { editionsStandalone ->
            editionsStandalone ?: return@get

            swipeRefreshLayout.setOnRefreshListener {
                coroutineScope.launch {
                    refreshEditionsBlock(editionsStandalone, this@RefreshableEditionsContainerController)
                }
            }

            editionsStandalone.updateCycleFlow
                .onEach { updating ->
                    refreshEditionsOnUpdate(this, updating)
                }
                .launchIn(coroutineScope)
        }
    }
}
