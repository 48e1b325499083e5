/*
 * Turns a URL with the purchaseflow scheme into a sign-in, subscribe or register callback chosen
 * by its host. Any other scheme or host gives null.
 */
package fi.selbenix.maggio.library.news.paywall

import android.net.Uri

object PurchaseFlowWebViewCallbacks {
    sealed class Callback(val params: String) {
        class SignIn(params: String) : Callback(params)
        class Subscribe(params: String) : Callback(params)
        class Register(params: String) : Callback(params)
    }

    fun onCallback(url: String): Callback? {
        val uri = Uri.parse(url)
        if (uri.scheme != "purchaseflow") return null
        val params = uri.encodedQuery ?: ""
        return when (uri.host) {
            "signin" -> Callback.SignIn(params)
            "subscribe" -> Callback.Subscribe(params)
            "register" -> Callback.Register(params)
            else -> null
        }
    }
}
