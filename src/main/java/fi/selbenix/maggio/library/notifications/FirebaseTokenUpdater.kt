/*
 * Requests the FirebaseMessaging token and keeps a reference to the task while the request is
 * pending.
 */
package fi.selbenix.maggio.library.notifications

import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import fi.selbenix.maggio.library.Librarian

/**
 * Fetches the FirebaseMessaging token and hands it, or the failure, to the given callbacks.
 */

internal class FirebaseTokenUpdater {

    private var instanceIdTask: Task<String>? = null

    fun updateToken(
        completion: (String?) -> Unit,
        error: (Exception) -> Unit
    ) {
        this.instanceIdTask = FirebaseMessaging
            .getInstance()
            .token
            .addOnSuccessListener { token ->
                completion(token)
                // The reference is cleared after either callback has run, and a new call
                // overwrites it.
                this.instanceIdTask = null
            }
            .addOnFailureListener { exception ->
                Librarian.reportError("Error getting Firebase ID", exception)
                error(exception)
                this.instanceIdTask = null
            }

    }
}
