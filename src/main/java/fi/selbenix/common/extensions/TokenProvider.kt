package fi.selbenix.common.extensions

import fi.selbenix.rxjava.SingleEmitter

class NoTokenException : Exception("No token available")

/**
 * Hands a token to the waiting Single, or fails it when the token is missing. Returns Unit as an
 * object, since ImageUrlOrTokenFunction returns its result.
 */
fun emitToken(emitter: SingleEmitter<String>, token: String?): Any {
    /**
     * A disposed emitter is left untouched, so a token that arrives after the subscriber has gone
     * is dropped.
     */
    if (!emitter.isDisposed) {
        if (token != null) {
            emitter.onSuccess(token)
        } else {
            emitter.onError(NoTokenException())
        }
    }
    return Unit
}
