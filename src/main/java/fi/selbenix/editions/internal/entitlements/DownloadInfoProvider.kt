package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.UpdatableUiTokenProvider
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.common.urldownload.UrlDownloadException
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionError
import org.json.JSONObject
import java.net.URL

/** Where an edition's manifest is, for the content variant chosen. */
internal data class DownloadInfo(val variant: String, val manifestUrl: URL)

/**
 * Asks the edition's download info from the metadata URL template ("{id}" = edition id) with the
 * user's token as "Authorization: Bearer <token>". The answer,
 * {"variants": {"<variant>": {"manifest_url": "<URL, may be relative to the metadata URL>"}}},
 * gives the manifest of the first supported variant. 401/403 means the user may not download it.
 */
internal class DownloadInfoProvider(
    private val downloadInfoUrlTemplate: String?,
    val appdataNetworking: AppdataNetworking,
    private val tokenProvider: UpdatableUiTokenProvider,
    private val supportedContentVariants: List<String>,
) {
    private val urlSingleFactory = UrlSingleFactory.make(appdataNetworking)

    /** Exactly one of the two arguments of the completion is non-null. */
    fun downloadInfo(edition: Edition, completion: (DownloadInfo?, EditionError?) -> Unit) {
        // A missing template is reported as NOT_FOUND.
        val template = downloadInfoUrlTemplate ?: return completion(null, EditionError.NOT_FOUND)
        // The filled template must form a valid URL. Otherwise URL throws here, before completion
        // is called.
        val url = URL(template.replace("{id}", edition.id.toString()))
        tokenProvider.token { token ->
            val headers = token?.let { mapOf("Authorization" to "Bearer $it") }
            urlSingleFactory.makeMemorySingle(UrlDownloadRequest(url = url, headers = headers))
                .subscribe({ response ->
                    val info = parse(url, String(response.bytes))
                    if (info != null) completion(info, null) else completion(null, EditionError.NOT_FOUND)
                }, { error ->
                    completion(null, errorFor(error))
                })
        }
    }

    private fun parse(url: URL, body: String): DownloadInfo? = try {
        val variants = JSONObject(body).getJSONObject("variants")
        // The order of supportedContentVariants is the preference: the first one present in the
        // answer wins. If none is present, the result is null, which becomes NOT_FOUND.
        supportedContentVariants.firstOrNull { variants.has(it) }?.let { variant ->
            DownloadInfo(variant, URL(url, variants.getJSONObject(variant).getString("manifest_url")))
        }
    } catch (e: Exception) {
        // Any malformed answer is treated as NOT_FOUND.
        null
    }

    /**
     * Errors without an HTTP status, such as connection failures, become DOWNLOAD_FAILED.
     */
    private fun errorFor(error: Throwable): EditionError = when ((error as? UrlDownloadException)?.statusCode) {
        401, 403 -> EditionError.NOT_ENTITLED
        404 -> EditionError.NOT_FOUND
        else -> EditionError.DOWNLOAD_FAILED
    }
}
