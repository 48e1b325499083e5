// Stand-in for firebase-messaging's FirebaseMessaging: push needs Google's servers, Play services and the
// project's keys, so the token task fails as on a device without Play services.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.IOException

class FirebaseMessaging private constructor() {
    val token: Task<String> get() = Tasks.forException(IOException("SERVICE_NOT_AVAILABLE"))

    companion object {
        private val shared = FirebaseMessaging()
        @JvmStatic fun getInstance() = shared
    }
}
