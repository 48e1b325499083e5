/*
 * Runs scripts in one Rhino global scope created at construction. Callers can expose Java objects
 * to it and read results back as plain Java values. Each call enters a Rhino context on the
 * calling thread and exits it afterwards. close drops the scope, after which every call throws
 * IllegalStateException.
 */
package fi.selbenix.common.javascript

import org.mozilla.javascript.Context
import org.mozilla.javascript.NativeJavaObject
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined
import org.mozilla.javascript.Wrapper
import java.io.Closeable

/** One JavaScript global scope (Mozilla Rhino, interpreted); calls from any thread run one at a time. */
class JavaScriptEngine : Closeable {
    private var scope: ScriptableObject? = withContext { it.initStandardObjects() }

    @Synchronized
    fun evaluate(script: String): Any? = withContext { cx ->
        val result = cx.evaluateString(checkScope(), script, "script", 1, null)
        when (result) {
            // Undefined and null become null, wrapped Java objects are unwrapped and JS strings
            // become String; other values come back as Rhino returns them.
            null, is Undefined -> null
            is Wrapper -> result.unwrap()
            is CharSequence -> result.toString()
            else -> result
        }
    }

    @Synchronized
    fun <T> set(name: String, type: Class<T>, value: T) {
        withContext {
            val scope = checkScope()
            // The object is exposed as the given type, so scripts see that type's members.
            ScriptableObject.putProperty(scope, name, NativeJavaObject(scope, value, type))
        }
    }

    @Synchronized
    override fun close() {
        scope = null
    }

    private fun checkScope() = checkNotNull(scope) { "JavaScriptEngine is closed" }

    private fun <R> withContext(block: (Context) -> R): R {
        val cx = Context.enter()
        try {
            // -1 selects Rhino's interpreter, since generated JVM bytecode can't be loaded on
            // Android.
            cx.optimizationLevel = -1
            return block(cx)
        } finally {
            // Exiting in finally means a script error still leaves the thread's context.
            Context.exit()
        }
    }
}
