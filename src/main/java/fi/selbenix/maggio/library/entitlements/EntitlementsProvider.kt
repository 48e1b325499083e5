/*
 * Keeps the reader's entitlements and JWT in step with a remote endpoint. Purchases are stored in
 * the user profile as "productId|token" strings and sent with the current JWT. The endpoint's JWT,
 * analytics and entitlement list are stored and published through behavior subjects, so new
 * subscribers get the latest values. A 401 logs out and signals unauthorizedResponseObservable.
 * Refreshes run on the given coroutine scope, and a response is dropped if the JWT changed while
 * it was in flight.
 */
package fi.selbenix.maggio.library.entitlements

import com.google.gson.Gson
import fi.selbenix.common.Log
import fi.selbenix.common.Optional
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.model.IapProducts
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.BehaviorSubject
import fi.selbenix.rxjava.subjects.PublishSubject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.net.URL

interface TokenGateway {
    var token: String?
}

/**
 * The JWT is persisted as the user profile's authToken.
 */
class DistFreeTokenGateway(private val userProfile: UserProfile) : TokenGateway {
    override var token: String?
        get() = userProfile.authToken
        set(value) {
            userProfile.authToken = value
        }
}

/**
 * Until configure is called, purchases() is empty and addPurchase does nothing.
 */
object UserProfilePurchasedProductsGateway {
    private var userProfile: UserProfile? = null

    fun configure(userProfile: UserProfile) {
        this.userProfile = userProfile
    }

    /**
     * Each entry is split at its first '|', so "s1|t|x" gives s1 to "t|x". Entries without '|' are
     * skipped, and for a repeated product id the later entry wins.
     */
    fun purchases(): Map<String, String> =
        userProfile?.purchaseTokens?.mapNotNull { entry ->
            entry.split('|', limit = 2).takeIf { it.size == 2 }?.let { it[0] to it[1] }
        }?.toMap() ?: emptyMap()

    /**
     * Any earlier entry for the product is removed before the new one is added, so "s1|old"
     * becomes "s1|new" and each product keeps one token.
     */
    fun addPurchase(productId: String, purchaseToken: String) {
        val profile = userProfile ?: return
        profile.purchaseTokens = profile.purchaseTokens
            .filterNot { it.startsWith("$productId|") }
            .toSet() + "$productId|$purchaseToken"
    }
}

interface PurchaseInfoProvider

class PurchaseInfoProviderImpl(
    val gateway: UserProfilePurchasedProductsGateway,
    val iapProducts: IapProducts,
) : PurchaseInfoProvider

class EntitlementsEndpoint private constructor(private val url: URL, private val method: String) {
    /**
     * Without a JWT, headers are null. GET sends no body and ignores purchases. Otherwise the POST
     * body is {"purchases":[{"productId":…,"purchaseToken":…}]}.
     */
    fun request(purchases: Map<String, String>, jwt: String?, gson: Gson): UrlDownloadRequest {
        val headers = jwt?.let { mapOf("Authorization" to "Bearer $it") }
        return if (method == "GET") {
            UrlDownloadRequest(url = url, headers = headers)
        } else {
            val body = mapOf("purchases" to purchases.map { (productId, token) -> mapOf("productId" to productId, "purchaseToken" to token) })
            UrlDownloadRequest(
                url = url,
                headers = headers,
                method = "POST",
                contentType = "application/json",
                bytesToUpload = gson.toJson(body).toByteArray(),
            )
        }
    }

    companion object {
        /**
         * The method is uppercased and defaults to POST. Only "GET" takes the GET path, so "get"
         * gives GET, while "put" still builds a POST request.
         */
        fun create(baseUrl: String, endpointMethod: String?): EntitlementsEndpoint =
            EntitlementsEndpoint(URL(baseUrl), endpointMethod?.uppercase() ?: "POST")
    }
}

