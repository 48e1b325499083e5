/*
 * Models and I/O for a remote list service. The state holds confirmed items plus a queue of
 * pending operations, and computedItems replays that queue to show the optimistic list. ListAPI
 * builds authenticated requests from a base URL and a token supplier. ListAPINetworking runs those
 * requests and turns errors into Failure values that name the operation. ListAPICache keeps the
 * raw response JSON in a single file.
 */
package fi.selbenix.maggio.library.bookshelflist

import com.google.gson.Gson
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.common.urldownload.UrlDownloadException
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID

data class ListAPIItem(val id: String)

/**
 * The UUID lets one queued operation be removed, through RemoveOperation, even when equal
 * operations are queued.
 */
data class IdentifiableOperation(val operation: Operation, val id: UUID)

sealed class Operation {
    data class Add(val listId: String, val itemId: String, val metadata: Map<String, String>) : Operation()
    data class Delete(val listId: String, val itemId: String) : Operation()
    data object GetAll : Operation()
}

/**
 * Each failure carries its operation, so the caller can tell which queued request failed.
 */
sealed class Failure(val operation: Operation, cause: Throwable? = null) : Exception(cause) {
    class TooManyOperations(operation: Operation) : Failure(operation)
    class AuthenticationRequired(operation: Operation) : Failure(operation)
    class NetworkError(operation: Operation, cause: Throwable) : Failure(operation, cause)
    class Unknown(operation: Operation, cause: Throwable) : Failure(operation, cause)
}

sealed class Event {
    data class StateUpdate(val old: ListAPIState, val new: ListAPIState) : Event()
    data class ServiceFailure(val error: Failure) : Event()
}

data class ListAPIState(
    var items: MutableSet<ListAPIItem> = mutableSetOf(),
    val operations: MutableList<IdentifiableOperation> = mutableListOf(),
) {
    /**
     * Replays the queued operations in order over the confirmed items. Example: items {a, b} with
     * [Add c, Delete a] gives [b, c]. LinkedHashSet keeps confirmed order first, then additions;
     * adding an item already present keeps its place. GetAll changes nothing.
     */
    val computedItems: List<ListAPIItem>
        get() {
            val result = LinkedHashSet(items)
            operations.forEach {
                when (val op = it.operation) {
                    is Operation.Add -> result.add(ListAPIItem(op.itemId))
                    is Operation.Delete -> result.remove(ListAPIItem(op.itemId))
                    Operation.GetAll -> Unit
                }
            }
            return result.toList()
        }
}

sealed class ListAPICommand {
    data class Add(val itemId: String) : ListAPICommand()
    data class Delete(val itemId: String) : ListAPICommand()
    data class SaveAdded(val itemId: String) : ListAPICommand()
    data class RemoveDelete(val itemId: String) : ListAPICommand()
    data class RemoveOperation(val operationId: UUID) : ListAPICommand()
    data class UpdateWithItems(val items: Set<ListAPIItem>) : ListAPICommand()
    data class Cache(val data: String) : ListAPICommand()
    data object StartUpdate : ListAPICommand()
    data object ReadCache : ListAPICommand()
}

class AuthenticationNotFoundException : Exception("No token for the list API")

/**
 * Every property has a default, so Kotlin generates a no-argument constructor and Gson keeps these
 * defaults for fields missing from the JSON.
 */
data class ListAPIData(val items: List<Entry> = emptyList()) {
    data class Entry(val listId: String = "", val id: String = "")

    /**
     * Keeps only entries of the given list with non-blank ids. Example: entries (L1,"x"),
     * (L2,"y"), (L1,"") for L1 give [x].
     */
    fun mapToItem(listId: String): List<ListAPIItem> = items.filter { it.listId == listId && it.id.isNotBlank() }.map { ListAPIItem(it.id) }
}

