/*
 * Downloads an asset pack from a manifest URL and publishes the most recent successful pack
 * through a behavior subject, so late subscribers still get it. Cleanup of other packs runs only
 * after a new pack is published. A String extension turns font names into typefaces using the
 * current pack's font files, caching each loaded typeface. A small runnable writes the install
 * profile for a Context on its own thread.
 */
package fi.selbenix.maggio.library.assetpacks

import android.content.Context
import android.graphics.Typeface
import androidx.profileinstaller.ProfileInstaller
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.richiefetch.Fetch
import fi.selbenix.maggio.library.Provider
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.BehaviorSubject
import java.io.File

class AssetPackProvider(private val context: Context, private val appdataNetworking: AppdataNetworking) {
    private val subject = BehaviorSubject.create<AssetPack>()
    private val baseDir = File(context.filesDir, AssetPackRequest.MAGGIO_ASSETS_DIR)
    // Fetch's registry and downloads stay out of baseDir, which OldAssetPackCleaner empties.
    private val fetch by lazy {
        Fetch(File(context.filesDir, "AssetPackFetch"), File(context.cacheDir, "asset-pack-temp"), appdataNetworking)
    }
    private var request: AssetPackRequest? = null

    val assetPackObservable: Observable<AssetPack> = subject

    val assetPack: AssetPack?
        get() = subject.value

    fun requestAssetPack(manifestUrl: String, completion: (AssetPack?) -> Unit) {
        val metrics = context.resources.displayMetrics
        val request = AssetPackRequest(manifestUrl, baseDir.absolutePath, fetch, metrics.density, metrics)
        // The request is held in a field only while its download runs; the completion callback
        // clears it again.
        this.request = request
        request.requestAssetPack { assetPack, _ ->
            this.request = null
            if (assetPack != null) {
                subject.onNext(assetPack)
                // Runs only on success, so a failed download never removes the packs already on
                // disk.
                OldAssetPackCleaner().cleanOtherAssetPacks(assetPack)
            } else {
                Log.warn("Asset pack $manifestUrl could not be downloaded")
            }
            completion(assetPack)
        }
    }
}

private val typefaceCache = mutableMapOf<String, Typeface>()

/**
 * Lookup order is the cache, then the current asset pack's font file, then Typeface.DEFAULT. Only
 * successful loads are cached, so a name that fell back to DEFAULT because no pack was loaded yet
 * is looked up again after a pack arrives. A file that fails to load is retried on every call.
 */
fun String.typeface(): Typeface =
    typefaceCache[this] ?: Provider.static.assetPackProvider.assetPack?.fontFile(this)?.let { file ->
        try {
            Typeface.createFromFile(file).also { typefaceCache[this] = it }
        } catch (e: RuntimeException) {
            Log.warn("Could not load font $file: $e")
            null
        }
    } ?: Typeface.DEFAULT

class ProfileWriterRunnable(private val classId: Int, private val target: Any?) : Runnable {
    override fun run() {
        // target must be a Context; otherwise this cast throws ClassCastException.
        val context = target as Context
        // The profile is written on a new thread named from classId, for example
        // "profile-writer-3" for classId 3.
        Thread({ ProfileInstaller.writeProfile(context) }, "profile-writer-$classId").start()
    }
}
