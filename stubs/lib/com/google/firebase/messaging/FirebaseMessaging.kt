// Stand-in for firebase-messaging's FirebaseMessaging (registration needs Google's servers, Play services and the
// project's keys): issues a registration token of its own, one per app process; no message is ever delivered.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private val registration = "standin:" + UUID.randomUUID()
    val token: Task<String> get() = Tasks.forResult(registration)

    companion object {
        private val shared = FirebaseMessaging()
        @JvmStatic fun getInstance() = shared
    }
}
