package fi.selbenix.common.webview

import android.content.Context
import android.webkit.WebView

/** The app's suffix for the user agent of its web views, configured once at start. */
object CustomWebViewUserAgentHolder {
    private var userAgentSuffix: String? = null

    fun configureCustomWebViewUserAgent(context: Context, versionCode: String, appName: String?, versionNumber: String?) {
        // Whitespace is removed so the name forms one token. appName "My App", versionNumber "2.1"
        // and versionCode "45" give "MyApp/2.1 (45)".
        val name = (appName ?: context.packageName).replace(Regex("\\s+"), "")
        userAgentSuffix = "$name/${versionNumber ?: "0"} ($versionCode)"
    }

    /** Appends the suffix to the web view's user agent, once. */
    fun apply(webView: WebView) {
        val settings = webView.settings
        val suffix = userAgentSuffix ?: return
        val current = settings.userAgentString ?: ""
        // The endsWith check stops repeated calls on the same web view from appending the suffix
        // again.
        if (!current.endsWith(suffix)) {
            // trim drops the leading space when the current user agent is empty.
            settings.userAgentString = "$current $suffix".trim()
        }
    }
}
