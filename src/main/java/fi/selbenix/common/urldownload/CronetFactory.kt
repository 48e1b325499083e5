/*
 * Hands out Cronet engines with HTTP/2 enabled. Calls to engine without a cache config share one
 * engine, built on first use with a small in-memory cache. Each call with a config builds a new
 * engine with its own disk cache. engine is synchronized so that two first calls cannot both build
 * the shared engine.
 */
package fi.selbenix.common.urldownload

import android.content.Context
import org.chromium.net.CronetEngine
import java.io.File

/** Builds Cronet engines; engines without a disk cache are shared. */
object CronetFactory {
    /** A disk cache of at most maxSize bytes in directory. */
    data class CacheConfig(val directory: File, val maxSize: Long)

    private var sharedEngine: CronetEngine? = null

    @Synchronized
    fun engine(context: Context, cacheConfig: CacheConfig? = null): CronetEngine {
        if (cacheConfig != null) {
            return createEngine(context, cacheConfig)
        }
        return sharedEngine ?: createEngine(context, null).also { sharedEngine = it }
    }

    fun createEngine(context: Context, cacheConfig: CacheConfig?): CronetEngine {
        val builder = CronetEngine.Builder(context.applicationContext)
            .enableHttp2(true)
        if (cacheConfig != null) {
            cacheConfig.directory.mkdirs()
            builder.setStoragePath(cacheConfig.directory.absolutePath)
                .enableHttpCache(CronetEngine.Builder.HTTP_CACHE_DISK, cacheConfig.maxSize)
        } else {
            // 1024 * 1024L gives the shared engine a 1 MiB in-memory HTTP cache.
            builder.enableHttpCache(CronetEngine.Builder.HTTP_CACHE_IN_MEMORY, 1024 * 1024L)
        }
        return builder.build()
    }
}
