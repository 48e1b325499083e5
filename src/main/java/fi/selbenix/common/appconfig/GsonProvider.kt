package fi.selbenix.common.appconfig

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object GsonProvider {
    /** Shared Gson for appconfig and API JSON; fields keep their Kotlin names. */
    @JvmStatic
    val defaultGson: Gson = GsonBuilder().create()
}
