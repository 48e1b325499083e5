package fi.selbenix.ads

import fi.selbenix.ads.interfaces.AdLoading
import fi.selbenix.ads.interfaces.AdManagerListening
import fi.selbenix.ads.interfaces.SlotAds
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.interfaces.ReadWriteKeyValueStore
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.common.urldownload.URLDownload
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executor

/** The ad selector script's interface (see SlotAdSelector). */
interface ISlotAdSelector {
    fun adDidDisplay(adIdentifier: String, slotName: String)
    fun adDidNotDisplay(adIdentifier: String, slotName: String)
    fun enableAd(identifier: String)
    /** The JSON of the flight chosen for the slot, {"id": "<ad identifier>", ...}, or null. */
    fun getAd(slot: String): String?
    fun getAdList(): List<SlotAdInfo>?
    fun getState(): String?
    fun release()
    fun setState(state: String)
}

/** An ad that the selector may choose: its package URL and size. */
data class SlotAdInfo(val adIdentifier: String, val resourceURL: URL, val localResourceByteSize: Long)

/** An ad chosen for a slot, with the selector's flight JSON. */
class SlotAdFlight(val ad: Ad, val slotName: String, val parameters: JSONObject) {
    /**
     * Once set, it stays set.
     */
    var isUsedInAdView: Boolean = false
        private set

    fun setUsedInAdView() {
        isUsedInAdView = true
    }
}

/** The stored selector script, its ETag and the selector's state; reads call back on the UI executor. */
class SlotAdFiles(
    private val uiExecutor: Executor,
    private val executor: Executor,
    private val adSelectorFile: File,
    private val eTagFile: File,
    private val stateFile: File,
) {
    fun load(completion: (script: String?, eTag: String?, state: String?) -> Unit) {
        executor.execute {
            // A missing file gives null.
            val script = adSelectorFile.takeIf { it.exists() }?.let { Helpers.loadStringFromDisk(it) }
            val eTag = eTagFile.takeIf { it.exists() }?.let { Helpers.loadStringFromDisk(it) }
            val state = stateFile.takeIf { it.exists() }?.let { Helpers.loadStringFromDisk(it) }
            uiExecutor.execute { completion(script, eTag, state) }
        }
    }

    fun saveSelector(script: String, eTag: String?) {
        executor.execute {
            Helpers.saveStringToDisk(adSelectorFile, script)
            // A null ETag removes the old one, so the next download is sent without a condition.
            if (eTag != null) Helpers.saveStringToDisk(eTagFile, eTag) else eTagFile.delete()
        }
    }

    fun saveState(state: String) {
        executor.execute { Helpers.saveStringToDisk(stateFile, state) }
    }
}

/** Fetches the ad selector script from its URL, sending the stored ETag as If-None-Match. */
class SlotAdSelectorDownloader(networking: AppdataNetworking, download: URLDownload) {
    sealed class Result {
        class Updated(val script: String, val eTag: String?) : Result()
        object NotModified : Result()
        object Failed : Result()
    }

    private val url: URL = download.url
    private val urlSingleFactory = UrlSingleFactory.make(networking)

    /** The completion runs on the main thread. */
    fun download(eTag: String?, completion: (Result) -> Unit) {
        // Without an ETag the request has no condition and always fetches the script.
        val headers = eTag?.let { mapOf("If-None-Match" to it) }
        urlSingleFactory.makeMemorySingle(UrlDownloadRequest(url = url, headers = headers))
            .subscribe({ response ->
                // A 304 (the script is the one that eTag names) ends the download as a success, with no body.
                val eTag = response.headers.entries.firstOrNull { it.key.equals("ETag", ignoreCase = true) }?.value?.firstOrNull()
                // Every status other than 304 that ends as a success is taken as a new script,
                // using the body as it is.
                val result = if (response.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) Result.NotModified else Result.Updated(String(response.bytes), eTag)
                UiThreadExecutor.execute { completion(result) }
            }, { error ->
                Log.warn("Ad selector download failed", error)
                UiThreadExecutor.execute { completion(Result.Failed) }
            })
    }
}

/**
 * Slot ads: keeps the ad selector script up to date, loads the ads it lists into adsDir, enables
 * each in the selector once loaded, and asks it for the next flight of a slot. Main thread only.
 */
