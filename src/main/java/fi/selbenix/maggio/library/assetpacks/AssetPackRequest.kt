/*
 * Downloads an asset pack described by a manifest URL into baseDir and reports the result as an
 * AssetPack. requestAssetPack stores the callback and creates the assets directory on the
 * filesystem executor. It then starts the manifest download with this object as the delegate. The
 * success and failure callbacks post to callbackQueue, which invokes the stored completion once
 * and clears it. Both the manifest file and the "<name>-assets" directory are named from the same
 * URL-derived component, which OldAssetPackCleaner relies on to match them.
 */
package fi.selbenix.maggio.library.assetpacks

import android.util.DisplayMetrics
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.async.RunnableHandlerQueue
import fi.selbenix.common.files.SafeFileNamer
import fi.selbenix.common.interfaces.RunnableQueue
import fi.selbenix.common.richiefetch.Fetch
import fi.selbenix.common.richiefetch.download.Download
import fi.selbenix.common.utils.RichieErrorReporting
import java.io.File
import java.util.concurrent.Executor

class AssetPackRequest(private val manifestUrl: String,
                       private val baseDir: String,
                       private val fetch: Fetch,
                       private val displayDpiScale: Float,
                       private val drawableTargetDensity: DisplayMetrics): Download.DownloadDelegate
{
    companion object {
        const val MAGGIO_ASSETS_DIR = "MaggioAssets"
    }

    private val callbackQueue: RunnableQueue = RunnableHandlerQueue().newQueue()
    private val backgroundExecutor: Executor = ExecutorPool.fsExecutor
    private var completion: ((assetPack: AssetPack?, downloaded: Boolean) -> Unit)? = null
    private var download: Download? = null

    private fun assetsDirPath(): String {
        // The directory is the manifest file name plus "-assets", placed beside the manifest in
        // baseDir.
        val assetsDir = "${SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(manifestUrl)}-assets"

        return File(baseDir, assetsDir).absolutePath
    }

    private fun manifestFilePath(): String {
        val manifestFilename = SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(manifestUrl)

        if (manifestFilename == null) {
            RichieErrorReporting.sendErrorReport(
                "Could not generate manifest filename",
                "Context",
                mapOf("URL" to manifestUrl)
            )

            // After reporting, an empty path is returned and still passed on to
            // startDownloadingManifest.
            return ""
        }

        return File(baseDir, manifestFilename).absolutePath
    }

    override fun onDownloadFail(download: Download, e: Exception?) {
        // The finished download is released here; a new request reassigns the field.
        this.download = null

        callbackQueue.post {
            // Clearing completion inside the posted block means a callback that arrives later
            // finds null and does nothing.
            completion?.invoke(null, false)
            completion = null
        }
    }

    override fun onDownloadProgress(download: Download, downloadedBytes: Long, totalBytes: Long) {
    }

    override fun onDownloadSuccess(download: Download) {
        this.download = null

        // The pack points at the assets directory computed from the URL, not at anything the
        // download reports.
        val assetPack = AssetPack(assetsDirPath(), drawableTargetDensity, displayDpiScale)

        callbackQueue.post {
            completion?.invoke(assetPack, true)
            completion = null
        }
    }

    override fun onFileDownloadedToRelativePath(download: Download, fileRelativePath: String) {}

    fun requestAssetPack(completion: (assetPack: AssetPack?, downloaded: Boolean) -> Unit) {
        // A second call before the first finishes replaces this callback, so only the latest
        // caller is notified.
        this.completion = completion

        backgroundExecutor.execute {
            val manifest = manifestFilePath()
            val assetsDir = assetsDirPath()

            // Perform FS operations on background aka the FS queue
            val file = File(assetsDir)

            // An already existing directory is reused as-is, and its older files remain alongside
            // the new download.
            if (file.exists().not()) {
                if (file.mkdirs().not()) {
                    RichieErrorReporting.sendErrorReport(
                        "Could not create asset pack dir",
                        "Extra info",
                        mapOf("Asset dir" to file)
                    )

                    // Skip work and post immediately as the download will fail anyway
                    callbackQueue.post {
                        this.completion?.invoke(null, false)
                        this.completion = null
                    }

                    return@execute
                }
            }

            // The field is written on the executor thread, while the delegate callbacks clear it
            // on whatever thread Fetch uses.
            download = fetch.startDownloadingManifest(
                manifestUrl, manifest, assetsDir, this
            )
        }
    }
}
