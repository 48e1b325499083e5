package fi.selbenix.maggio.reader

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import fi.selbenix.maggio.reader.view.SpreadView
import java.io.File

/**
 * Shows an opened edition: its title, and its first spread drawn by the spread view from the
 * edition's page images. Closes when the editions SDK broadcasts that the edition is to be closed.
 */
class EditionReaderActivity : Activity() {
    private val closeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val filesDir = File(intent.getStringExtra(EXTRA_FILES_DIR) ?: "")
        val pages = filesDir.walk()
            .filter { it.isFile && it.extension.lowercase() in setOf("jpg", "jpeg", "png") }
            .sortedBy { it.relativeTo(filesDir).path }
            .toList()
        val spread = SpreadView(this).also { it.showPages(pages.take(2)) }
        val title = TextView(this).also { it.text = intent.getStringExtra(EXTRA_TITLE) }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(title)
            addView(spread, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        // The editions SDK sends the close broadcast to this app's package only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(closeReceiver, IntentFilter(ACTION_CLOSE_EDITION), Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(closeReceiver, IntentFilter(ACTION_CLOSE_EDITION))
        }
    }

    override fun onDestroy() {
        unregisterReceiver(closeReceiver)
        super.onDestroy()
    }

    companion object {
        const val ACTION_CLOSE_EDITION = "fi.selbenix.editions.CLOSE_EDITION"
        const val EXTRA_EDITION_ID = "fi.selbenix.maggio.reader.EDITION_ID"
        const val EXTRA_TITLE = "fi.selbenix.maggio.reader.TITLE"
        const val EXTRA_FILES_DIR = "fi.selbenix.maggio.reader.FILES_DIR"
    }
}
