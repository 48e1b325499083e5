/*
 * Runs an OAuth2 authorization-code login and keeps the resulting tokens in private shared
 * preferences. startLogin opens the authorization endpoint in an external browser, and
 * handleRedirect takes the code from the returning URI and exchanges it at the token endpoint.
 * Reads through accessToken and idToken refresh first when a refresh token exists and the stored
 * expiry has passed. A mutex serializes every exchange and refresh. Successful exchanges and
 * log-outs are announced on credentialsDidChangeFlow, and OAuth2TokenProvider uses the access
 * token to fetch a separate token from a configured URL.
 */
package fi.selbenix.maggio.library.login.oauth2

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.Base64
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.maggio.library.io.model.OAuth2Config
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class OAuth2LoginManager(
    context: Context,
    private val oAuth2ConfigurationData: OAuth2Config,
    private val asyncUrlFactory: UrlAsyncFactory,
    private val privacyPolicyConsentInterface: PrivacyPolicyConsentInterface?,
    private val coroutineScope: CoroutineScope,
) {
    private val preferences = context.getSharedPreferences("oauth2_credentials", Context.MODE_PRIVATE)
    private val mutex = Mutex()
    /**
     * The eight buffer slots let tryEmit queue changes while a collector is still busy; once they
     * are full, tryEmit returns false and that change is dropped.
     */
    private val credentialsDidChange = MutableSharedFlow<String?>(extraBufferCapacity = 8)

    val credentialsDidChangeFlow: SharedFlow<String?> = credentialsDidChange

    val currentAccessToken: String?
        get() = preferences.getString(KEY_ACCESS, null)

    val userName: String?
        get() = preferences.getString(KEY_ID, null)?.let { idToken ->
            try {
                // Takes the second dot-separated part of the stored ID token (the JWT payload) and
                // base64url-decodes it. Any failure is logged and yields null, including a token
                // with no dot or a payload that is not JSON.
                val payload = String(Base64.decode(idToken.split('.')[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP))
                val claims = JSONObject(payload)
                // optString returns an empty string for absent claims, so takeIf skips them.
                // Claims with no name but an email therefore give the email, and sub is used only
                // when both are absent.
                listOf("name", "email", "sub").firstNotNullOfOrNull { claims.optString(it).takeIf { name -> name.isNotEmpty() } }
            } catch (e: Exception) {
                Log.warn("Unreadable ID token: $e")
                null
            }
        }

    fun startLogin(activity: Activity) {
        val config = oAuth2ConfigurationData
        // When a consent interface exists, its accepted keys are comma-joined into the consent
        // parameter: keys [ads, stats] give consent=ads,stats.
        val consent = privacyPolicyConsentInterface?.acceptedKeys?.joinToString(",")
        val url = Uri.parse(config.authorizationEndpoint).buildUpon()
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("client_id", config.clientId)
            .appendQueryParameter("redirect_uri", config.redirectUri)
            .appendQueryParameter("scope", config.scope)
            .apply { consent?.let { appendQueryParameter("consent", it) } }
            .build()
        CommonIntentLauncher.openUrlInExternalBrowser(url.toString(), activity)
    }

    fun handleRedirect(uri: Uri): Boolean {
        // Returns false for URIs outside the configured redirect URI so callers can route them
        // elsewhere. A matching URI without a code is consumed but starts nothing.
        if (!uri.toString().startsWith(oAuth2ConfigurationData.redirectUri)) {
            return false
        }
        val code = uri.getQueryParameter("code") ?: return true
        // The exchange runs later in coroutineScope. A true result only means the URI was
        // recognised, not that login succeeded.
        coroutineScope.launch {
            mutex.withLock { requestTokens("grant_type=authorization_code&code=${encode(code)}&redirect_uri=${encode(oAuth2ConfigurationData.redirectUri)}") }
        }
        return true
    }

    suspend fun accessToken(): String? = validCredential(KEY_ACCESS)

    suspend fun idToken(): String? = validCredential(KEY_ID)

    suspend fun refreshToken() {
        mutex.withLock { refreshLocked() }
    }

    fun logOut() {
        // clear() removes every key in this preferences file, including tokens and expiry, and
        // apply() writes asynchronously.
        preferences.edit().clear().apply()
        credentialsDidChange.tryEmit(null)
    }

    suspend fun authorizedGet(url: String): String? {
        // Returns null without any network call when no access token is available. Getting the
        // token may itself trigger a refresh.
        val token = accessToken() ?: return null
        val response = asyncUrlFactory.makeMemory(
            UrlDownloadRequest(url = URL(url), headers = mapOf("Authorization" to "Bearer $token")),
        )
        return if (response.statusCode in 200..299) String(response.bytes) else null
    }

    private suspend fun validCredential(key: String): String? = mutex.withLock {
        // Refreshes only when a refresh token exists and the current time has reached expires_at;
        // a missing expiry reads as 0, so the check passes. The token is read after the refresh. A
        // failed request therefore returns the old token, while a 400 or 401 answer clears
        // everything and yields null.
        if (preferences.contains(KEY_REFRESH) && System.currentTimeMillis() >= preferences.getLong(KEY_EXPIRES_AT, 0)) {
            refreshLocked()
        }
        preferences.getString(key, null)
    }

    private suspend fun refreshLocked() {
        // Callers must hold the mutex. kotlinx Mutex is not reentrant, so locking here would
        // deadlock when called from validCredential.
        val refreshToken = preferences.getString(KEY_REFRESH, null) ?: return
        requestTokens("grant_type=refresh_token&refresh_token=${encode(refreshToken)}")
    }

    private suspend fun requestTokens(form: String) {
        // Any exception thrown by the request is logged and ends the call, leaving the stored
        // tokens untouched.
        val response = try {
            asyncUrlFactory.makeMemory(
                UrlDownloadRequest(
                    url = URL(oAuth2ConfigurationData.tokenEndpoint),
                    method = "POST",
                    contentType = "application/x-www-form-urlencoded",
                    bytesToUpload = "$form&client_id=${encode(oAuth2ConfigurationData.clientId)}".toByteArray(),
                ),
            )
        } catch (e: Exception) {
            Log.warn("OAuth2 token request failed: $e")
            return
        }
        when (response.statusCode) {
            in 200..299 -> {
                val json = JSONObject(String(response.bytes))
                // id_token and refresh_token may be missing from the answer; in that case the
                // previously stored ones are kept. expires_at is now plus expires_in seconds,
                // defaulting to 3600, so expires_in 600 puts the expiry ten minutes ahead.
                preferences.edit()
                    .putString(KEY_ACCESS, json.getString("access_token"))
                    .putString(KEY_ID, json.optString("id_token").takeIf { it.isNotEmpty() } ?: preferences.getString(KEY_ID, null))
                    .putString(KEY_REFRESH, json.optString("refresh_token").takeIf { it.isNotEmpty() } ?: preferences.getString(KEY_REFRESH, null))
                    .putLong(KEY_EXPIRES_AT, System.currentTimeMillis() + json.optLong("expires_in", 3600) * 1000)
                    .apply()
                credentialsDidChange.tryEmit(json.getString("access_token"))
            }
            // A 400 or 401 answer clears all credentials and emits null; any other non-2xx status
            // is only logged.
            HttpURLConnection.HTTP_BAD_REQUEST, HttpURLConnection.HTTP_UNAUTHORIZED -> logOut()
            else -> Log.warn("OAuth2 token endpoint answered ${response.statusCode}")
        }
    }

    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")

    companion object {
        private const val KEY_ACCESS = "access_token"
        private const val KEY_ID = "id_token"
        private const val KEY_REFRESH = "refresh_token"
        private const val KEY_EXPIRES_AT = "expires_at"
    }
}

/**
 * Fetches a JSON document from tokenUrl with the user's bearer token and hands its token field to
 * TokenProvider callers.
 */
class OAuth2TokenProvider(
    private val tokenUrl: String,
    private val oAuth2LoginManager: OAuth2LoginManager,
    private val coroutineScope: CoroutineScope,
) : TokenProvider {
    /**
     * completion receives null when there is no access token, on a non-2xx answer, on a body
     * without a non-empty token field, or on any exception. It runs in coroutineScope's context,
     * not necessarily on the caller's thread.
     */
    override fun token(completion: (String?) -> Unit) {
        coroutineScope.launch {
            val token = try {
                oAuth2LoginManager.authorizedGet(tokenUrl)?.let { JSONObject(it).optString("token").takeIf { t -> t.isNotEmpty() } }
            } catch (e: Exception) {
                Log.warn("Could not get an editions token: $e")
                null
            }
            completion(token)
        }
    }
}