class ListAPIParser(private val json: Gson) {
    /**
     * Gson returns null for empty input, which becomes an empty ListAPIData.
     */
    fun parse(data: String): ListAPIData = json.fromJson(data, ListAPIData::class.java) ?: ListAPIData()
}

class ListAPI(private val baseUrl: String, private val json: Gson, private val token: () -> String?) {
    private fun itemsUrl(listId: String) = URL(URL(baseUrl), "lists/${URLEncoder.encode(listId, "UTF-8")}/items")

    /**
     * The token is read each time a request is built; a null token throws
     * AuthenticationNotFoundException before any network call.
     */
    private fun headers(): Map<String, String> =
        mapOf("Authorization" to "Bearer ${token() ?: throw AuthenticationNotFoundException()}")

    fun getAllRequest() = UrlDownloadRequest(URL(URL(baseUrl), "items"), headers())

    fun addRequest(operation: Operation.Add) = UrlDownloadRequest(
        itemsUrl(operation.listId), headers(), method = "POST", contentType = "application/json",
        bytesToUpload = json.toJson(mapOf("id" to operation.itemId, "metadata" to operation.metadata)).toByteArray(),
    )

    fun deleteRequest(operation: Operation.Delete) = UrlDownloadRequest(
        URL("${itemsUrl(operation.listId)}/${URLEncoder.encode(operation.itemId, "UTF-8")}"), headers(), method = "DELETE",
    )
}

class ListAPINetworking(
    private val listAPI: ListAPI,
    private val urlFactory: UrlSingleFactory,
    private val listAPIParser: ListAPIParser,
) {
    data class GetAllResult(val rawData: String, val listAPIData: ListAPIData)

    /**
     * HTTP 401 becomes AuthenticationRequired, and every other error becomes NetworkError,
     * including non-HTTP ones. TooManyOperations and Unknown are never produced here.
     */
    private fun <T : Any> Single<T>.failing(operation: Operation): Single<T> = onErrorResumeNext { e ->
        Single.error(
            if (e is UrlDownloadException && e.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) Failure.AuthenticationRequired(operation)
            else Failure.NetworkError(operation, e)
        )
    }

    /**
     * Building a request is separate from running it, so a missing token throws from these calls
     * instead of arriving through the Single.
     */
    fun makeAddRequest(operation: Operation.Add): UrlDownloadRequest = listAPI.addRequest(operation)

    fun makeDeleteRequest(operation: Operation.Delete): UrlDownloadRequest = listAPI.deleteRequest(operation)

    fun makeGetAllRequest(): UrlDownloadRequest = listAPI.getAllRequest()

    /**
     * The response body is discarded; success only means the request completed.
     */
    fun add(operation: Operation.Add, request: UrlDownloadRequest): Single<Unit> =
        urlFactory.makeMemorySingle(request).map { }.failing(operation)

    fun delete(operation: Operation.Delete, request: UrlDownloadRequest): Single<Unit> =
        urlFactory.makeMemorySingle(request).map { }.failing(operation)

    fun getAll(request: UrlDownloadRequest): Single<GetAllResult> = urlFactory.makeMemorySingle(request)
        .map { String(it.bytes).let { raw -> GetAllResult(raw, listAPIParser.parse(raw)) } }
        .failing(Operation.GetAll)
}

class ListAPICache(private val cacheDirectory: File) {
    /**
     * The getter builds a new File on each access, always inside cacheDirectory.
     */
    private val file get() = File(cacheDirectory, "list.json")

    fun cache(data: String) {
        // The directory is created before writing, so the first cache write works on a fresh
        // install.
        cacheDirectory.mkdirs()
        file.writeText(data)
    }

    /**
     * A missing file reads as "{}", which parses to empty data. The read runs on the IO scheduler.
     */
    fun read(): Single<String> = Single.fromCallable { file.takeIf { it.exists() }?.readText() ?: "{}" }.subscribeOn(Schedulers.io())

    fun delete() {
        file.delete()
    }
}
