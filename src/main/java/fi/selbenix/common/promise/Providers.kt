package fi.selbenix.common.promise

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import fi.selbenix.common.Optional
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.maggio.library.news.ArticleTapOrOptionalFunction
import fi.selbenix.maggio.library.news.LoadMoreCompletedOrErrorFunction
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.disposables.Disposable
import fi.selbenix.rxjava.subjects.BehaviorSubject
import java.lang.ref.WeakReference

/**
 * Holds a value that is set once it exists; single waits for it. A later set replaces it.
 */
open class ProviderSingleWrapper<T : Any> {
    /**
     * BehaviorSubject keeps the latest value, so a subscriber that arrives after set still
     * receives it.
     */
    private val subject = BehaviorSubject.create<T>()

    /** Emits the value once one is set; at once when it is already set. */
    val single: Single<T>
        get() = subject.take(1).singleOrError()

    fun set(value: T) {
        // Pending single subscribers get this value. Later subscribers see only the newest value.
        subject.onNext(value)
    }

    fun get(): T? = subject.value

    fun isSet(): Boolean = subject.hasValue()

    /** Waits until the value is set. */
    suspend fun value(): T = single.valueOrThrow()
}

/**
 * Like ProviderSingleWrapper, but the value that is set may be null (a feature that is not in
 * use): single then emits an empty Optional.
 */
class ProviderSingleOptionalWrapper<T> {
    /**
     * Optional wraps null so that a set null still counts as set and is emitted.
     */
    private val subject = BehaviorSubject.create<Optional<T>>()

    val single: Single<Optional<T>>
        get() = subject.take(1).singleOrError()

    fun set(value: T?) {
        subject.onNext(Optional(value))
    }

    fun get(): T? = subject.value?.value

    fun isSet(): Boolean = subject.hasValue()

    @Synchronized
    fun getOrSet(create: () -> T?): T? {
        // Synchronized so concurrent getOrSet calls run create at most once. A value set earlier,
        // even null, is returned without calling create.
        subject.value?.let { return it.value }
        return create().also { set(it) }
    }

    /** Calls back with the value, or null, once a value has been set. */
    @Suppress("UNCHECKED_CAST")
    fun get(callback: (T?) -> Unit): Disposable {
        val unwrap = ArticleTapOrOptionalFunction(1, callback as Function1<Any?, Any?>)
        // Disposing the result before a value is set stops the callback from running.
        return single.subscribe { optional -> unwrap.invoke(optional) }
    }

    companion object {
        /** Hands the optional's value, null when empty, to target. */
        @JvmStatic
        fun wrapOptionalLambda(target: Function1<Any?, Any?>, optional: Optional<*>): Any? =
            target(optional.value)
    }
}

/** Holds the latest value and lets observers follow its changes. */
class ProviderCurrentValueWrapper<T : Any> {
    private val subject = BehaviorSubject.create<T>()

    /**
     * This is the subject itself. A new subscriber gets the latest value first, then each change.
     */
    val observable: Observable<T>
        get() = subject

    fun update(value: T) {
        subject.onNext(value)
    }
}

/**
 * Holds a value that belongs to an activity (or other lifecycle owner): it is cleared when that
 * owner is destroyed, unless a newer owner has replaced it by then. single waits for a value.
 */
class ProviderActivityLifecycleCurrentValueWrapper<T : Any> {
    /**
     * Starts with an empty Optional, so value is null before the first update.
     */
    private val subject = BehaviorSubject.createDefault(Optional<T>(null))
    private var owner: WeakReference<LifecycleOwner>? = null
    private var observer: LifecycleEventObserver? = null

    val value: T?
        get() = subject.value?.value

    /** Emits the current value, or the next one set while there is none. */
    val single: Single<T>
        get() = subject.filter { it.value != null }.take(1).map { it.value!! }.singleOrError()

    /** Must be called on the main thread, as lifecycles are observed there. */
    fun update(owner: LifecycleOwner, value: T?) {
        // The previous owner's observer is removed first, so that owner's destroy no longer clears
        // the new value.
        removeObserver()
        // Held weakly so that this holder does not keep a destroyed activity alive.
        this.owner = WeakReference(owner)
        val newObserver = LifecycleEventObserver { source, event ->
            if (event == Lifecycle.Event.ON_DESTROY && this.owner?.get() === source) {
                removeObserver()
                this.owner = null
                // Clearing makes single wait again until the next update.
                subject.onNext(Optional(null))
            }
        }
        observer = newObserver
        subject.onNext(Optional(value))
        owner.lifecycle.addObserver(newObserver)
    }

    /** Calls block with the current value, or with the next one; null if waiting fails. */
    @Suppress("UNCHECKED_CAST")
    fun last(block: (T?) -> Unit): Disposable {
        val onError = LoadMoreCompletedOrErrorFunction(1, block as Function1<Any?, Any?>)
        return single.subscribe({ value -> block(value) }, { error -> onError.invoke(error) })
    }

    private fun removeObserver() {
        val currentObserver = observer ?: return
        // If the owner has already been collected, only the reference is dropped.
        owner?.get()?.lifecycle?.removeObserver(currentObserver)
        observer = null
    }

    companion object {
        /** An error while waiting for the value reaches target as a null value. */
        @JvmStatic
        fun wrapErrorLambda(target: Function1<Any?, Any?>, error: Throwable): Any? {
            // Logs the error and then calls target with null, so target can't tell an error from a
            // missing value.
            fi.selbenix.common.Log.warn(error)
            return target(null)
        }
    }
}
