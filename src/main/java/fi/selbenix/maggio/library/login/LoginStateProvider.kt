/*
 * Tracks whether a user is logged in, which requires both a held credential and a name from the
 * userName supplier. Each value from the credential-change flow, collected in the given scope,
 * replaces the credential and pushes a new state into a BehaviorSubject. If the logged-in flag
 * flipped, registered listeners are also notified. loginState replays the latest state to new
 * subscribers and drops consecutive duplicates.
 */
package fi.selbenix.maggio.library.login

import fi.selbenix.common.Optional
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.BehaviorSubject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class LoginStateProvider(
    currentAccessToken: String?,
    credentialDidChangeFlow: Flow<Any?>,
    @Suppress("UNUSED_PARAMETER") refreshToken: suspend () -> Unit,
    private val userName: () -> String?,
    coroutineScope: CoroutineScope,
) {
    data class LoginState(val isLoggedIn: Boolean, val userName: String?)

    interface LoginStateListener {
        fun onLoginStatusChanged(loggedIn: Boolean)
    }

    private var credential: String? = currentAccessToken
    private val listeners = mutableListOf<LoginStateListener>()
    /**
     * This must stay below credential: properties initialize in declaration order, so
     * currentState() here needs the initial token already assigned.
     */
    private val stateSubject = BehaviorSubject.createDefault(currentState())

    val loginState: Observable<LoginState> = stateSubject.distinctUntilChanged()

    init {
        credentialDidChangeFlow
            .onEach { changed ->
                credential = if (changed is Optional<*>) changed.value as String? else changed as String?
                val state = currentState()
                val wasLoggedIn = stateSubject.value?.isLoggedIn
                stateSubject.onNext(state)
                if (wasLoggedIn != state.isLoggedIn) {
                    // Iterates over a copy, so a listener added from inside a callback does not
                    // disturb the loop.
                    listeners.toList().forEach { it.onLoginStatusChanged(state.isLoggedIn) }
                }
            }
            .launchIn(coroutineScope)
    }

    private fun currentState(): LoginState {
        val name = userName.invoke()
        return LoginState(credential != null && name != null, name)
    }

    fun isUserLoggedIn(): Boolean = currentState().isLoggedIn

    fun addLoginStateListener(listener: LoginStateListener) {
        listeners.add(listener)
    }
}
