package fi.selbenix.maggio.reader.rendering

import fi.selbenix.ads.RuleEngineSetsRunnable
import fi.selbenix.ads.RuleEngineTextRunnable
import org.json.JSONObject
import java.util.concurrent.Executor

/**
 * Decides which of a page's rendering rules apply. Rules come as JSON text, each rule id mapped to
 * the conditions that must all hold ({"night-layer": ["dark-mode"], "wide-ad": ["landscape", "ads"]});
 * conditions are set by the renderer. Parsing runs on the worker executor; the listener hears on
 * the callback executor which rules became active and which stopped.
 */
class RuleEngine(
    private val worker: Executor,
    private val callbackExecutor: Executor,
    private val listener: Listener,
) {
    interface Listener {
        fun onRulesChanged(activated: Set<String>, deactivated: Set<String>)
    }

    private var rules: Map<String, Set<String>> = emptyMap()
    private var conditions: Set<String> = emptySet()
    private var activeRules: Set<String> = emptySet()

    fun loadRules(json: String) {
        worker.execute(RuleEngineTextRunnable(this, 0, json))
    }

    fun setConditions(newConditions: Set<String>) {
        worker.execute {
            synchronized(this) { conditions = newConditions.toSet() }
            evaluate()
        }
    }

    private fun parseRules(json: String) {
        val parsed = JSONObject(json).let { obj ->
            obj.keys().asSequence().associateWith { key ->
                val array = obj.getJSONArray(key)
                (0 until array.length()).map { array.getString(it) }.toSet()
            }
        }
        synchronized(this) { rules = parsed }
        evaluate()
    }

    private fun evaluate() {
        val (activated, deactivated) = synchronized(this) {
            val nowActive = rules.filterValues { conditions.containsAll(it) }.keys
            val result = LinkedHashSet(nowActive - activeRules) to LinkedHashSet(activeRules - nowActive)
            activeRules = nowActive
            result
        }
        if (activated.isNotEmpty() || deactivated.isNotEmpty()) {
            callbackExecutor.execute(RuleEngineSetsRunnable(this, activated, deactivated, 1))
        }
    }

    companion object {
        @JvmStatic
        fun `$r8$lambda$UJWrljxD7Byz_8Px5g7nchiqJsk`(engine: RuleEngine, json: String) {
            engine.parseRules(json)
        }

        @JvmStatic
        fun `$r8$lambda$2fPV_sE1r6w_XP65GRLmVqM3UEg`(engine: RuleEngine, activated: LinkedHashSet<String>, deactivated: LinkedHashSet<String>) {
            engine.listener.onRulesChanged(activated, deactivated)
        }
    }
}
