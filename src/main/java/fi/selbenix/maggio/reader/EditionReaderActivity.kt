/*
 * Builds the reader screen in onCreate from intent extras: a files directory whose image files
 * become the page list, a title and an edition id. For each of the first two pages that has a
 * crosswords JSON file, it creates a PageViewPuzzlesManager. Each manager is stored with its page
 * index and page size, so a layout listener can fit its overlay to that page's frame. onResume and
 * onDestroy forward to the stored managers. The close receiver registered at the end of onCreate
 * is unregistered in onDestroy.
 */
package fi.selbenix.maggio.reader

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import fi.selbenix.common.Log
import fi.selbenix.maggio.reader.crosswords.BoxModel
import fi.selbenix.maggio.reader.crosswords.CrosswordsModel
import fi.selbenix.maggio.reader.crosswords.CrosswordsPageModel
import fi.selbenix.maggio.reader.crosswords.PageViewPuzzlesManager
import fi.selbenix.maggio.reader.model.Size
import fi.selbenix.maggio.reader.view.SpreadView
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Shows an opened edition: its title, and its first spread drawn by the spread view from the
 * edition's page images, with the crosswords of a page (crosswords/<page>.json beside pages/<page>.png)
 * laid over it when crosswords are enabled. Closes when the editions SDK broadcasts that the edition
 * is to be closed.
 */
class EditionReaderActivity : Activity() {
    /**
     * Any broadcast that matches the registered filter finishes the activity; the intent's
     * contents are not read.
     */
    private val closeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = finish()
    }

    /** The shown pages' crosswords: the page's index in the spread, its size in points and its manager. */
    private val puzzles = mutableListOf<Triple<Int, Size, PageViewPuzzlesManager>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val filesDir = File(intent.getStringExtra(EXTRA_FILES_DIR) ?: "")
        // Walks the directory recursively and sorts the images by their relative path as text. So
        // pages/10.png comes before pages/2.png, and this order decides which two images are
        // shown.
        val pages = filesDir.walk()
            .filter { it.isFile && it.extension.lowercase() in setOf("jpg", "jpeg", "png") }
            .sortedBy { it.relativeTo(filesDir).path }
            .toList()
        // The same first two images are checked for crosswords below, so each stored index matches
        // its position in the spread.
        val spread = SpreadView(this).also { it.showPages(pages.take(2)) }
        if (Maggio.instanceOrNull()?.editionsReaderConfiguration?.crosswordsConfiguration?.enabled == true) {
            val editionId = intent.getStringExtra(EXTRA_EDITION_ID)
            // Progress storage for each edition, under the app's private files directory.
            val storage = File(this.filesDir, "crosswords/$editionId").path
            pages.take(2).forEachIndexed { index, page ->
                val json = File(filesDir, "crosswords/${page.nameWithoutExtension}.json").takeIf { it.isFile } ?: return@forEachIndexed
                // Nothing here catches parse errors, so a malformed file throws out of onCreate.
                val data = JSONObject(json.readText())
                val model = CrosswordsPageModel(data.getJSONArray("crosswords").objects().map { crossword ->
                    CrosswordsModel(crossword.getString("id"), crossword.getJSONArray("boxes").objects().map { box ->
                        val frame = box.getJSONArray("frame").let { f -> (0..3).map { f.getDouble(it).toFloat() } }
                        // The four frame numbers are read in the order left, top, right, bottom,
                        // which is RectF's constructor order.
                        BoxModel(box.getString("id"), RectF(frame[0], frame[1], frame[2], frame[3]))
                    })
                })
                // The manager gets the spread view, the page name, the model, the screen density
                // and the storage path. The callback only logs.
                val manager = PageViewPuzzlesManager(spread, page.nameWithoutExtension, model, resources.displayMetrics.density, storage) {
                    Log.debug { "Crossword started on page ${page.nameWithoutExtension} of edition $editionId" }
                }
                // The page size comes from the file's width and height. The index is 0 or 1, the
                // page's position in the spread.
                puzzles += Triple(index, Size(data.getDouble("width").toFloat(), data.getDouble("height").toFloat()), manager)
            }
            // Each layout pass repositions every overlay, using the spread's frame for that page
            // index together with the page size from the JSON.
            spread.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                puzzles.forEach { (index, size, manager) ->
                    val frame = spread.pageFrame(index)
                    // The arguments go in the order top, left, width, height.
                    manager.updateLayout(size, frame.top, frame.left, frame.width(), frame.height())
                }
            }
        }
        val title = TextView(this).also { it.text = intent.getStringExtra(EXTRA_TITLE) }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(title)
            addView(spread, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        // The editions SDK sends the close broadcast to this app's package only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The export flag exists from Android 13 on. A non-exported receiver does not get
            // broadcasts from other apps.
            registerReceiver(closeReceiver, IntentFilter(ACTION_CLOSE_EDITION), Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(closeReceiver, IntentFilter(ACTION_CLOSE_EDITION))
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, the first one included.
        puzzles.forEach { it.third.puzzlesDidAppear() }
    }

    override fun onDestroy() {
        // Releases each overlay manager, then stops listening for the close broadcast that
        // onCreate registered.
        puzzles.forEach { it.third.invalidate() }
        unregisterReceiver(closeReceiver)
        super.onDestroy()
    }

    /**
     * Lists an array's elements as objects; getJSONObject throws if an element is not an object.
     */
    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

    companion object {
        const val ACTION_CLOSE_EDITION = "fi.selbenix.editions.CLOSE_EDITION"
        const val EXTRA_EDITION_ID = "fi.selbenix.maggio.reader.EDITION_ID"
        const val EXTRA_TITLE = "fi.selbenix.maggio.reader.TITLE"
        const val EXTRA_FILES_DIR = "fi.selbenix.maggio.reader.FILES_DIR"
    }
}
