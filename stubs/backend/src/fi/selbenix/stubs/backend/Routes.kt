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

    /**
     * entitlements.json: {"anonymous": [...], "<user>": [...]}. A request without a token gets a
     * new anonymous user's token; purchases sent along are not paid here and add nothing.
     */
    private fun entitlements(request: Request): Response {
        val bearer = request.bearer
        val claims = if (bearer == null) null else Tokens.verify(bearer) ?: return error(401, "unknown token")
        val user = claims?.get("sub")?.asString ?: "anonymous-${UUID.randomUUID()}"
        val jwt = if (claims?.get("kind")?.asString == "entitlements") bearer!! else Tokens.issue(user, "entitlements")
        val table = data("entitlements/entitlements.json")?.asJsonObject
        val ids = table?.getAsJsonArray(if (user.startsWith("anonymous-")) "anonymous" else user) ?: JsonArray()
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

    val all: List<Route> = listOf(
        Route("POST", Regex("oauth2/token")) { request, _ -> oauthToken(request) },
        Route("POST", Regex("entitlements/v1/entitlements")) { request, _ -> entitlements(request) },
        Route("GET", Regex("editions/download-token")) { request, _ -> downloadToken(request) },
    )
}
