/*
 * Connects the book library UI to the app. The gateway reads the library controller held by
 * Provider. The resource provider resolves font and color names through the app config's books
 * section. The token provider hands out the current entitlements JWT.
 */
package fi.selbenix.maggio.library.books

import android.app.Application
import android.graphics.Color
import android.graphics.Typeface
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.LibraryNavigationDelegate
import fi.selbenix.booklibraryui.binding.DataBindingValueProvider
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.typeface
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.rxjava.Single

object BooksGateway {
    @JvmStatic
    fun bookLibraryController(): BookLibraryController? = Provider.bookLibraryController.get()

    /**
     * Maps to true once the holder's value is non-null.
     */
    @JvmStatic
    fun hasBookLibraryControllerSingle(): Single<Boolean> = Provider.bookLibraryController.single.map { it.value != null }

    /**
     * The object overrides nothing, so every member takes its interface default.
     */
    @JvmStatic
    fun bookLibraryControllerCallback(): LibraryNavigationDelegate = object : LibraryNavigationDelegate {}
}

class BooksResourceProvider(
    private val application: Application,
    private val userProfile: UserProfile,
) : DataBindingValueProvider.Fonts, DataBindingValueProvider.Colors {
    /**
     * A configured font name goes through typeface(), which falls back to Typeface.DEFAULT, so
     * this is null only when the name is not configured.
     */
    override fun font(name: String): Typeface? =
        userProfile.appConfig?.booksConfig?.fonts?.get(name)?.typeface()

    override fun color(name: String): Int? =
        userProfile.appConfig?.booksConfig?.colors?.get(name)?.let {
            // Strings Color.parseColor rejects, such as "#12", give null instead of throwing.
            try {
                Color.parseColor(it)
            } catch (e: IllegalArgumentException) {
                null
            }
        }
}

class BooksTokenProvider(private val entitlementsProvider: EntitlementsProvider?) : TokenProvider {
    override fun token(completion: (String?) -> Unit) {
        // Completes at once with the current JWT, or null when there is no entitlements provider.
        completion(entitlementsProvider?.jwt)
    }
}
