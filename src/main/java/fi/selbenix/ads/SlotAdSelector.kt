/*
 * Wraps an ad-selection script, run in an embedded JavaScript engine, behind the ISlotAdSelector
 * calls. The constructor exposes the global parameter store to the script, evaluates the script
 * and creates the selector instance. Each later method builds a JavaScript call with its arguments
 * quoted as string literals, evaluates it and converts the result. Script errors in these methods
 * are logged and end in null or no effect. Release closes the engine, after which every call skips
 * evaluation or returns null.
 */
package fi.selbenix.ads

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.ReadWriteKeyValueStore
import fi.selbenix.common.javascript.JavaScriptEngine
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class SlotAdSelector(
    adSelectorJavascript: String,
    globalParameters: ReadWriteKeyValueStore,
) : ISlotAdSelector {

    /**
     * Methods the script reaches through its global window object; both read and write the store
     * passed to the constructor, and the setter passes its expiry through unchanged.
     */
    interface AdSelectorJavaInterface {
        fun richieGlobalParams(key: String): String?
        fun setRichieGlobalParams(key: String, value: String?, expireSecondsUntilForEver: Int)
    }

    /**
     * Only an Error from the engine's constructor is caught; the engine then stays null, so the
     * init block does nothing and each later call skips evaluation.
     */
    private var jsEngine: JavaScriptEngine? = try {
        JavaScriptEngine()
    } catch (e: Error) {
        Log.error("Could not create JavaScript engine. Slot ads are effectively disabled.")
        Log.error(e)
        null
    }

    init {
        // Populate the JS environment.
        val adSelectorJavaInterface = object : AdSelectorJavaInterface {
            override fun richieGlobalParams(key: String): String? {
                return globalParameters.getString(key)
            }

            override fun setRichieGlobalParams(key: String, value: String?, expireSecondsUntilForEver: Int) {
                globalParameters.setString(key, value, expireSecondsUntilForEver)
            }
        }
        jsEngine?.set("window", AdSelectorJavaInterface::class.java, adSelectorJavaInterface)

        // The instance is kept in the global "as", which every later call relies on; a script that
        // fails here fails the constructor, and the engine is closed first.
        try {
            jsEngine?.evaluate(adSelectorJavascript)
            jsEngine?.evaluate("var as = adSelector.getInstance()")
        } catch (e: Exception) {
            jsEngine?.close()
            throw e
        }
    }

    override fun adDidDisplay(adIdentifier: String, slotName: String) {
        Log.debug {"$adIdentifier, $slotName"}
        try {
            // JSONObject.quote wraps each argument in double quotes and escapes quotes and
            // backslashes, so an identifier like a"b becomes "a\"b" and stays a single string
            // literal in the script.
            jsEngine?.evaluate("as.didShowAdForSlot(" + JSONObject.quote(adIdentifier) + ", " + JSONObject.quote(slotName) + ")")
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    override fun adDidNotDisplay(adIdentifier: String, slotName: String) {
        Log.debug {"$adIdentifier, $slotName"}
        try {
            jsEngine?.evaluate("as.didNotShowAdForSlot(" + JSONObject.quote(adIdentifier) + ", " + JSONObject.quote(slotName) + ")")
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    override fun enableAd(identifier: String) {
        Log.debug {"Enabling ad: $identifier"}
        try {
            jsEngine?.evaluate("as.enableAd(${JSONObject.quote(identifier)})")
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    override fun getAd(slot: String): String? {
        Log.debug {"slot: $slot"}
        // For slot top this yields {"slotName":"top"}, which is passed to getAd as an object
        // literal.
        val parameters = "{\"slotName\":${JSONObject.quote(slot)}}"
        return try {
            // The result is stringified in JavaScript, so the caller receives JSON text; with no
            // engine the nullable cast yields null without an exception.
            jsEngine?.evaluate("JSON.stringify(as.getAd($parameters))") as String?
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }

    override fun getAdList(): List<SlotAdInfo>? {
        return try {
            // With no engine the cast to non-null String throws and the catch below returns null;
            // a missing id or url, or a malformed url, likewise fails the whole list.
            val json = jsEngine?.evaluate("JSON.stringify(as.getAdList())") as String
            val jsonArray = JSONArray(json)
            val ret = ArrayList<SlotAdInfo>()
            val length = jsonArray.length()
            for (i in 0 until length) {
                val obj = jsonArray.getJSONObject(i)
                val id = obj.getString("id")
                // byteSize is optional and reads as 0 when absent, while id and url are required.
                val slotAdInfo = SlotAdInfo(
                    adIdentifier = id,
                    resourceURL = URL(obj.getString("url")),
                    localResourceByteSize = obj.optLong("byteSize")
                )
                ret += slotAdInfo
            }
            ret
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }

    override fun getState(): String? {
        return try {
            // As in getAdList, a missing engine or a non-string result ends in the catch and
            // returns null.
            jsEngine?.evaluate("as.getState()") as String
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }

    override fun release() {
        jsEngine?.let {
            // Closing before clearing the field makes a second release a no-op, and from then on
            // every method skips the engine.
            it.close()
            jsEngine = null
        }
    }

    override fun setState(state: String) {
        try {
            jsEngine?.evaluate("as.setState(${JSONObject.quote(state)})")
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    private fun adDidDisplayMessage(adIdentifier: String, slotName: String): String {
        return "Ad identifier: $adIdentifier, slot name: $slotName"
    }

    private fun adDidNotDisplayMessage(adIdentifier: String, slotName: String): String {
        return "Ad identifier: $adIdentifier, slot name: $slotName"
    }

    private fun enableAdMessage(identifier: String): String {
        return "Identifier: $identifier"
    }

    private fun getAdMessage(slot: String): String {
        return "Parameters: $slot"
    }

    private fun setStateMessage(state: String): String {
        return "State: $state"
    }
}
