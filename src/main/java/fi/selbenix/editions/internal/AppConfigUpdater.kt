/*
 * Wraps an AppconfigDownload so callers can refresh the app configuration and receive only a
 * success flag.
 */
package fi.selbenix.editions.internal

import android.content.Context
import android.content.SharedPreferences

import fi.selbenix.common.appconfig.AppconfigDownload
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.SdkConfig
import fi.selbenix.common.appconfig.UrlProvider
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.EtagDownload
import fi.selbenix.common.networking.NetworkStateProvider

internal class AppConfigUpdater<T : SdkConfig>
constructor(
        context: Context, appId: String,
        downloadFactory: UrlDownloadFactory,
        downloadQueue: IUrlDownloadQueue,
        appconfigStore: AppconfigStore<T>,
        preferences: SharedPreferences,
        networkStateProvider: NetworkStateProvider
) {
    /**
     * The shared UrlProvider is configured with context and appId before appconfigUrl is read, so
     * the URL reflects this app.
     */
    private val appconfigDownload: AppconfigDownload<T> = AppconfigDownload(
            UrlProvider.run { configure(context, appId); appconfigUrl }, downloadFactory,
            downloadQueue, appconfigStore, preferences, networkStateProvider)

    /**
     * Any download result other than FAILED reports true, so a download that succeeds without new
     * content still counts as success.
     */
    fun updateAppConfig(callback: (success: Boolean) -> Unit) {
        appconfigDownload.download { result ->
            callback(result != EtagDownload.Result.FAILED)
        }
    }
}
