/*
 * Bridges a reactive Single type and Kotlin coroutines, and adds callback helpers. The always,
 * error and success helpers each subscribe once as a side effect and return the same Single for
 * chaining. coroutineSingle runs a suspend block in the given scope for each subscription and
 * cancels that job when the subscription is disposed. The suspend functions go the other way: they
 * await a Single and dispose its subscription if the awaiting coroutine is cancelled.
 */
package fi.selbenix.common.rx

import android.annotation.SuppressLint

import fi.selbenix.common.Log
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.SingleEmitter
import fi.selbenix.rxjava.subjects.SingleSubject

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

@SuppressLint("CheckResult")
inline fun <T> Single<T>.always(crossinline body: (T?, Throwable?) -> Unit): Single<T> {
    subscribe { t, e -> body(t, e) }
    return this
}

/**
 * defer gives each subscriber its own job variable, so disposing one subscription cancels only the
 * coroutine it started.
 */
fun <T> coroutineSingle(scope: CoroutineScope, block: suspend CoroutineScope.() -> T): Single<T> = Single.defer<T> {
    var job: Job? = null
    Single.create<T> { emitter ->
        job = scope.launch {
            try {
                // Errors thrown by block, including cancellation, are sent to the emitter only
                // while the subscriber is still attached.
                emitter.onSuccessIfNotDisposed(block())
            } catch (e: Throwable) {
                emitter.onErrorIfNotDisposed(e)
            }
        }
    }.doOnDispose {
        job?.cancel()
    }.doFinally {
        // Clears the reference once the Single terminates or is disposed.
        job = null
    }
}

@SuppressLint("CheckResult")
inline infix fun <T> Single<T>.error(crossinline body: (Throwable) -> Unit): Single<T> {
    subscribe { _, e -> if (e != null) body(e) }
    return this
}

val <T: Any> SingleSubject<T>.isCompleted: Boolean
    get() {
        // True once the subject holds either a success value or an error.
        return hasValue() || hasThrowable()
    }

inline fun <T> SingleEmitter<T>.onErrorIfNotDisposed(error: Throwable) {
    if (!this.isDisposed) {
        this.onError(error)
    }
}

inline fun <T> SingleEmitter<T>.onSuccessIfNotDisposed(t: T) {
    if (!this.isDisposed) {
        this.onSuccess(t)
    }
}

@SuppressLint("CheckResult")
inline infix fun <T> Single<T>.success(crossinline body: (T) -> Unit): Single<T> {
    // A null success value is skipped, so body never sees null even when T is nullable.
    subscribe { t, _ -> if (t != null) body(t) }
    return this
}

/**
 * Returns the value emitted to [this] [Single] or null if the [Single] threw an error.
 */
suspend fun <T: Any> Single<T>.valueOrNull(): T? {
    return try {
        valueOrThrow()
    } catch (e: Throwable) {
        // The error is logged and then swallowed.
        Log.warn(e)
        null
    }
}

/**
 * Returns the value emitted to [this] [Single] or throws the error it emitted.
 */
suspend fun <T: Any> Single<T>.valueOrThrow(): T {
    return suspendCancellableCoroutine { continuation ->
        val disposable = subscribe(continuation::resume, continuation::resumeWithException)
        // Cancelling the awaiting coroutine disposes the subscription.
        continuation.invokeOnCancellation { disposable.dispose() }
    }
}

/**
 * Returns the value emitted to [this] [Single] as a [Result].
 */
suspend fun <T: Any> Single<T>.valueResult(): Result<T> {
    // Both outcomes resume normally, so errors come back as Result.failure instead of being
    // thrown.
    return suspendCancellableCoroutine { continuation ->
        val disposable = subscribe(
            { value: T -> continuation.resume(Result.success(value)) },
            { error: Throwable -> continuation.resume(Result.failure(error)) }
        )
        continuation.invokeOnCancellation { disposable.dispose() }
    }
}
