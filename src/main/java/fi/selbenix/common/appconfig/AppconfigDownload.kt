package fi.selbenix.common.appconfig

import android.content.SharedPreferences
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider
import java.net.URL

/**
 * Downloads the appconfig with the stored ETag and keeps the result in [cache]. A config that
 * does not parse counts as a failure and its ETag is forgotten, so the next try downloads it whole.
 */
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

    fun download(callback: (EtagDownload.Result) -> Unit) = download(Callback<T> { result, _ -> callback(result) })

    /** Offline with a stored config, the stored one is reported as not modified. */
    fun download(callback: Callback<T>) {
        val cached = cache.appconfig
        if (cached != null && !networkStateProvider.isInternetConnectionAvailable) {
            callback.onComplete(EtagDownload.Result.NOT_MODIFIED, cached)
            return
        }
        EtagDownload(URL(appconfigUrl), authEndpoint, appDataEndpoint, preferences, KEY_ETAG).start { result, data ->
            when {
                result == EtagDownload.Result.UPDATED && data != null && cache.store(String(data, Charsets.UTF_8)) ->
                    callback.onComplete(result, cache.appconfig)
                result == EtagDownload.Result.NOT_MODIFIED && cache.appconfig != null ->
                    callback.onComplete(result, cache.appconfig)
                else -> {
                    Log.warn("Appconfig download from $appconfigUrl failed ($result)")
                    preferences.edit().remove(KEY_ETAG).apply()
                    callback.onComplete(EtagDownload.Result.FAILED, cache.appconfig)
                }
            }
        }
    }

    private companion object {
        const val KEY_ETAG = "appconfig-etag"
    }
}
