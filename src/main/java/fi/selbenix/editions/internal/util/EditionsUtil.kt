/*
 * Resolves the SDK's storage directories and wraps a few accessors of the ads library and the
 * reader. Every per-purpose directory sits under one root in internal or external files storage,
 * is created when it is asked for, and is null when that storage is unavailable. Covers go to the
 * cache directory instead, which the system may clear. The remaining objects expose an existing
 * AdManager and its networking, set the reader's editions configuration and broadcast a
 * close-edition request.
 */
package fi.selbenix.editions.internal.util

import android.content.Context
import android.content.Intent
import fi.selbenix.ads.AdManager
import fi.selbenix.common.StorageOption
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.maggio.reader.editions.EditionsReaderConfiguration
import java.io.File

/** Where the editions SDK keeps its files. */
internal object DataStorage {
    private fun rootDir(context: Context, storageLocation: StorageOption): File? {
        val base = when (storageLocation) {
            StorageOption.INTERNAL -> context.filesDir
            // External storage may be unavailable, and then every directory built on it is null.
            StorageOption.EXTERNAL -> StorageOption.sdCardFilesDir(context)
        } ?: return null
        return File(base, "richie-editions")
    }

    private fun dir(context: Context, storageLocation: StorageOption, name: String): File? =
        rootDir(context, storageLocation)?.let { File(it, name) }?.also { it.mkdirs() }

    /** The catalogue directory; older versions kept issues.json catalogues there. */
    fun catalogDatabaseDir(context: Context, storageLocation: StorageOption): File? =
        dir(context, storageLocation, "catalog")

    fun issuesJsonFile(context: Context, storageLocation: StorageOption): File? =
        catalogDatabaseDir(context, storageLocation)?.let { File(it, "issues.json") }

    /** One directory per downloaded edition, named by its id. */
    fun editionsDir(context: Context, storageLocation: StorageOption): File? =
        dir(context, storageLocation, "editions")

    /** Download scratch space of the issue downloader. */
    fun fetchDir(context: Context, storageLocation: StorageOption): File? =
        dir(context, storageLocation, "fetch")

    fun coversDir(context: Context): File =
        File(context.cacheDir, "richie-editions-covers").also { it.mkdirs() }
}

internal object AdsPrivateApi {
    /** The AdManager created earlier in this process, if any. */
    fun adManagerInstance(): AdManager? = try {
        // An IllegalStateException from getInstance gives null, as does a result that isn't an
        // AdManager.
        AdManager.getInstance() as? AdManager
    } catch (e: IllegalStateException) {
        null
    }

    fun appdataNetworking(adManager: AdManager): AppdataNetworking = adManager.appdataNetworking
}

internal object MaggioPrivateApi {
    fun injectEditionsReaderConfiguration(maggio: Maggio, configuration: EditionsReaderConfiguration) {
        maggio.editionsReaderConfiguration = configuration
    }
}

/** Broadcasts editions events to the reader inside this app. */
internal class EditionExternalEventBroadcaster(context: Context) {
    /**
     * Keeps the application context, so holding this object does not keep an activity alive.
     */
    private val context = context.applicationContext

    fun sendCloseEdition() {
        // setPackage limits delivery to receivers in this app.
        context.sendBroadcast(Intent(ACTION_CLOSE_EDITION).setPackage(context.packageName))
    }

    companion object {
        const val ACTION_CLOSE_EDITION = "fi.selbenix.editions.CLOSE_EDITION"
    }
}
