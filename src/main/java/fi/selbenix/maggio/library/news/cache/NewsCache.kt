/*
 * Runs a database VACUUM on the news cache at most once every 24 hours, keeping the time of the
 * last run in these preferences.
 */
package fi.selbenix.maggio.library.news.cache

import android.content.SharedPreferences

import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.getDate
import fi.selbenix.common.putDate
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.extensions.editAndApply
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.maggio.library.Provider

import java.util.Date
import java.util.concurrent.TimeUnit

fun SharedPreferences.vacuumNewsCache() {
    val lastVacuumDate = getDate("lastvacuumcachedate")
    val lastVacuumDateTime = lastVacuumDate?.time ?: 0L
    // When no date is stored, the last run counts as time 0, so the first call always vacuums.
    if (Date().time - lastVacuumDateTime > TimeUnit.HOURS.toMillis(24)) {
        Log.debug { "Vacuuming news cache" }
        editAndApply {
            // The date is saved before the vacuum is launched, so a vacuum that fails is still not
            // retried for another 24 hours.
            putDate("lastvacuumcachedate", Date())
        }
        Scopes.main.launchWithOuterScope {
            val cache = try {
                Provider.newsCache.single.valueOrThrow()
            } catch (e: Throwable) {
                Log.warn(e)
                null
            }

            cache?.value?.vacuum()
        }
    } else {
        Log.debug { "Last vacuum date is less than 24 hours ago: $lastVacuumDate" }
    }
}
