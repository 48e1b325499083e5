package fi.selbenix.maggio.reader.rendering

import fi.selbenix.ads.RuleEngineSetsRunnable
import org.json.JSONArray
import java.util.concurrent.Executor

/**
 * Keeps which of a page's rendering rules are active. Given the ids of the rules that now apply
 * (a JSON array of strings), it tells the listener, on the callback executor, which rules became
 * active and which stopped.
 */
class RuleEngine(
    private val callbackExecutor: Executor,
    private val listener: Listener,
) {
    interface Listener {
        fun onRulesChanged(activated: Set<String>, deactivated: Set<String>)
    }

    /**
     * Replaced only inside synchronized(this).
     */
    private var activeRules: Set<String> = emptySet()

    private fun applyActiveRules(json: String) {
        val array = JSONArray(json)
        val nowActive = (0 until array.length()).map { array.getString(it) }.toSet()
        // The diff and the replacement happen under one lock, so each call compares against the
        // previous call's set. Example: active {a, b} and new ["b", "c"] give activated {c} and
        // deactivated {a}.
        val (activated, deactivated) = synchronized(this) {
            (LinkedHashSet(nowActive - activeRules) to LinkedHashSet(activeRules - nowActive)).also { activeRules = nowActive }
        }
        // An unchanged set posts nothing to the listener.
        if (activated.isNotEmpty() || deactivated.isNotEmpty()) {
            // The listener is reached through callbackExecutor, not on the calling thread.
            callbackExecutor.execute(RuleEngineSetsRunnable(this, activated, deactivated, 1))
        }
    }

    companion object {
        @JvmStatic
        fun applyRules(engine: RuleEngine, json: String) {
            engine.applyActiveRules(json)
        }

        @JvmStatic
        fun notifyRulesChanged(engine: RuleEngine, activated: LinkedHashSet<String>, deactivated: LinkedHashSet<String>) {
            engine.listener.onRulesChanged(activated, deactivated)
        }
    }
}
