package fi.selbenix.maggio.library.ui

import android.Manifest
import android.app.Application
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonParser
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.StandaloneLauncher
import fi.selbenix.maggio.library.StandaloneState
import fi.selbenix.maggio.library.books.BooksGateway
import fi.selbenix.maggio.library.idleUntil
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.stubs.backend.StandInBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.net.URL

/**
 * What the stand-in config turns on at launch (one app start, the launcher being process-wide): the
 * app's analytics reach the backend, the book library is started and styled with the top bar managing
 * its miniplayer, and the settings' App info row shows the debug info.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class AppServicesTest {
    private fun analyticsEvents() = JsonParser.parseString(URL("${StandInBackend.baseUrl}analytics/events").readText())
        .asJsonArray.map { it.asJsonObject }

    @Test
    fun analyticsBooksAndAppInfoAtLaunch() {
        StandInBackend.start()
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        StandaloneLauncher.start(app)
        idleUntil("app ready") { StandaloneLauncher.state.state.value == StandaloneState.State.Ready }

        // Books: created and started with the config's colours.
        val books = BooksGateway.bookLibraryController()
        assertNotNull(books)
        // The first emitted audio player state carries the style taken from the config colour.
        assertEquals(Color.parseColor("#FFF3E0"), books!!.audioPlayerGateway.state.blockingFirst().style.backgroundColor)

        val activity = Robolectric.buildActivity(LibraryActivity::class.java).setup().get()
        // Runs the main-thread work posted during setup, including the top bar's layout.
        shadowOf(Looper.getMainLooper()).idle()

        // The top bar holds the book library's miniplayer, hidden while nothing plays.
        val miniplayer = activity.findViewById<ViewGroup>(R.id.m_top_bar_miniplayer_container)
        idleUntil("miniplayer") { miniplayer.findViewById<View?>(R.id.miniplayer_title) != null }
        // Child 0 is the miniplayer view, kept GONE while nothing plays.
        assertEquals(View.GONE, miniplayer.getChildAt(0).visibility)

        // Analytics: the launch and the first tab's screen view reach the stand-in's route.
        idleUntil("analytics events") { analyticsEvents().any { it["event"].asString == "Screen View" } }
        val events = analyticsEvents()
        // The message lists every recorded event if the check fails.
        assertTrue(events.toString(), events.any { it["event"].asString == "First Launch" })
        assertTrue(events.any { it["event"].asString == "Screen View" && it["attributes"].asJsonObject["Screen"].asString == "News" })

        // Settings' App info row shows the app's debug info.
        activity.findViewById<View>(R.id.m_appbar_settings_button).performClick()
        // A null view or zero rows both count as not shown yet. Rows appear only after the adapter
        // lays them out.
        idleUntil("settings rows") { activity.findViewById<RecyclerView?>(R.id.settings_recycler_view)?.childCount ?: 0 > 0 }
        val rows = activity.findViewById<RecyclerView>(R.id.settings_recycler_view)
        // Only laid-out rows are children here, so the App info row must fit on the screen that
        // the h1000dp qualifier gives.
        val appInfoRow = (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { it.findViewById<TextView>(android.R.id.text1).text.toString() == "App info" }
        appInfoRow.performClick()
        // Lets the click's dialog be shown before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val text = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        assertTrue(text, text.contains("BundleID: ${app.packageName}") && text.contains("UserIsSignedIn: false"))
        // The stored auth token is a credential: the text tells only that there is one.
        val token = Provider.static.userProfile.authToken
        // The token must exist; otherwise the absence check would prove nothing.
        assertTrue(text, token != null && !text.contains(token))
    }
}
