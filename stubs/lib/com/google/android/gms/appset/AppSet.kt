// Stand-in for play-services-appset's AppSet client (its id comes from the Google Play services app on a
// device): like the library when Play services are missing, it answers an app-scoped id that it creates once
// and keeps in the app's own storage.
package com.google.android.gms.appset

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class AppSetIdInfo(val id: String, val scope: Int) {
    companion object {
        const val SCOPE_APP = 1
        const val SCOPE_DEVELOPER = 2
    }
}

class AppSetIdClient internal constructor(private val context: Context) {
    val appSetIdInfo: Task<AppSetIdInfo>
        get() {
            val preferences = context.getSharedPreferences("appset.standin", Context.MODE_PRIVATE)
            val id = synchronized(AppSet) {
                preferences.getString("id", null) ?: UUID.randomUUID().toString().also { preferences.edit().putString("id", it).apply() }
            }
            return Tasks.forResult(AppSetIdInfo(id, AppSetIdInfo.SCOPE_APP))
        }
}

object AppSet {
    @JvmStatic
    fun getClient(context: Context) = AppSetIdClient(context.applicationContext ?: context)
}
