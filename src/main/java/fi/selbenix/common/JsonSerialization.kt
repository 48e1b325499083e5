package fi.selbenix.common

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object JsonSerialization {
    /** The shared JSON (de)serializer; nulls are left out of the output. */
    val default: Gson = GsonBuilder().create()
}
