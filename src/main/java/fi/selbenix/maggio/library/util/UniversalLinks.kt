/*
 * Declares the link opener contract and the parse results, and turns a link into a result by
 * running a JavaScript parser. The script is evaluated into an engine that is kept until
 * invalidate(); the next parse then builds a new engine from the same script. parse calls the
 * script's parseUniversalLink, serializes its return value to JSON and maps the type field to a
 * result class. A failure, an empty result or a missing required field yields None.
 */
package fi.selbenix.maggio.library.util

import fi.selbenix.common.Log
import fi.selbenix.common.javascript.JavaScriptEngine
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.news.SelectionItemAction
import fi.selbenix.maggio.library.ui.NavigationSource
import org.json.JSONObject

interface IUniversalLinkOpener {
    fun tryToOpenUniversalLink(
        url: String,
        navigationSource: NavigationSource,
        identification: NewsArticleIdentification?,
        invokeAfterLinkIsProcessed: (Boolean) -> Unit,
    ): SelectionItemAction

    fun isUniversalLink(url: String): Boolean
}

enum class UniversalLinkAction {
    ARTICLE_PRESENTED,
    EDITION_PRESENTED,
    SECTION_NAVIGATION,
    SIGN_IN,
    REGISTER_USER,
    PURCHASE_FLOW,
    NOT_HANDLED,
}

sealed class UniversalLinkParserResult {
    data class Article(val id: String) : UniversalLinkParserResult()

    data class SectionFront(val tabId: String) : UniversalLinkParserResult()

    data class SectionFrontUrl(val path: String, val title: String?) : UniversalLinkParserResult()

    data class Edition(val productTag: String?, val issueId: String?, val page: Int?) : UniversalLinkParserResult()

    data class SectionAsset(val name: String) : UniversalLinkParserResult()

    object None : UniversalLinkParserResult()
}

class UniversalLinkParser(private val universalLinkParserJs: String) {
    private var engine: JavaScriptEngine? = null

    /**
     * The script is evaluated before the engine is cached. If the script throws, engine stays null
     * and the next call tries again.
     */
    private fun engine(): JavaScriptEngine =
        engine ?: JavaScriptEngine().also {
            it.evaluate(universalLinkParserJs)
            engine = it
        }

    fun invalidate() {
        engine = null
    }

    fun parse(urlString: String): UniversalLinkParserResult {
        val output = try {
            // JSONObject.quote turns the URL into an escaped string literal, so quotes or
            // backslashes in the link cannot break the expression.
            engine().evaluate("JSON.stringify(parseUniversalLink(${JSONObject.quote(urlString)}))")?.toString()
        } catch (e: Exception) {
            Log.error("Universal link parser failed for $urlString: $e")
            null
        }
        // A parser that returns null or nothing stringifies to one of these texts; evaluate itself
        // may also give null.
        if (output == null || output == "null" || output == "undefined") {
            return UniversalLinkParserResult.None
        }
        val json = JSONObject(output)
        // An absent key and an explicit JSON null both count as missing; optString alone would
        // turn an absent key into an empty string.
        fun string(name: String): String? = json.optString(name).takeIf { json.has(name) && !json.isNull(name) }
        // Example: {"type":"edition","issueId":"42"} gives Edition(null, "42", null).
        // {"type":"article"} without an id gives null, which the elvis below turns into None. A
        // non-numeric page gives 0.
        return when (json.optString("type")) {
            "article" -> string("id")?.let { UniversalLinkParserResult.Article(it) }
            "section" -> string("tabId")?.let { UniversalLinkParserResult.SectionFront(it) }
            "sectionUrl" -> string("path")?.let { UniversalLinkParserResult.SectionFrontUrl(it, string("title")) }
            "edition" -> UniversalLinkParserResult.Edition(
                string("productTag"),
                string("issueId"),
                if (json.has("page")) json.optInt("page") else null,
            )
            "asset" -> string("name")?.let { UniversalLinkParserResult.SectionAsset(it) }
            else -> null
        } ?: UniversalLinkParserResult.None
    }
}