class EntitlementsProvider(
    private val entitlementsEndpoint: EntitlementsEndpoint,
    private val asyncUrlFactory: UrlAsyncFactory,
    private val tokenGateway: TokenGateway,
    private val userProfileGateway: UserProfilePurchasedProductsGateway,
    private val jsonDeserializer: Gson,
    private val entitlementsAnalyticsDataStore: EntitlementsAnalyticsDataStore,
    private val entitlementsRefreshExpiryCondition: () -> Boolean,
    private val coroutineScope: CoroutineScope,
) {
    private class EntitlementsResponse(
        val jwt: String? = null,
        val entitlements: List<String>? = null,
        val analytics: Map<String, Any>? = null,
    )

    /**
     * Starts with an empty list, so entitlements is never null before the first refresh.
     */
    private val entitlementsSubject = BehaviorSubject.createDefault<List<String>>(emptyList())
    /**
     * Seeded with the stored token, so subscribers see the persisted JWT at once.
     */
    private val jwtSubject = BehaviorSubject.createDefault(Optional(tokenGateway.token))
    private val analyticsDataSubject = BehaviorSubject.create<Map<String, Any>>()
    private val unauthorizedSubject = PublishSubject.create<Unit>()
    private var refreshJob: Job? = null

    init {
        // Stored analytics data is published at startup, but only if it is a map.
        @Suppress("UNCHECKED_CAST")
        (entitlementsAnalyticsDataStore.getAnalyticsData() as? Map<String, Any>)?.let { analyticsDataSubject.onNext(it) }
    }

    /**
     * skip(1) drops the value each subscriber gets on subscribing, so only emissions after
     * subscribing arrive.
     */
    val entitlementsUpdate: Observable<List<String>> = entitlementsSubject.skip(1)

    val entitlementsObservable: Observable<List<String>> = entitlementsSubject

    val entitlements: List<String>
        get() = entitlementsSubject.value ?: emptyList()

    val jwt: String?
        get() = tokenGateway.token

    val jwtObservable: Observable<Optional<String>> = jwtSubject

    val analyticsDataObservable: Observable<Map<String, Any>> = analyticsDataSubject

    val unauthorizedResponseObservable: Observable<Unit> = unauthorizedSubject

    /**
     * Returns false without refreshing when the condition fails. Otherwise it starts a refresh
     * unless one is already running, and returns true in both cases.
     */
    fun refreshEntitlementsIgnoringExpiry(): Boolean {
        if (!entitlementsRefreshExpiryCondition()) {
            return false
        }
        if (refreshJob?.isActive != true) {
            refreshJob = coroutineScope.launch { refresh() }
        }
        return true
    }

    /**
     * Suspends through a full refresh of its own; it neither checks nor sets refreshJob.
     */
    suspend fun refreshJwt() {
        refresh()
    }

    /**
     * Clears the token, the stored analytics and the entitlements; analyticsDataSubject keeps its
     * last value.
     */
    fun logOut() {
        setJwt(null)
        entitlementsAnalyticsDataStore.setAnalyticsData(null)
        entitlementsSubject.onNext(emptyList())
    }

    /**
     * A sign-in or sign-out: the refresh that follows carries the signed-in user's credential,
     * which the endpoint answers with that user's JWT, or none, as a new anonymous reader.
     */
    fun changeUser(credential: String?) {
        if (credential == null) logOut() else setJwt(credential)
        // This refresh is not tracked in refreshJob, so it can run alongside one started by
        // refreshEntitlementsIgnoringExpiry.
        coroutineScope.launch { refresh() }
    }

    private fun setJwt(jwt: String?) {
        // Only a real change is stored and published, so setting the same JWT emits nothing.
        if (tokenGateway.token != jwt) {
            tokenGateway.token = jwt
            jwtSubject.onNext(Optional(jwt))
        }
    }

    private suspend fun refresh() {
        // Captured before the request, to compare against the JWT once the response arrives.
        val sentJwt = jwt
        val response = try {
            asyncUrlFactory.makeMemory(
                entitlementsEndpoint.request(userProfileGateway.purchases(), sentJwt, jsonDeserializer),
            )
        } catch (e: Exception) {
            Log.warn("Entitlements refresh failed: $e")
            // A failed request re-emits the unchanged list, so entitlementsUpdate observers still
            // see the refresh end.
            entitlementsSubject.onNext(entitlements)
            return
        }
        // A sign-in or sign-out while the request ran makes its answer another user's.
        if (jwt != sentJwt) {
            return
        }
        // 2xx responses are parsed, 401 logs out, and any other status re-emits the current list.
        when (response.statusCode) {
            in 200..299 -> {
                val parsed = try {
                    jsonDeserializer.fromJson(String(response.bytes), EntitlementsResponse::class.java)
                } catch (e: RuntimeException) {
                    Log.warn("Unreadable entitlements response: $e")
                    null
                }
                // A missing or null jwt in the response leaves the current JWT unchanged.
                parsed?.jwt?.let { setJwt(it) }
                parsed?.analytics?.let {
                    entitlementsAnalyticsDataStore.setAnalyticsData(it)
                    analyticsDataSubject.onNext(it)
                }
                // Missing entitlements or an unreadable body keep the current list. Example: a
                // body of {"jwt":"x"} updates the JWT but not the list.
                entitlementsSubject.onNext(parsed?.entitlements ?: entitlements)
            }
            401 -> {
                Log.warn("Entitlements endpoint rejected the token")
                // logOut runs before the signal, so unauthorized observers already see the cleared
                // JWT and entitlements.
                logOut()
                unauthorizedSubject.onNext(Unit)
            }
            else -> {
                Log.warn("Entitlements endpoint answered ${response.statusCode}")
                entitlementsSubject.onNext(entitlements)
            }
        }
    }
}
