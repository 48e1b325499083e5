package fi.selbenix.common

import fi.selbenix.common.shared.TokenProvider

/**
 * A token provider whose source can be swapped (after login changes); completions always run on the
 * main thread.
 */
class UpdatableUiTokenProvider(tokenProvider: TokenProvider) : TokenProvider {
    @Volatile
    private var provider: TokenProvider = tokenProvider

    fun setTokenProvider(tokenProvider: TokenProvider) {
        provider = tokenProvider
    }

    override fun token(completion: (String?) -> Unit) {
        provider.token { token ->
            UiThreadExecutor.execute { completion(token) }
        }
    }
}
