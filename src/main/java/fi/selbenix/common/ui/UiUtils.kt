package fi.selbenix.common.ui

import android.content.Context
import android.net.Uri
import android.util.Size
import android.widget.Toast
import fi.selbenix.common.networking.NetworkStateProvider

object ScaledImageUrlProvider {
    enum class ScaledImageMode { FIT, FILL }

    /**
     * The image URL with the wanted size (maxSize times scale, in pixels) and scaling mode as query
     * parameters, which the image server scales by.
     */
    fun scaledImageUrl(url: String, maxSize: Size, scale: Int, mode: ScaledImageMode): String {
        val uri = Uri.parse(url)
        // URLs whose scheme is not http or https, and URLs without a scheme, are returned
        // unchanged.
        if (uri.scheme != "http" && uri.scheme != "https") {
            return url
        }
        // For a 100x50 size at scale 3 with FIT, this adds width=300, height=150 and mode=fit.
        return uri.buildUpon()
            .appendQueryParameter("width", (maxSize.width * scale).toString())
            .appendQueryParameter("height", (maxSize.height * scale).toString())
            .appendQueryParameter("mode", mode.name.lowercase())
            .build()
            .toString()
    }
}

/**
 * Runs block when there is an internet connection; otherwise shows the message (when not 0) and
 * runs noInternet.
 */
fun runIfInternet(context: Context?, noInternetMessageResId: Int, block: () -> Unit, noInternet: () -> Unit) {
    // A null context counts as offline: noInternet still runs, but no message is shown.
    val connected = context?.let { NetworkStateProvider(it).isInternetConnectionAvailable } ?: false
    if (connected) {
        block()
    } else {
        // 0 means no message.
        if (context != null && noInternetMessageResId != 0) {
            Toast.makeText(context, noInternetMessageResId, Toast.LENGTH_SHORT).show()
        }
        noInternet()
    }
}
