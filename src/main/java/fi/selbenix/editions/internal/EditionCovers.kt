/*
 * Serves edition cover images as bitmaps or raw bytes. EditionCoverProviderImpl hands each request
 * to CoverProvider with the asked size and an offline flag read from isOnline at call time. It
 * delivers the result, or null on failure, on the main thread through a Cancelable that disposes
 * the subscription. EditionsCoverCache keeps one file per edition id in the covers directory;
 * CoverProvider is given the cache, and purgeCache prunes it to the editions that
 * keepInCachePolicy keeps.
 */
package fi.selbenix.editions.internal

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.IntSize
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverProvider
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.schedulers.Schedulers
import java.io.File
import java.util.UUID

/** Cover images as downloaded, one file per edition id. */
internal class EditionsCoverCache(private val dir: File) {
    private fun file(edition: Edition) = File(dir, "${edition.id}.cover")

    fun coverSizeForEdition(edition: Edition): IntSize? {
        val file = file(edition)
        if (!file.exists()) return null
        // A bounds-only decode reads the width and height without building the bitmap; an
        // unreadable file leaves them at zero or below, which gives null.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, options)
        return if (options.outWidth > 0 && options.outHeight > 0) IntSize(options.outWidth, options.outHeight) else null
    }

    fun coverForEdition(edition: Edition): Bitmap? =
        file(edition).takeIf { it.exists() }?.let { BitmapFactory.decodeFile(it.path) }

    fun coverBytesForEdition(edition: Edition): ByteArray? =
        file(edition).takeIf { it.exists() }?.readBytes()

    fun saveCoverForEdition(edition: Edition, bytes: ByteArray) {
        dir.mkdirs()
        // The bytes go to a .tmp file first and are renamed onto the .cover name, so the cover
        // file is not seen half-written.
        val temp = File(dir, "${edition.id}.tmp")
        temp.writeBytes(bytes)
        temp.renameTo(file(edition))
    }

    /** Deletes every cover whose edition is not kept. */
    fun purge(keep: (UUID) -> Boolean) {
        dir.listFiles()?.forEach { file ->
            val id = runCatching { UUID.fromString(file.name.substringBefore('.')) }.getOrNull()
            if (id == null || !keep(id)) file.delete()
        }
    }
}

/** Covers from the catalogue's cover URLs through CoverProvider; offline they come from the cache. */
internal class EditionCoverProviderImpl(
    networking: AppdataNetworking,
    context: Context,
    private val isOnline: () -> Boolean,
    private val keepInCachePolicy: KeepInCachePolicy,
) : EditionCoverProvider {
    private val cache = EditionsCoverCache(DataStorage.coversDir(context))
    private val coverProvider = CoverProvider(cache, ExecutorPool.fsExecutor, ExecutorPool.cpuExecutor, networking)
    private val mainScheduler = Schedulers.from(UiThreadExecutor)

    override fun coverBitmap(edition: Edition, width: Int, height: Int, callback: (Bitmap?) -> Unit): Cancelable {
        // Without a cover URL the callback still gets null on the main thread, and the returned
        // Cancelable does nothing.
        val url = edition.coverUrl ?: return callNull(callback)
        return subscribe(coverProvider.getCover(edition, url, IntSize(width, height), !isOnline()), callback)
    }

    override fun coverBytes(edition: Edition, callback: (ByteArray?) -> Unit): Cancelable {
        val url = edition.coverUrl ?: return callNull(callback)
        return subscribe(coverProvider.getCoverBytes(edition, url, !isOnline()), callback)
    }

    private fun <T : Any> callNull(callback: (T?) -> Unit): Cancelable {
        UiThreadExecutor.execute { callback(null) }
        return DisposableCancelable(null)
    }

    /**
     * Results and errors both reach the callback on the main thread, with errors turned into null.
     */
    private fun <T : Any> subscribe(single: Single<T>, callback: (T?) -> Unit): Cancelable =
        DisposableCancelable(single.observeOn(mainScheduler).subscribe({ callback(it) }, { callback(null) }))

    /** Drops cached covers of editions that are not downloaded. */
    fun purgeCache() {
        ExecutorPool.fsExecutor.execute {
            // Runs on the file-system executor, and prepare is called before the policy is asked
            // about any file.
            keepInCachePolicy.prepare()
            cache.purge(keepInCachePolicy::keepInCache)
        }
    }

    private class DisposableCancelable(private val disposable: Disposable?) : Cancelable {
        override fun cancel() {
            disposable?.dispose()
        }
    }
}
