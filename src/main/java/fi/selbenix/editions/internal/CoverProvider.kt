/*
 * Supplies edition cover images, either as bitmaps scaled to fit a bounding box or as raw bytes,
 * taken from a download or from EditionsCoverCache. Unless the caller asks for the cache only,
 * each public getter moves onto the file-system scheduler and then either reuses the cached cover
 * or downloads one, caches it and returns it. Any error along that path falls back to a cache-only
 * read. Cache reads run on the file-system scheduler and scaling runs on the CPU scheduler; both
 * schedulers are built from the executors given at construction.
 */
package fi.selbenix.editions.internal

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import fi.selbenix.common.IntSize
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlDownloadResponse
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.editions.Edition
import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.SingleSource
import fi.selbenix.rxjava.schedulers.Schedulers

import java.net.URL
import java.util.concurrent.Executor

import kotlin.math.min
import kotlin.math.round

internal class CoverProvider(
    private val cache: EditionsCoverCache,
    fsExecutor: Executor,
    cpuExecutor: Executor,
    downloadQueue: IUrlDownloadQueue,
) {
    /**
     * Turns download requests into Singles served by the given download queue.
     */
    private val urlSingleFactory = UrlSingleFactory.make(downloadQueue)
    private val fsScheduler: Scheduler = Schedulers.from(fsExecutor)
    private val cpuScheduler: Scheduler = Schedulers.from(cpuExecutor)

    /**
     * True when either dimension of the cached cover reaches the box. For example, a 300x400 cover
     * passes for a 200x500 box on its width alone.
     */
    private fun coverSizeIsBigEnough(
        cachedSize: IntSize,
        boundingBoxSize: IntSize,
    ): Boolean = cachedSize.width >= boundingBoxSize.width || cachedSize.height >= boundingBoxSize.height

    /**
     * A cached cover that is large enough is read and scaled at once. Otherwise the URL is
     * downloaded, and decoding, caching and scaling run on the file-system scheduler.
     */
    private fun getCoverFromSourceOrCache(
        edition: Edition,
        size: IntSize,
        url: URL,
    ): SingleSource<Bitmap> {
        val cachedSize = cache.coverSizeForEdition(edition)
        return if (cachedSize != null && coverSizeIsBigEnough(cachedSize, size)) {
            val bytes = cache.coverForEdition(edition) ?: throw Exception("no cover in cache")
            Single.just(scaleCover(bytes, size))
        } else {
            urlSingleFactory.makeMemorySingle(UrlDownloadRequest(url)).observeOn(fsScheduler).map { memory ->
                scaleCover(decodeAndSaveCover(cachedSize, edition, memory), size)
            }
        }
    }

    private fun decodeAndSaveCover(
        cachedSize: IntSize?,
        edition: Edition,
        memory: UrlDownloadResponse.Memory,
    ): Bitmap {
        val decodedBitmap = BitmapFactory.decodeByteArray(memory.bytes, 0, memory.bytes.size)
        // Only the width is compared: the downloaded bytes replace the cached cover when they
        // decode wider than it. With nothing cached, the width to beat is 0.
        if ((cachedSize?.width ?: 0) < decodedBitmap.width) {
            cache.saveCoverForEdition(edition, memory.bytes)
        }
        return decodedBitmap
    }

    private fun getCoverBytesFromSourceOrCache(
        edition: Edition,
        url: URL,
    ): SingleSource<ByteArray> {
        // A cached cover of any size is returned as is; the URL is downloaded only when nothing is
        // cached.
        return if (cache.coverSizeForEdition(edition) != null) {
            val bytes = cache.coverBytesForEdition(edition) ?: throw Exception("no cover in cache")
            Single.just(bytes)
        } else {
            urlSingleFactory.makeMemorySingle(UrlDownloadRequest(url)).observeOn(fsScheduler).map { memory ->
                saveAndReturnCoverBytes(edition, memory)
            }
        }
    }

    private fun saveAndReturnCoverBytes(
        edition: Edition,
        memory: UrlDownloadResponse.Memory,
    ): ByteArray {
        // The bytes are cached only when they decode as an image, but they are returned either
        // way.
        if (BitmapFactory.decodeByteArray(memory.bytes, 0, memory.bytes.size) != null) {
            cache.saveCoverForEdition(edition, memory.bytes)
        }
        return memory.bytes
    }

    private fun getCoverBytesFromCache(edition: Edition): Single<ByteArray> {
        // The cache is read on the file-system scheduler, and the result is then passed to the CPU
        // scheduler.
        return Single.just(Unit).observeOn(fsScheduler)
            .map { cache.coverBytesForEdition(edition) ?: throw Exception("no cached bitmap") }
            .observeOn(cpuScheduler)
    }

    private fun getCoverFromCache(edition: Edition, size: IntSize): Single<Bitmap> {
        return Single.just(Unit).observeOn(fsScheduler)
            .map { cache.coverForEdition(edition) ?: throw Exception("no cached bitmap") }
            .observeOn(cpuScheduler)
            .map { scaleCover(it, size) }
    }

    // Fits the bitmap into the given size, keeping its aspect ratio.
    private fun scaleCover(bitmap: Bitmap, size: IntSize): Bitmap {
        // The width is the smaller of the width that fills the box height and the box width, so
        // covers are scaled up as well as down. For a 1000x1500 bitmap in a 200x400 box,
        // min(266.67, 200) gives 200, and the height is then 1500*200/1000 = 300.
        val newWidth = round(min(bitmap.width.toFloat() * size.height / bitmap.height, size.width.toFloat())).toInt()
        val scaledHeight = round(bitmap.height.toFloat() * newWidth / bitmap.width).toInt()
        // When the size is unchanged, the same bitmap is returned rather than a scaled copy.
        if (newWidth == bitmap.width && scaledHeight == bitmap.height) return bitmap
        return Bitmap.createScaledBitmap(bitmap, newWidth, scaledHeight, true)
    }

    fun getCover(
        edition: Edition,
        url: URL,
        boundingBoxSize: IntSize,
        fromCache: Boolean,
    ): Single<Bitmap> {
        return if (fromCache) {
            getCoverFromCache(edition, boundingBoxSize)
        } else {
            // Starting on the file-system scheduler keeps the cache checks off the caller's
            // thread. Any failure in the download or the cache read resumes with a cache-only
            // read.
            Single.just(Unit).observeOn(fsScheduler)
                .flatMap { getCoverFromSourceOrCache(edition, boundingBoxSize, url) }
                .onErrorResumeNext { getCoverFromCache(edition, boundingBoxSize) }
        }
    }

    fun getCoverBytes(edition: Edition, url: URL, fromCache: Boolean): Single<ByteArray> {
        return if (fromCache) {
            getCoverBytesFromCache(edition)
        } else {
            // Runs the same flow as getCover but returns unscaled bytes, with the same fallback to
            // the cache on any error.
            Single.just(Unit).observeOn(fsScheduler)
                .flatMap { getCoverBytesFromSourceOrCache(edition, url) }
                .onErrorResumeNext { getCoverBytesFromCache(edition) }
        }
    }
}
