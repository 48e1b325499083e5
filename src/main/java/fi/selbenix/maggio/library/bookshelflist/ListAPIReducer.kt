/*
 * Turns list commands into a new state plus side effects for a store-driven list. Each call copies
 * the previous items and pending operations, applies one command, and returns effects that, when
 * run, call the network or cache and feed follow-up commands back through this same reducer. Add
 * and Delete record a pending operation keyed by a fresh UUID, and their effects later send
 * RemoveOperation, a local save or removal, and a StartUpdate refetch. Failures go to the errors
 * stream, not into the state.
 */
package fi.selbenix.maggio.library.bookshelflist

import fi.selbenix.common.Log
import fi.selbenix.common.reducerstore.Effect
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.subjects.PublishSubject
import java.util.UUID

internal class ListAPIReducer(
    private val listId: String,
    private val maxOperations: Int,
    private val networking: ListAPINetworking,
    private val scheduler: Scheduler = UiScheduler.scheduler,
    private val uuidSource: () -> UUID,
    private val cache: ListAPICache,
    private val bookshelfListParser: ListAPIParser,
    private val disposeBag: CompositeDisposable
) {
    /**
     * Failures are published both from reduce itself and from effect callbacks, so subscribers see
     * them even when the state does not change.
     */
    private val errorPublisher: PublishSubject<Failure> = PublishSubject.create()
    val errors: Observable<Failure> = errorPublisher

    fun reduce(
        oldState: ListAPIState,
        action: ListAPICommand
    ): Pair<ListAPIState, List<Effect<ListAPICommand>>> {
        // Both collections are copied so the old state is never mutated; ListAPIService compares
        // old and new values to decide whether to emit an update.
        val newState = ListAPIState(oldState.items.toMutableSet(), oldState.operations.toMutableList())
        val effects = mutableListOf<Effect<ListAPICommand>>()
        when (action) {
            is ListAPICommand.Add -> {
                val itemId = action.itemId
                val operation = Operation.Add(listId, itemId, mapOf<String, String>())
                // The cap counts pending operations; with maxOperations 3 and three in flight, a
                // fourth Add is rejected and the copied state is returned with no effects.
                if (newState.operations.size >= maxOperations) {
                    errorPublisher.onNext(Failure.TooManyOperations(operation))
                    return Pair(newState, effects)
                }

                // The UUID ties this pending entry to the RemoveOperation that the effect sends
                // once the request finishes.
                val id = uuidSource()
                val identifiable = IdentifiableOperation(operation, id)
                // Recorded before the request is built; if building it throws, the catch below
                // removes the entry again.
                newState.operations.add(identifiable)

                try {
                    val request = networking.makeAddRequest(operation)
                    // The request runs only when the store executes the effect. On success the
                    // item is saved locally, the pending entry dropped and a full refetch started,
                    // in that order; on error only the pending entry is dropped, and the error is
                    // wrapped as Unknown unless it is already a Failure.
                    val effect = Effect<ListAPICommand> { send ->
                        networking.add(operation, request)
                            .observeOn(scheduler)
                            .subscribeBy(
                                onError = {
                                    send(ListAPICommand.RemoveOperation(id))
                                    errorPublisher.onNext(
                                        (it as? Failure) ?: Failure.Unknown(operation, it)
                                    )
                                },
                                onSuccess = {
                                    send(ListAPICommand.SaveAdded(itemId))
                                    send(ListAPICommand.RemoveOperation(id))
                                    send(ListAPICommand.StartUpdate)
                                }
                            ).disposeIn(disposeBag)
                    }

                    effects += effect
                } catch (ex: Exception) {
                    // A missing authentication wipes the cache and reports that sign-in is needed;
                    // any other exception is only logged.
                    if (ex is AuthenticationNotFoundException) {
                        cache.delete()
                        errorPublisher.onNext(Failure.AuthenticationRequired(operation))
                    } else {
                        Log.warn("Error creating operation for add: ${ex.message}")
                    }

                    newState.operations.remove(identifiable)
                }
            }

            is ListAPICommand.RemoveOperation -> {
                // Matches by id, so an unknown or already removed id leaves the operations
                // unchanged.
                newState.operations.removeAll { operation -> operation.id == action.operationId }
            }

            is ListAPICommand.SaveAdded -> {
                // Shows the item locally right away, ahead of the refetch that the Add effect also
                // sends.
                val item = ListAPIItem(action.itemId)
                newState.items.add(item)
            }

            is ListAPICommand.Delete -> {
                val itemId = action.itemId
                val operation = Operation.Delete(listId, itemId)
                // Add and Delete share the same count of pending operations for this cap.
                if (newState.operations.size >= maxOperations) {
                    errorPublisher.onNext(Failure.TooManyOperations(operation))
                    return Pair(newState, effects)
                }

                val id = uuidSource()
                val identifiable = IdentifiableOperation(operation, id)
                newState.operations.add(identifiable)

                try {
                    val request = networking.makeDeleteRequest(operation)
                    // Mirrors Add, except that success removes the item locally through
                    // RemoveDelete before the pending entry is dropped and a refetch starts.
                    val effect = Effect<ListAPICommand> { send ->
                        networking.delete(operation, request)
                            .observeOn(scheduler)
                            .subscribeBy(
                                onError = {
                                    send(ListAPICommand.RemoveOperation(id))
                                    errorPublisher.onNext(
                                        (it as? Failure) ?: Failure.Unknown(operation, it)
                                    )
                                },
                                onSuccess = {
                                    send(ListAPICommand.RemoveDelete(itemId))
                                    send(ListAPICommand.RemoveOperation(id))
                                    send(ListAPICommand.StartUpdate)
                                }
                            ).disposeIn(disposeBag)
                    }

                    effects += effect
                } catch (ex: Exception) {
                    // Unlike Add, an authentication failure here is only logged; the pending entry
                    // is still removed.
                    Log.warn("Error creating operation for delete: ${ex.message}")
                    newState.operations.remove(identifiable)
                }
            }

            is ListAPICommand.RemoveDelete -> {
                val item = ListAPIItem(action.itemId)
                newState.items.remove(item)
            }

            ListAPICommand.StartUpdate -> {
                try {
                    // A refetch records no pending operation, so it is not counted against or
                    // blocked by maxOperations.
                    val request = networking.makeGetAllRequest()
                    // On success the raw response is cached first, then the mapped items replace
                    // the whole item set.
                    val effect = Effect<ListAPICommand> { send ->
                        networking.getAll(request)
                            .observeOn(scheduler)
                            .subscribeBy(
                                onError = {
                                    errorPublisher.onNext(
                                        (it as? Failure) ?: Failure.Unknown(Operation.GetAll, it)
                                    )
                                },
                                onSuccess = {
                                    send(ListAPICommand.Cache(it.rawData))
                                    val items = it.listAPIData.mapToItem(listId).toSet()
                                    send(ListAPICommand.UpdateWithItems(items))
                                }
                            ).disposeIn(disposeBag)
                    }

                    effects += effect
                } catch (ex: Exception) {
                    Log.warn("Error creating operation for get all: ${ex.message}")
                    // Without authentication, the cache, items and pending operations are all
                    // cleared.
                    if (ex is AuthenticationNotFoundException) {
                        cache.delete()
                        newState.items.clear()
                        newState.operations.clear()
                    }
                }
            }

            is ListAPICommand.UpdateWithItems -> {
                // Replaces rather than merges, so local items missing from the server response
                // disappear.
                newState.items = action.items.toMutableSet()
            }

            is ListAPICommand.Cache -> {
                // Writes the raw data directly inside reduce rather than through an effect; the
                // state copy is left as it was.
                cache.cache(action.data)
            }

            is ListAPICommand.ReadCache -> {
                try {
                    // Cached raw data is parsed and mapped with the same listId mapping as a
                    // network response; only success is handled, so a failed read sends no
                    // command.
                    val effect = Effect<ListAPICommand> { send ->
                        cache.read()
                            .observeOn(scheduler)
                            .subscribeBy(onSuccess = {
                                val listAPIData = bookshelfListParser.parse(it)
                                val items = listAPIData.mapToItem(listId).toSet()
                                send(ListAPICommand.UpdateWithItems(items))
                            })
                            .disposeIn(disposeBag)
                    }

                    effects += effect
                } catch (ex: Exception) {
                    Log.warn("Error reading cache: ${ex.message}")
                }
            }
        }

        // The effects list is empty for commands that only change state or that failed while
        // building a request.
        return Pair(newState, effects)
    }
}
