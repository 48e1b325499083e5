/*
 * Small helpers used across the library. They cover string lookup through a context, toasts posted
 * to the main thread, dp conversion and the status bar color, and two Picasso instances that read
 * the news cache before other handlers. They also include bridges to the ad manager, data
 * partition sizes in megabytes, and a WebView interceptor that serves appasset URLs from the asset
 * pack. ForegroundToastPoster's flag and the lazily built Picasso instances are the only state
 * held here.
 */
package fi.selbenix.maggio.library.util

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.util.TypedValue
import android.view.Window
import android.webkit.MimeTypeMap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.widget.Toast
import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso
import com.squareup.picasso.Request
import com.squareup.picasso.RequestHandler
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.UserTokenCallback
import fi.selbenix.maggio.library.assetpacks.AssetPackProvider
import okio.Okio
import java.io.File

/**
 * Strings resolve in whatever locale the wrapped context carries.
 */
class LocaleContext(val context: Context) {
    fun getString(id: Int): String = context.getString(id)

    fun getString(id: Int, vararg formatArgs: Any): String = context.getString(id, *formatArgs)
}

class ForegroundToastPoster(private val context: Context) {
    /**
     * Volatile because the flag is read on the main looper when a posted toast runs, and it may be
     * written from other threads.
     */
    @Volatile
    var appInForeground = false

    private val handler = Handler(Looper.getMainLooper())

    fun post(text: String, toastDuration: Int = Toast.LENGTH_SHORT) {
        handler.post {
            // The flag is checked when the posted block runs, not when post is called. A toast
            // posted just before the app leaves the foreground is therefore only logged.
            if (appInForeground) {
                Toast.makeText(context, text, toastDuration).show()
            } else {
                Log.debug { "Toast not shown in background: $text" }
            }
        }
    }
}

object UIUtils {
    @JvmStatic
    fun convertDpToPixels(context: Context, dp: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()

    @JvmStatic
    fun setStatusBarColorFromAppconfig(window: Window, userProfile: UserProfile) {
        val colors = userProfile.uiConfiguration.colorsConfiguration
        // Uses the library background color when the config sets no status bar color.
        val colorGroup = colors.statusBarColor ?: colors.libraryBackgroundColor
        window.statusBarColor = colorGroup.colorForCurrentTheme(window.context)
    }
}

class PicassoProvider(private val context: Context) {
    /**
     * Built on first use and reused afterwards.
     */
    val picasso: Picasso by lazy { Picasso.Builder(context).addRequestHandler(NewsCacheRequestHandler).build() }

    val photoGalleryPicasso: Picasso by lazy {
        // The gallery instance has its own memory cache of 32 * 1024 * 1024 bytes, which is 32
        // MiB.
        Picasso.Builder(context).memoryCache(LruCache(32 * 1024 * 1024)).addRequestHandler(NewsCacheRequestHandler).build()
    }
}

/** Images that the news cache holds (the offline download's scaled photos) load from it, others from the network. */
private object NewsCacheRequestHandler : RequestHandler() {
    /**
     * Claims a request only when the cache holds bytes for its URI; other images go to Picasso's
     * other handlers.
     */
    override fun canHandleRequest(data: Request): Boolean = cached(data) != null

    override fun load(request: Request, networkPolicy: Int): Result? =
        cached(request)?.let { Result(Okio.source(it.inputStream()), Picasso.LoadedFrom.DISK) }

    /**
     * The lookup key is the full URI string. The result is null when the request has no URI or no
     * news cache is set.
     */
    private fun cached(request: Request): ByteArray? = request.uri?.let { Provider.newsCache.get()?.asset(it.toString()) }
}

object AdsPrivateApi {
    /**
     * Adapts the ad SDK's token listener to the library callback, passing success and failure
     * straight through.
     */
    fun getUserToken(adManager: AdManager, callback: UserTokenCallback) {
        adManager.getUserToken(object : IAnalyticsUserTokenDownloader.TokenListener {
            override fun onSuccess(userToken: String?) = callback.onSuccess(userToken)
            override fun onFail() = callback.onFail()
        })
    }

    /**
     * Null when the ad manager has no MRAID file or the file is not on disk.
     */
    fun getMraidFile(adManager: AdManager): File? = adManager.mraidFile?.takeIf { it.exists() }
}

object DiskUtils {
    private const val MB = 1024L * 1024L

    /**
     * A new StatFs is created on each call, so each figure reflects the data partition at that
     * moment.
     */
    private fun stat() = StatFs(Environment.getDataDirectory().path)

    /**
     * Whole megabytes, rounded down: 64 GiB gives 65536.
     */
    fun totalSpace(): Long = stat().totalBytes / MB

    fun freeSpace(): Long = stat().availableBytes / MB

    /**
     * Computed from two separate reads of the partition.
     */
    fun usedSpace(): Long = totalSpace() - freeSpace()
}

class UrlInterceptor(private val assetPackProvider: AssetPackProvider) {
    fun interceptRequest(request: WebResourceRequest): WebResourceResponse? {
        val url = request.url
        // Other schemes return null, so the WebView loads them itself.
        if (url.scheme != "appasset") {
            return null
        }
        val path = (url.host ?: "") + (url.path ?: "")
        val file = assetPackProvider.assetPack?.getFile(path) ?: return null
        // Unknown extensions are served as generic binary data; the null encoding passes no
        // charset.
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension) ?: "application/octet-stream"
        return WebResourceResponse(mimeType, null, file.inputStream())
    }
}
