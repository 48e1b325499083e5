package fi.selbenix.common.shared

/**
 * Gives the token that authorises content downloads (editions, books).
 */
interface TokenProvider {
    /** Calls completion once, with the token or with null when there is none. */
    fun token(completion: (String?) -> Unit)
}
