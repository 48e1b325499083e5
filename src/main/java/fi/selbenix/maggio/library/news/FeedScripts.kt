/*
 * Runs feed-shaping JavaScript. FeedTransformer keeps one engine per instance, loads the script
 * into it once, and calls the script's transformFeed on each feed. runMergeScript calls mergeFeeds
 * on several feeds in a fresh engine. MergeCallerFactory reads the merge script from an asset pack
 * through MergeAssetAccess, combines all feed downloads with Single.zip and runs the script on the
 * compute scheduler. JSON always crosses into the script as quoted string literals that the script
 * parses, and a result comes back either as a string or as an object that is stringified.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.AnalyticsContextProvider
import fi.selbenix.common.javascript.JavaScriptEngine
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.Single
import org.json.JSONObject
import java.io.File
import java.net.URL

interface CustomFetchInterface {
    fun customFetch(urlString: String): String
}

/**
 * installExtras binds an Extras instance as the global sharedState and defines a global log
 * function that stringifies its argument. Scripts can then read and write shared state and log
 * under the given name.
 */
object JavaScriptExtras {
    class Extras(private val name: String, private val storage: SharedStateStorage) {
        fun get(key: String): String? = storage.get(key)
        fun set(key: String, value: String?) = storage.set(key, value)
        fun log(message: String) = Log.debug { "$name: $message" }
    }

    fun installExtras(engine: JavaScriptEngine, name: String, storage: SharedStateStorage) {
        engine.set("sharedState", Extras::class.java, Extras(name, storage))
        engine.evaluate("var log = function(m) { sharedState.log(String(m)); }")
    }

    class BlueConic(private val activity: Activity) {
        val packageName: String get() = activity.packageName
    }

    fun installBlueConic(engine: JavaScriptEngine, activity: Activity) {
        engine.set("blueConic", BlueConic::class.java, BlueConic(activity))
    }
}

class FeedTransformer(
    private val js: String,
    analyticsContextProvider: AnalyticsContextProvider,
    private val sharedStateStorage: SharedStateStorage,
) {
    /**
     * Built on the first transform call. When the app config and the shared network engine are
     * both available, the engine comes from JavaScriptRuntimeWrapper; otherwise a plain
     * JavaScriptEngine is used. The extras are installed before the script is evaluated, so the
     * script can already use sharedState and log at load time.
     */
    private val engine by lazy {
        val appConfig = Provider.static.userProfile.appConfig
        val cronetEngine = Provider.sharedCronetEngine.get()
        val engine = if (appConfig != null && cronetEngine != null) JavaScriptRuntimeWrapper(appConfig, cronetEngine).jsEngine else JavaScriptEngine()
        engine.also {
            JavaScriptExtras.installExtras(it, "FeedTransformer", sharedStateStorage)
            it.evaluate(js)
        }
    }

    /**
     * Synchronized because every call shares the one lazily built engine. A null feedId reaches
     * the script as an empty string. A result that is not a string, or any exception, yields null.
     */
    @Synchronized
    fun transform(feedJson: String, feedId: String?): String? = try {
        engine.evaluate(
            "(function() { var f = transformFeed(JSON.parse(${JSONObject.quote(feedJson)}), ${JSONObject.quote(feedId ?: "")});" +
                " return typeof f === 'string' ? f : JSON.stringify(f); })()"
        ) as? String
    } catch (e: Exception) {
        Log.warn("Feed transform failed: $e")
        null
    }
}

/**
 * Each call gets its own engine, which use closes afterwards. For two feeds the argument becomes
 * [JSON.parse("…"),JSON.parse("…")], in list order; unlike transform, a missing result throws.
 */
internal fun runMergeScript(js: String, feeds: List<String>, feedId: String?): String {
    JavaScriptEngine().use { engine ->
        engine.evaluate(js)
        val feedsJs = feeds.joinToString(",", "[", "]") { "JSON.parse(${JSONObject.quote(it)})" }
        return engine.evaluate(
            "(function() { var f = mergeFeeds($feedsJs, ${JSONObject.quote(feedId ?: "")});" +
                " return typeof f === 'string' ? f : JSON.stringify(f); })()"
        ) as? String ?: throw IllegalStateException("mergeFeeds returned nothing")
    }
}

class MergeAssetAccess private constructor(private val assetPack: AssetPack) {
    /**
     * Returns null when the pack has no path for the name or the file is not on disk.
     */
    fun script(name: String): String? = assetPack.getFilePath(name)?.let { File(it).takeIf(File::exists)?.readText() }

    companion object {
        fun newWithAssetPack(assetsPack: AssetPack) = MergeAssetAccess(assetsPack)
    }
}

class MergeCallerFactory(
    private val assetsProvider: Single<MergeAssetAccess>,
    private val computeScheduler: Scheduler,
    private val mergeCallerUrlFactory: UrlSingleFactory,
) {
    fun merge(config: NewsFeedMergeConfiguration, feedUrls: List<URL>, feedId: String?): Single<String> =
        assetsProvider.flatMap { assets ->
            val js = assets.script(config.mergeFunctionAsset)
                ?: return@flatMap Single.error<String>(IllegalStateException("No merge script ${config.mergeFunctionAsset}"))
            // Each URL is downloaded into memory and decoded with the default charset. zip keeps
            // results in URL order, and a failure of any download fails the whole merge.
            val downloads = feedUrls.map { url ->
                mergeCallerUrlFactory.makeMemorySingle(UrlDownloadRequest(url)).map { String(it.bytes) }
            }
            Single.zip(downloads) { results -> results.map { it as String } }
                .observeOn(computeScheduler)
                .map { feeds -> runMergeScript(js, feeds, feedId) }
        }
}
