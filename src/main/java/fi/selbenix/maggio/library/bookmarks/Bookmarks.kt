package fi.selbenix.maggio.library.bookmarks

import android.content.Context
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher
import org.json.JSONArray
import org.json.JSONObject

data class Bookmark(val editionId: String, val page: Int)

class BookmarksProvider(context: Context, private val identity: () -> String) {
    private val preferences = context.getSharedPreferences("edition_bookmarks", Context.MODE_PRIVATE)

    fun bookmarks(): List<Bookmark> {
        val array = JSONArray(preferences.getString(identity(), null) ?: "[]")
        return (0 until array.length()).map { array.getJSONObject(it) }.map { Bookmark(it.getString("editionId"), it.getInt("page")) }
    }

    fun add(bookmark: Bookmark) = store((bookmarks() - bookmark) + bookmark)

    fun remove(bookmark: Bookmark) = store(bookmarks() - bookmark)

    private fun store(bookmarks: List<Bookmark>) {
        val array = JSONArray(bookmarks.map { JSONObject().put("editionId", it.editionId).put("page", it.page) })
        preferences.edit().putString(identity(), array.toString()).apply()
    }
}

object BookmarksSetup {
    fun configureBookmarks(
        context: Context,
        userProfile: UserProfile,
        tokenRefresher: AuthorizationTokenRefresher,
        networking: AppdataNetworking,
    ): BookmarksProvider = BookmarksProvider(context) { tokenRefresher.userIdentity() }
}
