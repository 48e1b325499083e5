package fi.selbenix.common.analytics

import android.content.Context
import java.util.UUID

/** A random identifier made on the first run and kept until the app's data is cleared. */
class AppInstallIdentifier(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("richie-app-install", Context.MODE_PRIVATE)

    val identifier: String
        @Synchronized get() = preferences.getString(KEY, null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString(KEY, it).apply() }

    private companion object {
        const val KEY = "app-install-identifier"
    }
}
