/*
 * Opens URLs in a Custom Tab when a custom tabs service is available, and otherwise in an external
 * browser, first passing each URL through the analytics decorator if one is set. A singleton holds
 * the session, the tint color and a pending URL and context. openUrl uses the session if there is
 * one; otherwise it binds to the default browser's service, and the connection callback opens the
 * pending URL once a session exists. Failures move between the custom tab and external browser
 * paths, with allowFallback set to false on the way back so the two cannot call each other without
 * end.
 */
package fi.selbenix.common

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import androidx.core.content.ContextCompat
import fi.selbenix.common.analytics.UrlAnalyticsDecoratorHolder

object CommonIntentLauncher {

    /**
     * Zero means no toolbar color is set, so custom tabs keep their default color scheme.
     */
    private var customTabsTintColor = 0
    private var session: CustomTabsSession? = null
    /**
     * Set when a bind starts and read by the connection callback; a second openUrl before the
     * service connects overwrites them, so only the last URL is opened.
     */
    private var pendingUrl: Uri? = null
    private var context: Context? = null

    private val connection = object : CustomTabsServiceConnection() {
        override fun onCustomTabsServiceConnected(
            name: ComponentName,
            client: CustomTabsClient
        ) {
            client.warmup(0)
            // If no session can be created the callback returns early, leaving the pending URL and
            // context stored.
            val session = client.newSession(CustomTabsCallback()) ?: return
            CommonIntentLauncher.session = session
            val pendingUrl = pendingUrl
            val pendingContext = this@CommonIntentLauncher.context
            if (pendingUrl != null && pendingContext != null) {
                // The pending URL is opened with allowFallback true, whatever value the original
                // openUrl call passed.
                openUrlWithSession(session, pendingContext, pendingUrl, true)
            }
            this@CommonIntentLauncher.pendingUrl = null
            this@CommonIntentLauncher.context = null
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Clearing the session makes the next openUrl bind again instead of using a
            // disconnected session.
            session = null
        }
    }

    @JvmStatic
    @JvmOverloads
    fun openUrl(url: String, context: Context, allowFallback: Boolean = true) {
        // A decorator that is absent or returns null leaves the URL as given.
        val decoratedUrl = UrlAnalyticsDecoratorHolder.decorator()?.decorateUrl(url)
        val uri = Uri.parse(decoratedUrl ?: url)
        val customTabsSession = session
        if (customTabsSession != null) {
            openUrlWithSession(customTabsSession, context, uri, allowFallback)
        } else {
            bindCustomTabServiceAndOpenUrl(context, uri, allowFallback)
        }
    }

    private fun bindCustomTabServiceAndOpenUrl(context: Context, uri: Uri, allowFallback: Boolean) {
        // Only the default VIEW handler is considered, and only if it provides a custom tabs service.
        val packageNameToUse: String? = CustomTabsClient.getPackageName(context, null)

        if (packageNameToUse == null) {
            Log.warn { "Custom tabs are not available" }
            openUrlInExternalBrowserIfAllowed(uri, context, allowFallback)
            return
        }

        pendingUrl = uri
        this.context = context
        val appContext = context.applicationContext
        // The application context keeps the binding from being tied to the lifetime of the calling
        // context. The library binds the connection, as only it may hand the connection its
        // context; it binds with BIND_AUTO_CREATE or BIND_WAIVE_PRIORITY to the package's
        // ACTION_CUSTOM_TABS_CONNECTION service.
        CustomTabsClient.bindCustomTabsService(appContext, packageNameToUse, connection)
    }

    @JvmStatic
    fun launchIntent(intent: Intent, context: Context) {
        try {
            context.startActivity(intent)
        } catch (e: Throwable) {
            Log.warn(e)
        }
    }

    @JvmStatic
    fun openUrlInExternalBrowser(url: String, context: Context) {
        val urlDecorator = UrlAnalyticsDecoratorHolder.decorator()
        val decoratedUrl = urlDecorator?.decorateUrl(url)
        val uri = Uri.parse(decoratedUrl ?: url)
        val intent = Intent(Intent.ACTION_VIEW, uri)

        val pm: PackageManager = context.packageManager
        // The handler of a bare https URL is taken as the default browser and the intent is pinned
        // to its package, so it goes there rather than to another app handling this URL; with no
        // resolvable browser the intent stays unpinned.
        pm.resolveActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://")),
            PackageManager.MATCH_DEFAULT_ONLY
        )
            ?.activityInfo
            ?.packageName
            ?.let { intent.setPackage(it) }

        try {
            // Try with default browser
            Log.debug { "Trying with default browser" }
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Unpinning lets the system pick any handler of the URL itself.
            intent.setPackage(null)
            Log.debug { "Fallback to default handler" }
            val defaultHandler = pm.resolveActivity(
                Intent(Intent.ACTION_VIEW, uri),
                PackageManager.MATCH_DEFAULT_ONLY
            )
                ?.activityInfo
                ?.packageName

            // If this app would handle the URL, the custom tab path is taken with allowFallback
            // false, so a custom tab failure does not come back here.
            if (defaultHandler == context.packageName) {
                Log.debug { "The URL would be opened by this app, trying custom tab instead" }
                openUrl(url, context, allowFallback = false)
            } else {
                Log.debug { "No handler found for intent, trying default handler, uri: $uri" }
                try {
                    context.startActivity(intent)
                } catch (e: Throwable) {
                    Log.warn(e)
                }
            }
        } catch (e: Exception) {
            Log.debug { "Fallback to custom tab" }
            openUrl(url, context, allowFallback = false)
        }
    }

    /**
     * With allowFallback false, as set by openUrlInExternalBrowser, the failure is only logged.
     */
    private fun openUrlInExternalBrowserIfAllowed(
        uri: Uri,
        context: Context,
        allowFallback: Boolean
    ) = if (allowFallback) {
        openUrlInExternalBrowser(uri.toString(), context)
    } else {
        Log.warn { "Not allowing fallback to external browser as that would cause an infinite loop" }
    }

    private fun openUrlWithSession(
        session: CustomTabsSession,
        context: Context,
        uri: Uri,
        allowFallback: Boolean
    ) {
        val builder = CustomTabsIntent.Builder(session)
        if (customTabsTintColor != 0) {
            builder.setDefaultColorSchemeParams(
                CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(customTabsTintColor)
                    .build()
            )
        }
        val customTabsIntent = builder.build()
        try {
            // The start animation bundle goes in as activity options, and the URL is set as the
            // data of the built custom tabs intent.
            ContextCompat.startActivity(context, customTabsIntent.intent.apply {
                data = uri
            }, customTabsIntent.startAnimationBundle)
        } catch (e: Exception) {
            // Failed to start activity as a custom tab. Let's fall back to external browser.
            openUrlInExternalBrowserIfAllowed(uri, context, allowFallback)
        }
    }

    /**
     * Takes effect for tabs opened after the call; 0 turns tinting off.
     */
    fun configureCommonIntentLauncher(
        customTabsTintColor: Int
    ) {
        this.customTabsTintColor = customTabsTintColor
    }
}
