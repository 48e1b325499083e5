// Stand-in for play-services-appset (the id comes from Play services on a device): as the library does without
// Play services, an app-scoped id created once and kept in the app's storage.
package com.google.android.gms.appset

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class AppSetIdInfo(val id: String, val scope: Int)

class AppSetIdClient(private val context: Context) {
    val appSetIdInfo: Task<AppSetIdInfo>
        get() = synchronized(AppSet) {
            val prefs = context.getSharedPreferences("appset", Context.MODE_PRIVATE)
            val id = prefs.getString("id", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("id", it).apply() }
            Tasks.forResult(AppSetIdInfo(id, 1)) // SCOPE_APP
        }
}

object AppSet {
    @JvmStatic fun getClient(context: Context) = AppSetIdClient(context.applicationContext ?: context)
}
