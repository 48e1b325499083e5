package fi.selbenix.common.extensions

import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.SingleEmitter

/** The provider's token as a Single; it fails when the provider has no token. */
fun TokenProvider.tokenSingle(): Single<String> = Single.create { emitter ->
    token { token -> `$r8$lambda$prGKNw_mgnD_GZiyxeHWxkzI3OE`(emitter, token) }
}

class NoTokenException : Exception("No token available")

/**
 * Hands a token to the waiting Single, or fails it when the token is missing. Returns Unit as an
 * object, since the synthetic lambda class returns its result.
 */
fun `$r8$lambda$prGKNw_mgnD_GZiyxeHWxkzI3OE`(emitter: SingleEmitter<String>, token: String?): Any {
    if (!emitter.isDisposed) {
        if (token != null) {
            emitter.onSuccess(token)
        } else {
            emitter.onError(NoTokenException())
        }
    }
    return Unit
}
