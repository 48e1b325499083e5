/*
 * Keeps ad packages on disk and their load states in memory and in a JSON file. AdStates maps
 * container directory and identifier to an ad and its state, and rewrites the file after each
 * change; until startManager has run, changes are not saved. AdOperations drives a load: it marks
 * the ad LOADING, downloads the zip, unpacks it beside its final directory, then marks it EXISTS
 * or removes it, reporting each step to the AdManager. PlaceholderImages picks a fallback bitmap
 * from the ad's directory and fits it into a rect.
 */
package fi.selbenix.ads

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.extraction.ZipExtractor
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlSingleFactory
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.URL
import kotlin.math.min
import kotlin.math.roundToInt

/** An ad package unpacked in "<containerDir>/<identifier>/", shown from its index.html. */
class Ad(
    val identifier: String,
    val containerDir: File,
    val url: URL,
    val ttl: Long,
    val loadedAtMillis: Long,
) {
    enum class State { LOADING, EXISTS }

    /**
     * Both paths are computed on each access; the presence of localIndex is what load and loadAd
     * take as proof that the package is on disk.
     */
    val directory: File get() = File(containerDir, identifier)
    val localIndex: File get() = File(directory, "index.html")

    /** A ttl of zero or less never expires. */
    fun isExpired(nowMillis: Long): Boolean = ttl > 0 && loadedAtMillis + ttl * 1000 < nowMillis
}

/** The ads of every container directory and their states; loaded ads persist in "adstates.json". */
class AdStates {
    private class Entry(val ad: Ad, val state: Ad.State)

    /**
     * Keyed by the container's absolute path, so two File objects for the same directory share one
     * map; the inner key is the ad identifier, so setting an ad again replaces its entry.
     */
    private val containers = HashMap<String, MutableMap<String, Entry>>()
    private var file: File? = null

    /** Reads the stored ads on the file system executor, then runs the completion there. */
    fun startManager(baseDir: File, completion: Runnable) {
        ExecutorPool.fsExecutor.execute {
            val stateFile = File(baseDir, "adstates.json")
            // This is the same lock the @Synchronized methods use, so a setAd or removeAd waiting
            // on it runs after the stored ads are in the map, and its save writes them too.
            synchronized(this) {
                file = stateFile
                load(stateFile)
            }
            // The completion runs outside the lock, on the file system executor's thread.
            completion.run()
        }
    }

    private fun load(stateFile: File) {
        val text = Helpers.loadStringFromDisk(stateFile) ?: return
        try {
            val array = JSONArray(text)
            for (i in 0 until array.length()) {
                val json = array.getJSONObject(i)
                val ad = Ad(
                    json.getString("identifier"), File(json.getString("containerDir")),
                    URL(json.getString("url")), json.getLong("ttl"), json.getLong("loadedAt"),
                )
                // Entries whose index.html is gone are dropped, and nothing is ever read back as
                // LOADING, so a download cut off when the process ended is simply forgotten.
                if (ad.localIndex.exists()) put(ad, Ad.State.EXISTS)
            }
        } catch (e: Exception) {
            Log.warn("Unreadable ad states", e)
        }
    }

    private fun save() {
        // Before startManager sets the file, changes stay in memory only.
        val stateFile = file ?: return
        val array = JSONArray()
        // LOADING entries are not written, so each save rewrites the file with only the finished
        // ads.
        containers.values.flatMap { it.values }.filter { it.state == Ad.State.EXISTS }.forEach { entry ->
            val ad = entry.ad
            array.put(
                JSONObject().put("identifier", ad.identifier).put("containerDir", ad.containerDir.path)
                    .put("url", ad.url.toString()).put("ttl", ad.ttl).put("loadedAt", ad.loadedAtMillis)
            )
        }
        Helpers.saveStringToDisk(stateFile, array.toString())
    }

    private fun put(ad: Ad, state: Ad.State) {
        containers.getOrPut(ad.containerDir.absolutePath) { HashMap() }[ad.identifier] = Entry(ad, state)
    }

    @Synchronized
    fun setAd(ad: Ad, state: Ad.State) {
        put(ad, state)
        save()
    }

    @Synchronized
    fun getAd(identifier: String, containerDir: File): Ad? = containers[containerDir.absolutePath]?.get(identifier)?.ad

    @Synchronized
    fun getState(identifier: String, containerDir: File): Ad.State? =
        containers[containerDir.absolutePath]?.get(identifier)?.state

    @Synchronized
    fun getAdIdentifiers(containerDir: File): List<String> =
        containers[containerDir.absolutePath]?.keys?.toList() ?: emptyList()

    @Synchronized
    fun removeAd(identifier: String, containerDir: File) {
        containers[containerDir.absolutePath]?.remove(identifier)
        save()
    }

    @Synchronized
    fun removeContainer(containerDir: File) {
        containers.remove(containerDir.absolutePath)
        save()
    }
}

