package fi.selbenix

import android.content.Context
import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.LibraryNavigationDelegate
import fi.selbenix.booklibraryui.binding.DataBindingValueProvider
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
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
class Richie @JvmOverloads constructor(
    context: Context,
    applicationIdentifier: String,
    storageLocation: StorageOption = StorageOption.INTERNAL,
    private val analyticsListener: AnalyticsListener = DummyListener(),
    private val editionsConfiguration: EditionsConfiguration = EditionsConfiguration(),
) {
    private val sdkFactory = SdkFactory(applicationIdentifier, context, storageLocation)

    init {
        instance = this
        Log.debug(RichieExternalSyntheticLambda2())
    }

    suspend fun editions(
        tokenProvider: TokenProvider,
        analyticsListener: AnalyticsListener = this.analyticsListener,
        configuration: EditionsConfiguration = editionsConfiguration,
    ): Editions = sdkFactory.editions(tokenProvider, analyticsListener, configuration)

    suspend fun books(
        tokenProvider: TokenProvider,
        fontProvider: DataBindingValueProvider.Fonts? = null,
        colorProvider: DataBindingValueProvider.Colors? = null,
        callbacks: LibraryNavigationDelegate? = null,
    ): BookLibraryController = sdkFactory.books(
        tokenProvider = tokenProvider,
        analyticsListener = analyticsListener,
        configuration = editionsConfiguration,
        delegate = callbacks,
        fontsProvider = fontProvider,
        colorsProvider = colorProvider,
    )

    companion object {
        @Volatile
        private var instance: Richie? = null

        @JvmStatic
        suspend fun ads(): AdManager =
            checkNotNull(instance) { "Richie has not been created" }.sdkFactory.adManager()

        @JvmStatic
        fun `logMessage$lambda$0`(): String = "Richie SDK created"
    }
}

internal fun Continuation<SdkConfig>.appconfigDownloadCallback() =
    AppconfigDownload.Callback<SdkConfig> { result, config ->
        if (config != null) resume(config) else resumeWithException(Exception("Appconfig not available ($result)"))
    }
