package fi.selbenix.maggio.library

import android.app.Application
import androidx.lifecycle.ProcessLifecycleInitializer
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import fi.selbenix.ads.NativeMultiPageViewAssertionCallback
import fi.selbenix.common.Assertions
import fi.selbenix.common.Log
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.maggio.library.util.PicassoProvider

class LibraryApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // A device has run the manifest's androidx.startup provider (the process lifecycle) by now; a host that runs no
        // providers gets it here.
        if (!AppInitializer.getInstance(this).isEagerlyInitialized(ProcessLifecycleInitializer::class.java)) {
            InitializationProvider().attachInfo(this, null)
        }
        Assertions.callback = NativeMultiPageViewAssertionCallback()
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
