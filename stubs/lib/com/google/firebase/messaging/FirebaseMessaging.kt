// Stand-in for com.google.firebase:firebase-messaging's FirebaseMessaging (push needs Google's servers, Google
// Play services and the project's Firebase keys, none of which exist here): the token task fails as the
// library's does on a device without Play services.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.IOException

class FirebaseMessaging private constructor() {
    val token: Task<String>
        get() = Tasks.forException(IOException("SERVICE_NOT_AVAILABLE"))

    companion object {
        private val instance by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
