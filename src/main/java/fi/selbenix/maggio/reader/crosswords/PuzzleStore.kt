package fi.selbenix.maggio.reader.crosswords

import org.json.JSONObject
import java.io.File
import java.util.concurrent.Executor

/**
 * Keeps the letters entered in one puzzle in a JSON file ({"letters": {"boxId": "A"}}). File work
 * runs on [executor]; answers come back on [callbackExecutor].
 */
class PuzzleStore(
    storePath: String,
    private val executor: Executor,
    private val callbackExecutor: Executor,
) {
    private val file = File(storePath)

    /** Set when a save is queued, so a check made before the write lands already sees it. */
    @Volatile
    private var saveQueued = false

    fun exists(callback: (Boolean) -> Unit) {
        executor.execute {
            // A queued save counts as existing even before its file has been written.
            val exists = saveQueued || file.exists()
            callbackExecutor.execute { callback(exists) }
        }
    }

    /** Calls back with [viewModel] carrying the stored letters; without a stored state it does not call back. */
    fun loadState(viewModel: PuzzleViewModel, callback: (PuzzleViewModel) -> Unit) {
        executor.execute {
            // Without a file there is no callback at all, so callers must not wait for one.
            if (!file.exists()) return@execute
            val json = JSONObject(file.readText()).getJSONObject("letters")
            val letters = json.keys().asSequence().associateWith { json.getString(it) }
            callbackExecutor.execute { callback(viewModel.modelWithLetters(letters)) }
        }
    }

    fun saveState(viewModel: PuzzleViewModel) {
        saveQueued = true
        // Letters are copied on the caller's thread, and empty ones are dropped, so a cleared box
        // is absent from the file.
        val letters = JSONObject(viewModel.letters.filterValues { it.isNotEmpty() })
        executor.execute {
            file.parentFile?.mkdirs()
            // The content is written beside the store file and renamed over it, so the store file
            // is not left half-written.
            val temporary = File(file.path + ".tmp")
            temporary.writeText(JSONObject().put("letters", letters).toString())
            temporary.renameTo(file)
        }
    }
}
