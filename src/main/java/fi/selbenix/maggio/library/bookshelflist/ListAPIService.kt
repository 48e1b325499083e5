/*
 * Wraps the reducer in a ReducerStore driven on the given looper and exposes a small command API
 * over it. Construction loads the cached list, and add, delete and update each send one command to
 * the store. events merges reducer failures with state changes, keeping only those where the old
 * and new states differ.
 */
package fi.selbenix.maggio.library.bookshelflist

import android.os.Looper
import fi.selbenix.common.reducerstore.Reducer
import fi.selbenix.common.reducerstore.ReducerStore
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.disposables.CompositeDisposable
import java.util.UUID

internal class ListAPIService(
    listIdentifier: String,
    maxOperations: Int,
    listAPINetworking: ListAPINetworking,
    listAPIParser: ListAPIParser,
    cache: ListAPICache,
    uuidSource: () -> UUID = { UUID.randomUUID() },
    looper: Looper = Looper.getMainLooper(),
    scheduler: Scheduler = UiScheduler.scheduler,
    disposeBag: CompositeDisposable
) {
    private val reducer = ListAPIReducer(
        listIdentifier,
        maxOperations,
        listAPINetworking,
        scheduler,
        uuidSource,
        cache,
        listAPIParser,
        disposeBag
    )

    // The store starts from an empty ListAPIState and passes every command through
    // reducer::reduce.
    private val store = ReducerStore(
        ListAPIState(),
        Reducer(reducer::reduce),
        looper
    )

    val state: ListAPIState
        get() = store.currentValue

    // Failures and state changes are merged into one stream, so subscribers handle both through
    // the Event type.
    val events: Observable<Event> = run {
        val reducerErrors: Observable<Event> = reducer.errors.map { Event.ServiceFailure(it) }

        val stateUpdates: Observable<Event> = store.valueObservable
            .filter { it.old != it.new }
            .map { Event.StateUpdate(it.old, it.new) }

        Observable.merge(
            reducerErrors,
            stateUpdates
        )
    }

    init {
        // Sent at construction so cached items can appear before any network update.
        store.send(ListAPICommand.ReadCache)
    }

    fun add(itemId: String) {
        store.send(ListAPICommand.Add(itemId))
    }

    fun delete(itemId: String) {
        store.send(ListAPICommand.Delete(itemId))
    }

    fun update() {
        store.send(ListAPICommand.StartUpdate)
    }
}