class SlotAdManager(
    private val files: SlotAdFiles,
    private val downloader: SlotAdSelectorDownloader,
    private val adsDir: File,
    private val adLoading: AdLoading,
    listening: AdManagerListening,
    private val slotAds: SlotAds,
    private val globalParameters: ReadWriteKeyValueStore,
    private val listener: Listener,
) {
    interface Listener {
        fun onAdSelectorInjected()
        fun onAllAdsComplete()
    }

    private var selector: ISlotAdSelector? = null
    private var eTag: String? = null
    private var loaded = false
    /**
     * Ads with a load in progress. It also keeps an ad from being loaded twice.
     */
    private val pendingAds = mutableSetOf<String>()

    private val persistentListener = object : AdManager.PersistentListener() {
        override fun onLoaded(slotIdentifier: String, containerDir: File) {
            // Ignores other containers and ads this manager did not request; for those, remove
            // returns false.
            if (containerDir == adsDir && pendingAds.remove(slotIdentifier)) {
                selector?.enableAd(slotIdentifier)
                saveState()
                checkAllAdsComplete()
            }
        }

        override fun onLoadFailed(slotIdentifier: String, containerDir: File) {
            if (containerDir == adsDir && pendingAds.remove(slotIdentifier)) {
                reportError("ad-load-failed", JSONObject().put("ad", slotIdentifier))
                checkAllAdsComplete()
            }
        }
    }

    init {
        listening.addPersistentListener(persistentListener)
        // The stored script is injected before the refresh, so slots work before the network
        // answers.
        files.load { script, storedETag, state ->
            if (script != null) inject(script, state)
            // An ETag is kept only together with a script; otherwise a 304 would leave no script
            // at all.
            eTag = storedETag.takeIf { script != null }
            loaded = true
            refresh()
        }
    }

    /** Fetches a newer selector script, then loads the ads it lists. */
    fun refresh() {
        // The first refresh runs once the stored files are read.
        if (!loaded) return
        downloader.download(eTag) { result ->
            if (result is SlotAdSelectorDownloader.Result.Updated) {
                files.saveSelector(result.script, result.eTag)
                eTag = result.eTag
                // The state moves from the old selector to the new one. The old selector is
                // released before the new one is made.
                val state = selector?.getState()
                selector?.release()
                inject(result.script, state)
            } else if (result == SlotAdSelectorDownloader.Result.Failed) {
                reportError("selector-download-failed", JSONObject())
            }
            // Runs after every result, including NotModified and Failed, with whatever selector
            // exists.
            syncAds()
        }
    }

    private fun inject(script: String, state: String?) {
        selector = SlotAdSelector(script, globalParameters).also { newSelector ->
            state?.let { newSelector.setState(it) }
        }
        listener.onAdSelectorInjected()
    }

    private fun syncAds() {
        // With no selector or no list there is nothing to load, but completion is still reported
        // if nothing is pending.
        val ads = selector?.getAdList() ?: return checkAllAdsComplete()
        val listed = ads.map { it.adIdentifier }.toSet()
        // Stored ads that the selector no longer lists are deleted.
        adLoading.getAdIdentifiers(adsDir).filter { it !in listed }.forEach { adLoading.deleteAd(it, adsDir) }
        for (info in ads) {
            if (adLoading.hasLoadedAd(info.adIdentifier, adsDir)) {
                selector?.enableAd(info.adIdentifier)
            } else if (pendingAds.add(info.adIdentifier)) {
                // A TTL of 0 never expires, so a listed ad stays until the selector drops it.
                adLoading.loadAd(info.adIdentifier, info.resourceURL, 0, adsDir)
            }
        }
        saveState()
        checkAllAdsComplete()
    }

    private fun checkAllAdsComplete() {
        // Can fire many times: after every sync and after each load that leaves nothing pending.
        if (pendingAds.isEmpty()) listener.onAllAdsComplete()
    }

    private fun saveState() {
        selector?.getState()?.let { files.saveState(it) }
    }

    private fun reportError(name: String, params: JSONObject) {
        slotAds.addErrorAnalyticsEvent(JSONArray().put("slot-ads").put(name), params)
    }

    fun isDownloadingAds(): Boolean = pendingAds.isNotEmpty()

    /** The ad chosen by the selector for the slot, if it is loaded. */
    fun nextFlightForSlot(slot: String): SlotAdFlight? {
        // Malformed flight JSON, or an ad that is not loaded, gives no flight.
        val json = selector?.getAd(slot) ?: return null
        val flight = try {
            JSONObject(json)
        } catch (e: Exception) {
            return null
        }
        val ad = adLoading.getAd(flight.optString("id"), adsDir) ?: return null
        return SlotAdFlight(ad, slot, flight)
    }

    fun onAdDidDisplay(ad: Ad, slotName: String) {
        selector?.adDidDisplay(ad.identifier, slotName)
        saveState()
        // Only displays are reported as usage; a failed display updates only the selector state.
        slotAds.addUsageAnalyticsEvent(JSONArray().put("slot-ads").put("display"), JSONObject().put("ad", ad.identifier).put("slot", slotName))
    }

    fun onAdDidNotDisplay(ad: Ad, slotName: String) {
        selector?.adDidNotDisplay(ad.identifier, slotName)
        saveState()
    }
}
