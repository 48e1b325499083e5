package fi.selbenix.editions

import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.EditionsConfig
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.internal.ads.EpaperAdPlacementMode
import fi.selbenix.editions.internal.ads.getEpaperAdPlacementMode

/** The process's one Editions instance. */
internal object EditionsHolder {
    /**
     * Volatile so that an instance set on one thread is seen by readers on other threads without
     * locking.
     */
    @Volatile
    var instance: Editions? = null
}

/** The issue downloader's settings from the editions appconfig. */
internal class IssueDownloaderConfigProvider(appConfig: EditionsConfig) {
    /** Recorded with each downloaded edition: the ad mode its pages were downloaded for. */
    val adPlacementMode: EpaperAdPlacementMode = getEpaperAdPlacementMode(appConfig.epaperAdPlacementMode)
}

/** Logs the issue downloader's progress and reports failures as error breadcrumbs. */
internal class IssueDownloaderEventListener {
    fun onDownloadStarted(edition: Edition) = Log.debug { "Downloading edition ${edition.id}" }

    fun onFileDownloaded(edition: Edition, relativePath: String) =
        Log.verbose { "Edition ${edition.id}: downloaded $relativePath" }

    fun onDownloadCompleted(edition: Edition) = Log.debug { "Edition ${edition.id} downloaded" }

    /**
     * The warning and the breadcrumb carry only the error code. The edition id appears only in the
     * log line.
     */
    fun onDownloadFailed(edition: Edition, error: EditionError) {
        Log.warn("Edition ${edition.id} download failed: ${error.code}")
        RichieErrorReporting.addBreadcrumb("Edition download failed: ${error.code}")
    }
}
