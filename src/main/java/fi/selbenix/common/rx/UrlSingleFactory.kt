/*
 * Turns URL download requests into RxJava Singles on top of an IUrlDownloadQueue. The companion's
 * make defers work to each subscription, which builds a download, configures it from the request,
 * attaches a listener that feeds the emitter, and queues it. Disposing the Single cancels that
 * download. The two public methods cast the emitted response to the subtype the caller expects.
 */
package fi.selbenix.common.rx

import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.setContentType
import fi.selbenix.rxjava.Single
import kotlin.jvm.internal.Ref

class UrlSingleFactory(
    private val make: (UrlDownloadRequest) -> Single<UrlDownloadResponse>
) {
    fun makeFileSingle(request: UrlDownloadRequest): Single<UrlDownloadResponse.File> {
        // Throws IllegalArgumentException when the request names no destination file.
        require(request.destinationFile != null)

        return make(request).map { it as UrlDownloadResponse.File }
    }

    fun makeMemorySingle(request: UrlDownloadRequest): Single<UrlDownloadResponse.Memory> {
        // No requirement for the destinationfile being null,
        // as the data might still be downloaded into
        // memory if the file could not be created
        return make(request).map { it as UrlDownloadResponse.Memory }
    }

    companion object {
        fun make(queue: IUrlDownloadQueue): UrlSingleFactory {
            // Defer reruns this block for every subscriber, so each subscription gets its own
            // download.
            return UrlSingleFactory { request -> Single.defer<UrlDownloadResponse> {
                // One reference per subscription, so disposing one cancels only its own download.
                val download = Ref.ObjectRef<Cancelable?>()

                val result = Single.create<UrlDownloadResponse> { emitter ->
                    val newDownload = if (request.destinationFile == null) {
                        queue.urlDownloadFactory.downloadToMemory(request.url)
                    } else {
                        // When downloadToFile returns null, the data is downloaded into memory
                        // instead, so a file request can still produce a memory download.
                        queue.urlDownloadFactory.downloadToFile(request.url, request.destinationFile) ?:
                            queue.urlDownloadFactory.downloadToMemory(request.url)
                    }

                    newDownload.requestMethod = request.method
                    request.headers?.forEach { (field, value) -> newDownload.setRequestHeader(field, value) }
                    request.contentType?.let { newDownload.setContentType(it) }

                    request.bytesToUpload?.let { newDownload.setBytesToUpload(it) }
                    request.timeoutInMilliseconds?.let { newDownload.callTimeout = it }

                    // The listener gets this subscription's emitter, so download results reach
                    // only this Single.
                    newDownload.listener = DownloadListener(download, emitter, request)

                    queue.queueDownload(newDownload, request.prioritized)
                    // Stored so the dispose handler below can cancel this download.
                    download.element = newDownload
                }

                result.doOnDispose {
                    download.element?.cancel()
                }
            } }
        }
    }
}
