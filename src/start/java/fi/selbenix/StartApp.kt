/*
 * Runs the app as a JUnit test under Robolectric and records what it shows at startup. The backend
 * is started once, then the launcher activity is set up. Every activity the app starts is launched
 * in turn until the library screen appears, or a three-minute deadline fails the run. After a
 * settling period, the visible texts are printed and the window is saved as a PNG under target.
 */
package fi.selbenix

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.stubs.backend.StandInBackend
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** The start command (mvn -q verify -Pstart), no test: the app as a device starts it, with the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    companion object {
        /**
         * Runs once before the test and prints the address that StandInBackend.start returns.
         */
        @BeforeClass @JvmStatic
        fun backend() = println("stand-in backend at " + StandInBackend.start())
    }

    /**
     * Advances the main looper's clock by ms, running every task due in that time.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.POST_NOTIFICATIONS)
        // As a device does before the first activity: the manifest's content provider (androidx.startup: the process lifecycle).
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // Needs an explicit component in the intent, otherwise !! throws. setup takes the activity
        // through create, start, resume and visible.
        fun launch(intent: Intent) = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup()
        var controller = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        var activity: Activity = controller.get()
        val deadline = System.currentTimeMillis() + 180_000
        // The bottom navigation menu must have at least one item, not just exist, before the
        // library counts as shown.
        fun libraryShown() = activity is LibraryActivity && !activity.isFinishing &&
            (activity.findViewById<BottomNavigationView?>(R.id.m_bottom_navigation_bar)?.menu?.size() ?: 0) > 0
        while (!libraryShown()) {
            check(System.currentTimeMillis() < deadline) { "the library screen did not show; last activity ${activity.javaClass.name}" }
            idle(100)
            Thread.sleep(20)
            // Robolectric only records startActivity calls. Each recorded intent is taken here and
            // launched by hand, and the previous activity is torn down only if it is finishing.
            shadowOf(app).nextStartedActivity?.let {
                val previous = controller
                controller = launch(it)
                activity = controller.get()
                if (previous.get().isFinishing) previous.pause().stop().destroy()
            }
        }
        // Thirty rounds give about 3 s of looper time and 1.5 s of real time for content to
        // settle.
        repeat(30) { idle(100); Thread.sleep(50) }
        val root = activity.window.decorView
        println("== ${activity.javaClass.simpleName}: texts on screen")
        // Skips any view that is not VISIBLE, together with everything under it.
        fun texts(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) println(v.text)
            if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i))
        }
        texts(root)
        val shot = File("target/start-screen.png").absoluteFile.also { it.parentFile.mkdirs() }
        // Bitmap.createBitmap throws if the root has not been laid out to a non-zero size.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The PNG format is lossless, so the quality of 100 has no effect.
        shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: $shot")
    }
}
