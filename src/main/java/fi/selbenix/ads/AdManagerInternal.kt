package fi.selbenix.ads

import java.util.concurrent.Executor

/** What the ads SDK's own parts (reader, web views) need from the process's AdManager. */
abstract class AdManagerInternal {
    /** The single thread that ad state work runs on. */
    abstract fun getExecutor(): Executor

    /** Handles the events that MRAID web views send. */
    abstract fun getEventProcessor(): RichieMraidEventProcessor
}
