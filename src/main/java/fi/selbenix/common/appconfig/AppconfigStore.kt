/*
 * Keeps the latest valid appconfig and refreshes it over the network. The store writes JSON to
 * preferences only after it parses, and it caches the parse keyed by that exact string. The
 * download asks the server with the stored ETag and saves a new body through the store. It always
 * reports back with whatever config the store holds at that point.
 */
package fi.selbenix.common.appconfig

import android.content.SharedPreferences
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider
import java.net.URL

/** The last valid appconfig JSON, kept in preferences. */
class AppconfigStore<T : SdkConfig>(private val serializer: AppconfigSerializer<T>, private val preferences: SharedPreferences) {
    /**
     * Holds the JSON string last parsed and its result; the result is null if that string did not
     * parse.
     */
    private var parsed: Pair<String, T?>? = null

    val appconfig: T?
        @Synchronized get() {
            val json = preferences.getString(KEY_JSON, null) ?: return null
            // Preferences are reread on each access, so JSON changed elsewhere is parsed again,
            // while an unchanged string returns the cached result without parsing.
            parsed?.let { (cachedJson, config) -> if (cachedJson == json) return config }
            return serializer.parse(json).also { parsed = json to it }
        }

    @Synchronized
    fun store(json: String): Boolean {
        // Invalid JSON returns false and leaves the stored config untouched, so the last valid
        // config stays in use.
        val config = serializer.parse(json) ?: return false
        preferences.edit().putString(KEY_JSON, json).apply()
        parsed = json to config
        return true
    }

    private companion object {
        const val KEY_JSON = "appconfig-json"
    }
}

/** Downloads the appconfig with the stored ETag into [cache]; offline, the stored config is used. */
class AppconfigDownload<T : SdkConfig>(
    private val appconfigUrl: String,
    private val authEndpoint: UrlDownloadFactory,
    private val appDataEndpoint: IUrlDownloadQueue,
    private val cache: AppconfigStore<T>,
    private val preferences: SharedPreferences,
    private val networkStateProvider: NetworkStateProvider,
) {
    fun interface Callback<in T> {
        fun onComplete(result: EtagDownload.Result, config: T?)
    }

    /**
     * Adapts a callback that wants only the result; the config is dropped.
     */
    fun download(callback: (EtagDownload.Result) -> Unit) = download(Callback<T> { result, _ -> callback(result) })

    fun download(callback: Callback<T>) {
        val cached = cache.appconfig
        // Offline with a cached config, this reports NOT_MODIFIED without making a request.
        // Offline with nothing cached, it still tries the download.
        if (cached != null && !networkStateProvider.isInternetConnectionAvailable) {
            callback.onComplete(EtagDownload.Result.NOT_MODIFIED, cached)
            return
        }
        // If the configured URL is malformed, the URL constructor throws MalformedURLException
        // here, to the caller.
        EtagDownload(URL(appconfigUrl), authEndpoint, appDataEndpoint, preferences, KEY_ETAG).start { result, data ->
            when {
                result == EtagDownload.Result.UPDATED && data != null && cache.store(String(data)) -> callback.onComplete(result, cache.appconfig)
                // NOT_MODIFIED with nothing stored (the ETag kept but the config gone) falls to
                // the failure branch. That branch removes the ETag, which forces a full download
                // next time.
                result == EtagDownload.Result.NOT_MODIFIED && cache.appconfig != null -> callback.onComplete(result, cache.appconfig)
                else -> {
                    Log.warn("Appconfig download from $appconfigUrl failed ($result)")
                    // A config that did not parse must be downloaded whole next time.
                    preferences.edit().remove(KEY_ETAG).apply()
                    // A failure still hands over the stored config, or null if there is none, so
                    // callers can keep running on the last valid one.
                    callback.onComplete(EtagDownload.Result.FAILED, cache.appconfig)
                }
            }
        }
    }

    private companion object {
        const val KEY_ETAG = "appconfig-etag"
    }
}
