package fi.selbenix.ads.interfaces

import fi.selbenix.ads.Ad
import fi.selbenix.ads.AdManager
import java.io.File
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** Loading and keeping ads, each in "<container dir>/<ad identifier>/". */
interface AdLoading {
    /** Downloads the ad package (a zip with index.html) unless a copy younger than ttl seconds exists. */
    fun loadAd(slotIdentifier: String, adUrl: URL, ttl: Long, containerDir: File)
    fun copyMraid(adIdentifier: String, containerDir: File): Boolean
    fun deleteAd(adIdentifier: String, containerDir: File)
    fun deleteContainer(containerDir: File)
    fun hasLoadedAd(slotIdentifier: String, containerDir: File): Boolean
    fun isLoadingAd(slotIdentifier: String, containerDir: File): Boolean
    fun getAdIdentifiers(containerDir: File): List<String>
    fun getAd(identifier: String, containerDir: File): Ad?
}

interface AdManagerListening {
    fun addSlotListener(listener: AdManager.SlotListener)
    fun removeSlotListener(listener: AdManager.SlotListener)
    fun addPersistentListener(listener: AdManager.PersistentListener)
    fun removePersistentListener(listener: AdManager.PersistentListener)
}

/** What slot ads report back to the ad manager. */
interface SlotAds {
    fun addUsageAnalyticsEvent(type: JSONArray, params: JSONObject)
    fun addErrorAnalyticsEvent(type: JSONArray, params: JSONObject)
}

/** Gets the analytics user token from the ad server. */
interface IAnalyticsUserTokenDownloader {
    interface TokenListener {
        fun onSuccess(userToken: String?)
        fun onFail()
    }

    fun getUserToken(listener: TokenListener)
}
