/*
 * Wraps a callback-taking computation for chaining; each combinator returns a new Effect whose run
 * calls the previous one's, so nothing executes until run is invoked.
 */
package fi.selbenix.common.reducerstore

import fi.selbenix.rxjava.Scheduler

class Effect<A>(val run: ((A) -> Unit) -> Unit) {
    fun <B> map(f: (A) -> B): Effect<B> =
        Effect { callback -> this.run { a -> f(a).let(callback) } }

    fun <B> flatMap(f: (A) -> Effect<B>): Effect<B> =
        Effect { callback -> this.run { a -> f(a).run(callback) } }

    /**
     * Results mapped to null are dropped, and the callback is not called for them.
     */
    fun <B> compactMap(f: (A) -> B?): Effect<B> =
        Effect { callback -> this.run { a -> f(a)?.let(callback) } }

    fun receiveOn(scheduler: Scheduler): Effect<A> =
        Effect { callback -> this.run { a -> scheduler.scheduleDirect { callback(a) } } }

    companion object {
        fun <A> action(newAction: A): Effect<A> =
            Effect { callback -> callback(newAction) }
    }
}
