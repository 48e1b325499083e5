/*
 * Attaches interactive crossword puzzles to a page view. For each crossword in the page model, it
 * builds a controller with its own file-backed store and places every controller's view in one
 * container, which it registers as an auxiliary view of the host. The manager listens to each
 * controller so that only one puzzle keeps focus and the first typed character is reported upward.
 * Callers drive it through puzzlesDidAppear and updateLayout, and invalidate stops file work and
 * detaches the container.
 */
package fi.selbenix.maggio.reader.crosswords

import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.maggio.reader.model.Size
import fi.selbenix.maggio.reader.view.AuxiliaryView
import fi.selbenix.maggio.reader.view.SpreadView

import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

class PageViewPuzzlesManager(
    hostView: SpreadView,
    pageId: String,
    private val model: CrosswordsPageModel,
    private val screenDensity: Float,
    private val storagePath: String,
    private val userDidStartFillingCrosswordCallback: () -> Unit
) : PuzzleController.PuzzleControllerListener {

    private val controllers = mutableListOf<PuzzleController>()

    /**
     * One thread is shared by all puzzle stores of this page, so their file tasks run in
     * submission order.
     */
    private val fileSystemExecutor = Executors.newSingleThreadExecutor()

    private var viewContainer: PuzzlesViewContainer? = null

    /**
     * Held weakly so the manager does not keep the host view alive; methods that need it return
     * early once it is collected.
     */
    private val pageView: WeakReference<SpreadView> = WeakReference(hostView)

    init {
        // A view always has a context, so the container and controllers are built here.
        val context = hostView.context
        viewContainer = PuzzlesViewContainer(
            grandParentContext = context,
            updateLayouts = { updatePuzzlesLayouts() },
            clearFocus = { clearFocus() }
        )
        for (puzzleModel in model.crosswords) {
            // The file name joins the crossword id and the page id, so the same crossword on two
            // pages keeps separate state.
            val path = File(storagePath, puzzleModel.id + pageId).absolutePath
            val store = PuzzleStore(storePath = path, executor = fileSystemExecutor, UiThreadExecutor)
            val puzzleController = PuzzleController(
                context = context,
                model = puzzleModel,
                scale = screenDensity,
                store = store
            )
            puzzleController.setListener(this)
            controllers.add(puzzleController)
            viewContainer?.addView(puzzleController.view)
        }
        hostView.addAuxiliaryView(AuxiliaryView(rootView = viewContainer))
    }

    private fun clearFocus() {
        controllers.forEach { it.clearFocus() }
    }

    private fun updatePuzzlesLayouts() {
        controllers.forEach { it.layoutView() }
    }

    fun invalidate() {
        // Saves already queued still run; the executor thread then ends.
        fileSystemExecutor.shutdown()
        // If the host view is already gone, the container and controllers are left in place and
        // only the executor is shut down.
        val pageView = pageView.get() ?: return
        pageView.removeAuxiliaryView(viewContainer)
        viewContainer = null
        controllers.clear()
    }

    override fun onFocusReceived(controller: PuzzleController) {
        // Only the controller that just received focus keeps it; every other one is cleared.
        controllers.forEach {
            if (controller != it) {
                it.clearFocus()
            }
        }
    }

    fun puzzlesDidAppear() {
        controllers.forEach { it.didAppear() }
    }

    fun updateLayout(pageSize: Size, top: Int, left: Int, width: Int, height: Int) {
        val pageView = pageView.get() ?: return
        val originWidth = pageSize.width * screenDensity
        val originHeight = pageSize.height * screenDensity
        val widthScale = width.toFloat() / originWidth
        val heightScale = height.toFloat() / originHeight

        // Since width divided by widthScale equals originWidth, the container is laid out at page
        // size times density. For example, a page width of 300, density 2 and width 300 give
        // widthScale 0.5 and right = left + 600; the scale is applied through the auxiliary view.
        val right = (width * (1.0f / widthScale)).toInt() + left
        val bottom = (height * (1.0f / heightScale)).toInt() + top

        viewContainer?.layout(left, top, right, bottom)

        val auxView = pageView.getAuxiliaryView(viewContainer) ?: run {
            Log.warn("Auxiliary view is null.")
            return
        }

        auxView.setOriginalScale(widthScale)
        auxView.setOriginalPosition(left, top)
    }

    override fun userDidEnterFirstCharacter(controller: PuzzleController) {
        userDidStartFillingCrosswordCallback.invoke()
    }
}
