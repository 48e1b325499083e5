package fi.selbenix.maggio.library.news

import android.graphics.Bitmap

import com.squareup.picasso.Picasso

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.rxjava.Single

import java.net.URL
import java.util.Collections

// Preheat the disc cache in Picasso, attempts to efficiently download only the ones it does not have yet
internal object PicassoCacheWarmer {
    private val picasso: Single<Picasso> =
        Provider.picasso.single.map { it.picasso }
    private val executer = ExecutorPool.cpuExecutor
    /**
     * This set is read and written on executor threads, so it is a synchronized one. URLs are never
     * removed, so it grows for the life of the process.
     */
    private var seenURLs: MutableSet<URL> = Collections.synchronizedSet(mutableSetOf())

    fun precacheImages(urls: List<URL>) {
        // The filtering runs on the CPU pool rather than the caller's thread.
        this.executer.execute {
            val missingImageList = mutableListOf<URL>()
            urls.forEach {
                if (!this.seenURLs.contains(it)) {
                    missingImageList.add(it)
                }
            }
            this.picasso.subscribeBy {
                missingImageList.forEach { url ->
                    it.load(url.toString())
                        .config(Bitmap.Config.RGB_565)
                        .priority(Picasso.Priority.LOW)
                        .fetch()
                    // A URL is marked as seen once its fetch is queued, not once it finishes. A
                    // failed fetch is therefore never retried through this warmer.
                    this.seenURLs.add(url)
                }
            }
        }
    }
}
