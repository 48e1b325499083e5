package fi.selbenix.common.analytics

import android.net.Uri
import fi.selbenix.common.interfaces.AnalyticsContextProvider

/** Adds the current analytics context to links that the app opens in a browser. */
class UrlAnalyticsDecorator(private val analyticsContextProvider: AnalyticsContextProvider) {
    /** The URL with each non-null context value as a query parameter; null for a URL without a scheme. */
    fun decorateUrl(url: String): String? {
        val uri = Uri.parse(url)
        if (uri.scheme == null) return null
        val builder = uri.buildUpon()
        analyticsContextProvider.analyticsContext.forEach { (key, value) ->
            if (value != null && uri.getQueryParameter(key) == null) builder.appendQueryParameter(key, value.toString())
        }
        return builder.build().toString()
    }
}

object UrlAnalyticsDecoratorHolder {
    private var decorator: UrlAnalyticsDecorator? = null

    @JvmStatic
    fun configureUrlAnalyticsDecorator(analyticsContextProvider: AnalyticsContextProvider) {
        decorator = UrlAnalyticsDecorator(analyticsContextProvider)
    }

    @JvmStatic
    fun decorator(): UrlAnalyticsDecorator? = decorator
}
