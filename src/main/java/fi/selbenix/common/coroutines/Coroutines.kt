package fi.selbenix.common.coroutines

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlDownloadResponse
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.common.urldownload.UrlDownloadException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/*
 * The block's receiver is the outer scope, not the new coroutine's: coroutines that the block starts
 * belong to the outer scope and outlive this one.
 */

fun CoroutineScope.launchWithOuterScope(block: suspend CoroutineScope.() -> Unit): Job {
    val outer = this
    // The job completes when the block returns. It does not wait for coroutines the block started
    // through its receiver.
    return launch { outer.block() }
}

fun <T> CoroutineScope.asyncWithOuterScope(block: suspend CoroutineScope.() -> T): Deferred<T> {
    val outer = this
    // await returns the block's result while coroutines it started in the outer scope may still
    // run.
    return async { outer.block() }
}

/** Runs block in context; its receiver is a scope of the caller's context. */
suspend fun <T> withOuterScopeContext(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T {
    // The caller's context is captured before switching, so launches from the block use the
    // caller's job and dispatcher, not context.
    val outer = CoroutineScope(currentCoroutineContext())
    return withContext(context) { outer.block() }
}

/** Suspending downloads through a download queue. */
class UrlAsyncFactory(private val singleFactory: UrlSingleFactory) {
    constructor(queue: IUrlDownloadQueue) : this(UrlSingleFactory.make(queue))

    /** The response, whatever its HTTP status; throws only when no response was had. */
    suspend fun makeMemory(request: UrlDownloadRequest): UrlDownloadResponse.Memory = try {
        singleFactory.makeMemorySingle(request).valueOrThrow()
    } catch (e: UrlDownloadException) {
        // A positive status means the server answered, so an HTTP error becomes a response. Zero
        // or below means there was no response, and the exception is rethrown.
        if (e.statusCode <= 0) throw e
        // A missing error body becomes an empty array.
        UrlDownloadResponse.Memory(e.statusCode, e.headers, e.body ?: ByteArray(0))
    }
}
