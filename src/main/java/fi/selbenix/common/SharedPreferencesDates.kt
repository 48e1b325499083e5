package fi.selbenix.common

import android.content.SharedPreferences
import java.util.Date

/** The date stored under key by putDate, or null when none is stored. */
fun SharedPreferences.getDate(key: String): Date? =
    if (contains(key)) Date(getLong(key, 0L)) else null

fun SharedPreferences.Editor.putDate(key: String, date: Date): SharedPreferences.Editor =
    putLong(key, date.time)
