/*
 * Makes single-file network downloads that write straight to the given path and report through the
 * callback queue. A status from 200 to 299 reports full progress and then success; any other
 * status, or an error from the Single, deletes the file and reports failure. start and cancel
 * share the object's lock, so a cancel before start keeps the download from starting.
 */
package fi.selbenix.common.richiefetch.download

import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.interfaces.RunnableQueue
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.rxjava.disposables.Disposable
import java.io.File
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL

/** Network downloads through the app data queue; a non-2xx answer is a failure. */
class FileDownloadFactory(appdataNetworking: AppdataNetworking, private val callbackQueue: RunnableQueue) : IFileDownloadFactory {
    private val urlSingleFactory = UrlSingleFactory.make(appdataNetworking)

    /**
     * An unparsable URL gives null; shouldDeduplicateFiles is not used here.
     */
    override fun getFileDownload(url: String, path: String, shouldDeduplicateFiles: Boolean): IFileDownload? {
        val fileUrl = try {
            URL(url)
        } catch (e: MalformedURLException) {
            return null
        }
        val file = File(path)
        return object : IFileDownload {
            private var disposable: Disposable? = null
            private var cancelled = false

            @Synchronized
            override fun start(listener: FileDownloadListener) {
                if (cancelled) return
                // Creates missing parent folders before the download writes the file.
                file.parentFile?.mkdirs()
                callbackQueue.post { listener.onStart(this) }
                disposable = urlSingleFactory.makeFileSingle(UrlDownloadRequest(url = fileUrl, destinationFile = file)).subscribe(
                    { response ->
                        callbackQueue.post {
                            val status = response.statusCode
                            if (status in 200..299) {
                                // The only progress event, with the file length as both counts,
                                // e.g. 5000 and 5000 for a 5000-byte file.
                                listener.onDownloadProgress(this, file.length(), file.length())
                                listener.onSucceedDownloadToPath(this, file.absolutePath, status)
                            } else {
                                file.delete()
                                listener.onFailedDownload(this, status, IOException("HTTP $status for $fileUrl"))
                            }
                        }
                    },
                    { error ->
                        callbackQueue.post {
                            file.delete()
                            // -1 marks that no HTTP status is known; a Throwable that is not an
                            // Exception is wrapped.
                            listener.onFailedDownload(this, -1, error as? Exception ?: Exception(error))
                        }
                    },
                )
            }

            @Synchronized
            override fun cancel() {
                cancelled = true
                disposable?.dispose()
            }
        }
    }
}
