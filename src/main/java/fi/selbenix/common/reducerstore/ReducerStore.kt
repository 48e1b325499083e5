/*
 * Keeps a state that changes only when reduce runs on the looper's thread. send calls it directly
 * on that thread and posts it from other threads, so reductions run one at a time.
 */
package fi.selbenix.common.reducerstore

import android.os.Handler
import android.os.Looper
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.PublishSubject

class Reducer<S, A>(val reduce: (S, A) -> Pair<S, List<Effect<A>>>)

/** State changed only by reducing sent actions on the looper; effects' actions come back through send. */
class ReducerStore<S, A>(initialValue: S, private val reducer: Reducer<S, A>, looper: Looper) {
    data class Change<S>(val old: S, val new: S)

    private val handler = Handler(looper)
    private val changes = PublishSubject.create<Change<S>>()

    @Volatile
    var currentValue: S = initialValue
        private set

    val valueObservable: Observable<Change<S>> = changes

    fun send(action: A) {
        if (Looper.myLooper() == handler.looper) reduce(action) else handler.post { reduce(action) }
    }

    private fun reduce(action: A) {
        val old = currentValue
        val (new, effects) = reducer.reduce(old, action)
        // Stored before publishing, so subscribers reading currentValue see the new state.
        currentValue = new
        changes.onNext(Change(old, new))
        // An action an effect sends on this thread is reduced at once, inside this loop.
        effects.forEach { effect -> effect.run(::send) }
    }
}
