package fi.selbenix.common.rx

import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.utils.Tuple5
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.exceptions.UndeliverableException
import fi.selbenix.rxjava.plugins.RxJavaPlugins
import fi.selbenix.rxjava.schedulers.Schedulers
import fi.selbenix.rxjava.subjects.BehaviorSubject

// An error that no handler is given for is logged, not thrown.
private val logError: (Throwable) -> Unit = { Log.warn(it) }

/**
 * The default onError logs, so leaving it out doesn't leave an error unhandled.
 */
fun <T : Any> Single<T>.subscribeBy(
    onError: (Throwable) -> Unit = logError,
    onSuccess: (T) -> Unit = {},
): Disposable = subscribe({ onSuccess(it) }, { onError(it) })

fun <T : Any> Observable<T>.subscribeBy(
    onError: (Throwable) -> Unit = logError,
    onComplete: () -> Unit = {},
    onNext: (T) -> Unit = {},
): Disposable = subscribe({ onNext(it) }, { onError(it) }, { onComplete() })

/** Adds this to bag, so disposing the bag disposes this. */
fun Disposable.disposeIn(bag: CompositeDisposable): Disposable {
    // Returns the same disposable so the call can be chained.
    bag.add(this)
    return this
}

object Singles {
    /**
     * Like Single.zip, this fails as soon as any of the five fails.
     */
    fun <A : Any, B : Any, C : Any, D : Any, E : Any> zipToTuple(
        a: Single<A>, b: Single<B>, c: Single<C>, d: Single<D>, e: Single<E>,
    ): Single<Tuple5<A, B, C, D, E>> =
        Single.zip(a, b, c, d, e) { va, vb, vc, vd, ve -> Tuple5(va, vb, vc, vd, ve) }
}

/** The latest value of a BehaviorSubject, and its changes. */
class CurrentValueObservable<T : Any>(private val subject: BehaviorSubject<T>) {
    /**
     * Null until the subject has received a value.
     */
    val value: T?
        get() = subject.value

    val observable: Observable<T>
        get() = subject.hide()
}

object UiScheduler {
    /** Runs work on the main thread. */
    val scheduler: Scheduler = Schedulers.from(UiThreadExecutor)
}

object RxJavaUtils {
    /**
     * Errors that reach a disposed subscriber (a cancelled download failing, say) are logged
     * instead of crashing the app through the default handler.
     */
    @JvmStatic
    fun setUndeliverableExceptionHandler() {
        // Replaces any error handler set earlier.
        RxJavaPlugins.setErrorHandler { error ->
            val cause = if (error is UndeliverableException) error.cause ?: error else error
            Log.warn("Undeliverable Rx error", cause)
        }
    }
}
