// Stand-in backend: the endpoints that compute their answer from the request and the data files
// (tokens and entitlements, the saved-articles list API, news search, the editions catalogue,
// the ad server). Everything else is a data file served as is by StandInBackend.
package fi.selbenix.stubs.backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID

object Routes {
    private fun data(path: String) = StandInBackend.dataText(path)?.let { JsonParser.parseString(it) }

    private fun error(status: Int, message: String) = Response.json(status, JsonObject().apply { addProperty("error", message) })

    /** users.json: [{"user", "code", "refreshToken"}]. */
    private fun users(): List<JsonObject> = data("oauth2/users.json")?.asJsonArray?.map { it.asJsonObject } ?: emptyList()

    private fun oauthToken(request: Request): Response {
        val form = request.form
        // Only grant_type and the code or refresh token are checked here; client id, secret and
        // redirect URI are ignored, and an authorization code works any number of times, whereas
        // OAuth 2.0 lets a code be used only once.
        val user = when (form["grant_type"]) {
            "authorization_code" -> users().firstOrNull { it["code"]?.asString == form["code"] }
            "refresh_token" -> users().firstOrNull { it["refreshToken"]?.asString == form["refresh_token"] }
            else -> null
        } ?: return error(400, "invalid_grant")
        val id = user["user"].asString
        return Response.json(200, JsonObject().apply {
            addProperty("access_token", Tokens.issue(id, "access"))
            addProperty("id_token", Tokens.issue(id, "id"))
            addProperty("refresh_token", user["refreshToken"].asString)
            addProperty("expires_in", 3600)
        })
    }