/** Downloads, unpacks and deletes ad packages, reporting to the AdManager's persistent listeners. */
class AdOperations(
    private val adManager: AdManager,
    private val adStates: AdStates,
    queue: IUrlDownloadQueue,
) {
    private val urlSingleFactory = UrlSingleFactory.make(queue)

    /**
     * Example: an EXISTS ad with the same URL, a ttl of 3600 s, loaded 10 minutes ago and with its
     * index.html present is reported loaded at once; a changed URL, an elapsed ttl or a missing
     * index falls through to a new download. A LOADING ad returns with no callback, since the
     * running download reports for it.
     */
    fun loadAd(identifier: String, adUrl: URL, ttl: Long, containerDir: File) {
        val now = System.currentTimeMillis()
        val existing = adStates.getAd(identifier, containerDir)
        when (adStates.getState(identifier, containerDir)) {
            Ad.State.LOADING -> return
            Ad.State.EXISTS -> if (existing != null && existing.url == adUrl && !existing.isExpired(now) && existing.localIndex.exists()) {
                adManager.postOnLoaded(identifier, containerDir)
                return
            }
            null -> Unit
        }
        // The new Ad carries the current time as its load time, which starts its ttl.
        val ad = Ad(identifier, containerDir, adUrl, ttl, now)
        adStates.setAd(ad, Ad.State.LOADING)
        adManager.postOnLoadStarted(identifier, containerDir)
        adManager.postOnDownloadStarted(identifier, containerDir)
        // The response is handled on the AdManager's executor, so the state changes and listener
        // posts below happen on that thread.
        urlSingleFactory.makeMemorySingle(UrlDownloadRequest(adUrl))
            .observeOn(fi.selbenix.rxjava.schedulers.Schedulers.from(adManager.getExecutor()))
            .subscribe({ response ->
                adManager.postOnDownloadProgress(identifier, containerDir, response.bytes.size.toLong(), response.bytes.size.toLong())
                if (unpack(ad, response.bytes)) {
                    adStates.setAd(ad, Ad.State.EXISTS)
                    adManager.postOnLoaded(identifier, containerDir)
                } else {
                    failed(ad)
                }
            }, { error ->
                Log.warn("Ad download failed: $adUrl", error)
                failed(ad)
            })
    }

    /**
     * The entry is removed rather than marked, so the next loadAd starts a fresh download; this
     * does not delete the ad's directory.
     */
    private fun failed(ad: Ad) {
        adStates.removeAd(ad.identifier, ad.containerDir)
        adManager.postOnLoadFailed(ad.identifier, ad.containerDir)
    }

    /** Unpacks into a temporary directory first, so a broken package never replaces a working one. */
    private fun unpack(ad: Ad, zip: ByteArray): Boolean {
        adManager.postOnLocalCopyStarted(ad.identifier, ad.containerDir)
        // The dot-prefixed temporary directory lies in the same container, so the renameTo below
        // only moves it within one directory.
        val temp = File(ad.containerDir, ".${ad.identifier}.unpacking")
        Helpers.deleteDirectory(temp)
        temp.mkdirs()
        // A package counts only if extraction succeeds and index.html sits at its top level.
        val unpacked = ZipExtractor().extract(zip.inputStream(), temp) && File(temp, "index.html").exists()
        if (!unpacked) {
            Helpers.deleteDirectory(temp)
            return false
        }
        // The old copy is deleted only once the new one has unpacked, clearing the target name for
        // renameTo.
        Helpers.deleteDirectory(ad.directory)
        if (!temp.renameTo(ad.directory)) return false
        // An ad without the MRAID script still shows; copyMraid logs why it is missing.
        adManager.copyMraid(ad.identifier, ad.containerDir)
        return true
    }

    fun isLoadingAd(identifier: String, containerDir: File): Boolean =
        adStates.getState(identifier, containerDir) == Ad.State.LOADING

    /**
     * While a reload runs the entry is LOADING, so the previous copy is not offered until the new
     * one is in.
     */
    fun getAd(identifier: String, containerDir: File): Ad? =
        adStates.getAd(identifier, containerDir)?.takeIf { adStates.getState(identifier, containerDir) == Ad.State.EXISTS }

    fun deleteAd(identifier: String, containerDir: File) {
        adStates.removeAd(identifier, containerDir)
        Helpers.deleteDirectory(File(containerDir, identifier))
    }

    /**
     * Every state entry of the container is dropped before its files are deleted.
     */
    fun deleteContainer(containerDir: File) {
        adStates.removeContainer(containerDir)
        Helpers.deleteDirectory(containerDir)
    }
}

/** An ad's placeholder images, "placeholder.png" and "placeholder-dark.png" in its directory. */
object PlaceholderImages {
    @JvmStatic
    fun getPlaceholderImage(identifier: String, containerDir: File, isDarkMode: Boolean): Bitmap? {
        val dir = File(containerDir, identifier)
        val file = File(dir, "placeholder-dark.png").takeIf { isDarkMode && it.exists() }
            ?: File(dir, "placeholder.png").takeIf { it.exists() }
            ?: return null
        return BitmapFactory.decodeFile(file.path)
    }

    /** Fits the bitmap into the given rect keeping its aspect ratio, centered. */
    @JvmStatic
    fun getRectForDrawingPlaceholderImage(bitmap: Bitmap, originalImageSize: Rect): Rect {
        // Example: a 200x100 bitmap in a 300x300 rect gives scale = min(1.5, 3.0) = 1.5 and a size
        // of 300x150, so it is offset 0 from the left and 75 from the top.
        val scale = min(originalImageSize.width().toFloat() / bitmap.width, originalImageSize.height().toFloat() / bitmap.height)
        val width = (bitmap.width * scale).roundToInt()
        val height = (bitmap.height * scale).roundToInt()
        val left = originalImageSize.left + (originalImageSize.width() - width) / 2
        val top = originalImageSize.top + (originalImageSize.height() - height) / 2
        return Rect(left, top, left + width, top + height)
    }
}
