package fi.selbenix.maggio.reader

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.Display
import fi.selbenix.ads.AdManager
import fi.selbenix.common.KeyValueStore
import fi.selbenix.common.NormalClock
import fi.selbenix.maggio.reader.editions.EditionsReaderConfiguration
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors

/**
 * The reader's shared instance: the ad manager that places ads in editions, the display that pages
 * are sized for, and the reader configuration that the editions SDK injects once its appconfig is known.
 */
class Maggio private constructor(
    val adManager: AdManager,
    val display: Display,
    context: Context,
) {
    /**
     * The application context is kept, not the given one, because the instance outlives any
     * activity that configures it.
     */
    val context: Context = context.applicationContext

    /** Set through MaggioPrivateApi.injectEditionsReaderConfiguration; null until the editions SDK has its appconfig. */
    @Volatile
    var editionsReaderConfiguration: EditionsReaderConfiguration? = null

    companion object {
        /**
         * Volatile, so an instance set on one thread is seen by getInstance and instanceOrNull on
         * another without locking.
         */
        @Volatile
        private var instance: Maggio? = null

        /**
         * Read and written only inside the synchronized getGlobalKeyValueStore, so at most one
         * store is created per process.
         */
        private var globalKeyValueStore: KeyValueStore? = null

        /** Replaces the shared instance; the configuration injected into an earlier one is not carried over. */
        @JvmStatic
        fun configureInstance(adManager: AdManager, display: Display, context: Context) {
            // A later call replaces the instance, but callers that already hold the old one keep
            // using it.
            instance = Maggio(adManager, display, context)
        }

        @JvmStatic
        fun getInstance(): Maggio =
            instance ?: throw IllegalStateException("Maggio.configureInstance has not been called")

        /** Opens a downloaded edition, whose files are under [filesDir], in the reader. */
        @JvmStatic
        fun openEdition(activity: Activity, editionId: UUID, title: String, filesDir: File) {
            // The id travels as its UUID text and the directory as an absolute path, the forms the
            // activity reads back from the extras.
            activity.startActivity(
                Intent(activity, EditionReaderActivity::class.java)
                    .putExtra(EditionReaderActivity.EXTRA_EDITION_ID, editionId.toString())
                    .putExtra(EditionReaderActivity.EXTRA_TITLE, title)
                    .putExtra(EditionReaderActivity.EXTRA_FILES_DIR, filesDir.absolutePath)
            )
        }

        /** The instance, or null while nothing has configured it. */
        @JvmStatic
        fun instanceOrNull(): Maggio? = instance

        /**
         * One store for the whole process, kept in the app's files directory, so values written by
         * a web view (such as consents) are there for the next one even before the reader is configured.
         */
        @JvmStatic
        @Synchronized
        fun getGlobalKeyValueStore(context: Context): KeyValueStore =
            globalKeyValueStore ?: run {
                // mkdirs returns false when the directory already exists, and that result is
                // ignored here.
                val dir = File(context.applicationContext.filesDir, "maggio").also { it.mkdirs() }
                // Each store gets its own single-thread executor.
                KeyValueStore(File(dir, "global_key_value_store.json"), Executors.newSingleThreadExecutor(), NormalClock())
            }.also { globalKeyValueStore = it }
    }
}
