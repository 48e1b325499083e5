/*
 * Maps an Extractor to its underlying implementation's simple class name, and supplies a log
 * message from Richie.createdLogMessage().
 */
package fi.selbenix

import androidx.media3.extractor.Extractor

import com.google.common.base.Function

import fi.selbenix.common.Log

class RichieCreatedLogMessage : Function<Any?, Any?>, Log.LogMessage {
    override fun apply(obj: Any?): Any? {
        return (obj as Extractor).underlyingImplementation.javaClass.simpleName
    }

    override fun message(): String {
        return Richie.createdLogMessage()
    }
}
