/*
 * Sets up process-wide services when the process starts: Crashlytics-backed error reporting first,
 * then the assertion callback, the static provider and the image loader provider.
 */
package fi.selbenix.maggio.library

import android.app.Application
import com.google.firebase.crashlytics.FirebaseCrashlytics
import fi.selbenix.ads.NativeMultiPageViewAssertionCallback
import fi.selbenix.common.Assertions
import fi.selbenix.common.Log
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.maggio.library.util.PicassoProvider

class LibraryApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        RichieErrorReporting.configure(CrashlyticsErrorReporting(FirebaseCrashlytics.getInstance()))
        Assertions.callback = NativeMultiPageViewAssertionCallback()
        // Application.onCreate runs before any activity is created, so Provider.static is ready
        // when LaunchActivity and StandaloneLauncher read it.
        Provider.static = StaticProvider(this)
        Provider.picasso.set(PicassoProvider(this))
    }

    companion object {
        @JvmStatic
        fun handleAssertionFailure(e: AssertionError) {
            Log.error(e)
            RichieErrorReporting.sendErrorReport(e)
        }
    }
}