    /** The sign-in page: one link per user of users.json, back to the app's redirect URI with that user's code. */
    private fun authorize(request: Request): Response {
        val redirect = request.query["redirect_uri"] ?: return error(400, "redirect_uri required")
        val state = request.query["state"]?.let { "&state=" + java.net.URLEncoder.encode(it, "UTF-8") } ?: ""
        val links = users().joinToString("") { user ->
            val code = java.net.URLEncoder.encode(user["code"].asString, "UTF-8")
            "<p><a href=\"$redirect?code=$code$state\">Sign in as ${user["user"].asString}</a></p>"
        }
        return Response(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><body><h1>Sign in</h1>$links</body></html>".toByteArray())
    }

    /** The tags that purchases granted, per user, kept while the server runs. */
    private val granted = mutableMapOf<String, MutableSet<String>>()

    /**
     * entitlements.json: {"anonymous": [...], "<user>": [...]}. A request without a token gets a
     * new anonymous user's token; each purchase sent along grants that user the tags that
     * products.json ({"<productId>": [...]}) maps its product to.
     */
    private fun entitlements(request: Request): Response {
        val bearer = request.bearer
        val claims = if (bearer == null) null else Tokens.verify(bearer) ?: return error(401, "unknown token")
        val user = claims?.get("sub")?.asString ?: "anonymous-${UUID.randomUUID()}"
        val products = data("entitlements/products.json")?.asJsonObject
        val purchases = request.text.takeIf { it.isNotBlank() }?.let { JsonParser.parseString(it).asJsonObject.getAsJsonArray("purchases") }
        purchases?.mapNotNull { products?.getAsJsonArray(it.asJsonObject["productId"]?.asString) }?.flatten()?.forEach { tag ->
            synchronized(granted) { granted.getOrPut(user) { mutableSetOf() }.add(tag.asString) }
        }
        val jwt = if (claims?.get("kind")?.asString == "entitlements") bearer!! else Tokens.issue(user, "entitlements")
        val ids = JsonArray().apply { entitlementsOf(user).forEach { add(it) } }
        return Response.json(200, JsonObject().apply {
            addProperty("jwt", jwt)
            add("entitlements", ids)
            add("analytics", JsonObject().apply { addProperty("AccessLevel", if (ids.size() == 0) "free" else "subscriber") })
        })
    }

    private fun downloadToken(request: Request): Response {
        val claims = Tokens.verify(request.bearer) ?: return error(401, "unknown token")
        return Response.json(200, JsonObject().apply { addProperty("token", Tokens.issue(claims["sub"].asString, "download")) })
    }

    // Ad server: the selector script with the campaigns from data (one placeholder ad), tokens and events.

    private fun adSelector(request: Request): Response {
        val script = StandInBackend.dataText("ads/adselector.js") ?: return Response.status(404)
        val campaigns = StandInBackend.dataText("ads/campaigns.json") ?: "[]"
        return StandInBackend.withEtag(request, Response(200, "application/javascript", script.replace("{{CAMPAIGNS}}", campaigns.trim()).toByteArray()))
    }

    /** The ad events received, kept while the server runs. */
    val adEvents = JsonArray()

    /** Events are taken from users whose token this server issued. */
    private fun adAnalyticsEvents(request: Request): Response {
        val body = JsonParser.parseString(request.text).asJsonObject
        if (Tokens.verify(body["user_token"]?.asString)?.get("kind")?.asString != "ads-user") return error(400, "unknown user_token")
        val events = body.getAsJsonArray("events") ?: JsonArray()
        synchronized(adEvents) { adEvents.addAll(events) }
        return Response.json(200, JsonObject().apply { addProperty("accepted", events.size()) })
    }

    // Editions: the catalogue SQLite file built from data, and metadata answered by entitlement.

    private fun catalogue(org: String): List<JsonObject> =
        data("editions/$org/catalogue.json")?.asJsonArray?.map { it.asJsonObject } ?: emptyList()

    private fun editionsDatabase(request: Request, org: String): Response {
        if (StandInBackend.dataFile("editions/$org/catalogue.json")?.isFile != true) return Response.status(404)
        return StandInBackend.withEtag(request, Response(200, "application/x-sqlite3", Catalogue.build(catalogue(org))))
    }

    private fun editionMetadata(request: Request, id: String): Response {
        val orgs = StandInBackend.dataFile("editions")?.listFiles()?.filter { it.isDirectory }?.map { it.name } ?: emptyList()
        val edition = orgs.asSequence().flatMap { catalogue(it).asSequence() }.firstOrNull { it["id"].asString == id }
            ?: return Response.status(404)
        if (!edition["free"].asBoolean) {
            val claims = Tokens.verify(request.bearer) ?: return error(401, "token required")
            if (edition["product_tag"].asString !in entitlementsOf(claims["sub"].asString)) return error(403, "not entitled")
        }
        val variant = JsonObject().apply { addProperty("manifest_url", "../files/$id/manifest.json") }
        return Response.json(200, JsonObject().apply {
            add("variants", JsonObject().apply {
                add("phone", variant)
                add("tablet", variant)
            })
        })
    }

    private fun entitlementsOf(user: String): List<String> {
        val table = data("entitlements/entitlements.json")?.asJsonObject ?: return emptyList()
        val key = if (user.startsWith("anonymous-")) "anonymous" else user
        val purchased = synchronized(granted) { granted[user].orEmpty().toList() }
        return ((table.getAsJsonArray(key)?.map { it.asString } ?: emptyList()) + purchased).distinct()
    }

    // News: articles by id and search over the feeds.

    private fun search(request: Request): Response {
        val query = request.query["q"]?.trim()?.lowercase() ?: ""
        val seen = mutableSetOf<String>()
        val articles = JsonArray()
        if (query.isNotEmpty()) {
            val feeds = StandInBackend.dataFile("news/feeds")?.listFiles { file -> file.extension == "json" }?.sortedBy { it.name } ?: emptyList()
            feeds.forEach { feed ->
                val items = data("news/feeds/${feed.name}")?.asJsonObject?.getAsJsonArray("articles") ?: return@forEach
                items.map { it.asJsonObject }
                    .filter { it["type"]?.asString != "banner" }
                    .filter { item -> listOf("title", "summary").any { item[it]?.asString?.lowercase()?.contains(query) == true } }
                    .filter { seen.add(it["id"].asString) }
                    .forEach { articles.add(it) }
            }
        }
        return Response.json(200, JsonObject().apply {
            add("section", JsonObject().apply { addProperty("name", "search") })
            add("articles", articles)
        })
    }

    // The saved-articles list API: items per token, kept while the server runs.

    private val lists = mutableMapOf<String, LinkedHashMap<Pair<String, String>, JsonObject>>()

    private fun listItems(request: Request, change: (LinkedHashMap<Pair<String, String>, JsonObject>) -> Response): Response {
        val token = request.bearer ?: return error(401, "token required")
        return synchronized(lists) { change(lists.getOrPut(token) { LinkedHashMap() }) }
    }

    // The app's analytics: the events posted, kept while the server runs.

    private val analyticsEvents = JsonArray()

    val all: List<Route> = listOf(
        Route("GET", Regex("oauth2/authorize")) { request, _ -> authorize(request) },
        Route("POST", Regex("oauth2/token")) { request, _ -> oauthToken(request) },
        Route("POST", Regex("entitlements/v1/entitlements")) { request, _ -> entitlements(request) },
        Route("GET", Regex("editions/download-token")) { request, _ -> downloadToken(request) },
        Route("GET", Regex("slots/v2/android/[^/]+/adselector.js")) { request, _ -> adSelector(request) },
        Route("POST", Regex("analytics-upload/v1/new-token")) { _, _ ->
            Response.json(200, JsonObject().apply { addProperty("token", Tokens.issue("ads-${UUID.randomUUID()}", "ads-user")) })
        },
        Route("POST", Regex("analytics-upload/v2/events")) { request, _ -> adAnalyticsEvents(request) },
        Route("POST", Regex("analytics/events")) { request, _ ->
            synchronized(analyticsEvents) { analyticsEvents.add(JsonParser.parseString(request.text)) }
            Response.status(204)
        },
        Route("GET", Regex("analytics/events")) { _, _ -> synchronized(analyticsEvents) { Response.json(200, analyticsEvents) } },
        Route("GET", Regex("editions/([^/]+)/issues.sqlite3")) { request, match -> editionsDatabase(request, match.groupValues[1]) },
        Route("GET", Regex("editions/metadata/([^/]+).json")) { request, match -> editionMetadata(request, match.groupValues[1]) },
        Route("GET", Regex("news/articles/([^/]+)")) { _, match ->
            StandInBackend.dataText("news/articles/${match.groupValues[1]}.json")
                ?.let { Response(200, "application/json", it.toByteArray()) } ?: Response.status(404)
        },
        Route("GET", Regex("news/search")) { request, _ -> search(request) },
        Route("GET", Regex("lists-api/items")) { request, _ ->
            listItems(request) { items ->
                Response.json(200, JsonObject().apply {
                    add("items", JsonArray().apply {
                        items.forEach { (key, metadata) ->
                            add(JsonObject().apply {
                                addProperty("listId", key.first)
                                addProperty("id", key.second)
                                add("metadata", metadata)
                            })
                        }
                    })
                })
            }
        },
        Route("POST", Regex("lists-api/lists/([^/]+)/items")) { request, match ->
            val body = JsonParser.parseString(request.text).asJsonObject
            listItems(request) { items ->
                items[match.groupValues[1] to body["id"].asString] = body.getAsJsonObject("metadata") ?: JsonObject()
                Response.json(200, JsonObject())
            }
        },
        Route("DELETE", Regex("lists-api/lists/([^/]+)/items/([^/]+)")) { request, match ->
            listItems(request) { items ->
                if (items.remove(match.groupValues[1] to match.groupValues[2]) != null) Response.json(200, JsonObject()) else Response.status(404)
            }
        },
    )
}
