/*
 * Creates the SDK's process-wide entry object, which hands out editions, book library controllers
 * and the ad manager through one SdkFactory built from the application identifier and context.
 * Constructing a Richie stores it in a companion field, so ads() works only after a Richie exists
 * and throws IllegalStateException before that. The Continuation extension turns the appconfig
 * download's callback into a coroutine resume, so suspending code can wait for the SDK config.
 */
package fi.selbenix

import android.content.Context
import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.LibraryNavigationDelegate
import fi.selbenix.booklibraryui.binding.DataBindingValueProvider
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.AppconfigDownload
import fi.selbenix.common.appconfig.SdkConfig
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.AnalyticsListener
import fi.selbenix.editions.Editions
import fi.selbenix.editions.EditionsConfiguration
import fi.selbenix.editions.internal.event.DummyListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** The SDK entry, one per process: its features are made on demand by [SdkFactory]. */
class Richie(context: Context, applicationIdentifier: String) {
    private val sdkFactory = SdkFactory(applicationIdentifier, context)

    /**
     * Publishing the instance here is what makes ads() usable; constructing a second Richie
     * replaces the earlier one.
     */
    init {
        instance = this
        Log.debug(RichieCreatedLogMessage())
    }

    suspend fun editions(tokenProvider: TokenProvider, analyticsListener: AnalyticsListener): Editions =
        sdkFactory.editions(tokenProvider, analyticsListener, EditionsConfiguration())

    /**
     * Uses a default configuration like editions(), but passes a DummyListener in place of a
     * caller's analytics listener.
     */
    suspend fun books(
        tokenProvider: TokenProvider,
        fontProvider: DataBindingValueProvider.Fonts?,
        colorProvider: DataBindingValueProvider.Colors?,
        callbacks: LibraryNavigationDelegate?,
    ): BookLibraryController = sdkFactory.books(
        tokenProvider = tokenProvider,
        analyticsListener = DummyListener(),
        configuration = EditionsConfiguration(),
        delegate = callbacks,
        fontsProvider = fontProvider,
        colorsProvider = colorProvider,
    )

    companion object {
        // Volatile, so a Richie constructed on one thread is seen by ads() called on another.
        @Volatile
        private var instance: Richie? = null

        suspend fun ads(): AdManager = checkNotNull(instance) { "Richie has not been created" }.sdkFactory.adManager()

        fun createdLogMessage(): String = "Richie SDK created"
    }
}

/**
 * A config that arrived resumes the coroutine with it; a null config resumes it with an exception
 * that carries the download result.
 */
internal fun Continuation<SdkConfig>.appconfigDownloadCallback() =
    AppconfigDownload.Callback<SdkConfig> { result, config ->
        if (config != null) resume(config) else resumeWithException(Exception("Appconfig not available ($result)"))
    }
