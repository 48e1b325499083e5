/*
 * Stores one map of entitlement analytics data as Gson JSON in private SharedPreferences, wrapped
 * in a one-field holder class. Reading returns null when nothing is stored or parsing throws, and
 * writing null removes the stored entry.
 */
package fi.selbenix.maggio.library.entitlements

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.editAndApply

class EntitlementsAnalyticsDataStore(context: Context, private val gson: Gson) {
    private val prefs = context.getSharedPreferences("entitlements_analytics_data", Context.MODE_PRIVATE)

    fun getAnalyticsData(): Map<*, *>? {
        val json = prefs.getString(KEY_ANALYTICS_DATA, null)

        val parsed = if (json != null) {
            try {
                // With a default Gson, numbers in a raw map come back as Double, so read values
                // may not match the types originally stored.
                gson.fromJson(json, SerializedAnalyticsData::class.java)
            } catch (e: Throwable) {
                Log.warn(e)
                null
            }
        } else {
            null
        }

        return parsed?.data
    }

    fun setAnalyticsData(data: Map<*, *>?) {
        if (data != null) {
            val json = try {
                gson.toJson(SerializedAnalyticsData(data))
            } catch (e: Throwable) {
                Log.warn(e)
                null
            }

            // Null here means serialization threw, so the previously stored JSON stays in place.
            if (json != null) {
                prefs.editAndApply {
                    putString(KEY_ANALYTICS_DATA, json)
                }
            }
        } else {
            prefs.editAndApply {
                remove(KEY_ANALYTICS_DATA)
            }
        }
    }

    data class SerializedAnalyticsData(
        val data: Map<*, *>,
    )

    companion object {
        private const val KEY_ANALYTICS_DATA = "analytics_data"
    }
}
