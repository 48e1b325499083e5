/*
 * Drives the app through its UI. It launches, taps Sign in in Settings, and reads the sign-in page
 * that the started browser intent points at. It then follows that page's link back in through
 * LaunchActivity. After reader1's entitlements arrive, it opens the paid daily and expects the
 * edition reader to start, then signs out.
 */
package fi.selbenix.maggio.library.login

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.selbenix.maggio.library.LaunchActivity
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.idleUntil
import fi.selbenix.maggio.library.withText
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.LibraryActivity
import fi.selbenix.maggio.reader.EditionReaderActivity
import fi.selbenix.stubs.backend.StandInBackend
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URL

/**
 * Sign-in from Settings as the app starts: the provider's page links back to the app through the
 * manifest's filter, the paid edition then downloads and opens, and sign-out makes the reader anonymous.
 */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Robolectric only records the intent that LaunchActivity starts, so the test builds
     * LibraryActivity from that intent itself.
     */
    private fun launch(intent: Intent): LibraryActivity {
        Robolectric.buildActivity(LaunchActivity::class.java, intent).setup()
        idleUntil(120_000, "library opened") { shadowOf(app).peekNextStartedActivity() != null }
        return Robolectric.buildActivity(LibraryActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
    }

    /**
     * Waits until a TextView with the title is shown, then clicks its parent view, where the row's
     * click is expected.
     */
    private fun clickRow(activity: Activity, title: String) {
        idleUntil("row $title") { activity.window.decorView.withText(title) != null }
        (activity.window.decorView.withText(title)!!.parent as View).performClick()
    }

    @Test
    fun signInFromSettingsDownloadsThePaidEdition() {
        StandInBackend.start()
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        var library = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        library.findViewById<View>(R.id.m_appbar_settings_button).performClick()
        clickRow(library, "Sign in")
        // The started intent is the browser's. Its URL is read directly over HTTP to get the page.
        val page = URL(shadowOf(app).nextStartedActivity.dataString).readText()
        // Takes the href of the link whose text is "Sign in as reader1".
        val redirect = Regex("href=\"([^\"]+)\">Sign in as reader1<").find(page)!!.groupValues[1]
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(redirect)).addCategory(Intent.CATEGORY_BROWSABLE)
        // The redirect must resolve to LaunchActivity through the manifest's intent filter.
        // setClass below then makes the relaunch explicit for buildActivity.
        assertEquals(LaunchActivity::class.java.name, app.packageManager.resolveActivity(link, 0)?.activityInfo?.name)
        library = launch(link.setClass(app, LaunchActivity::class.java))
        val entitlementsProvider = Provider.async!!.entitlementsProvider!!
        idleUntil("reader1's entitlements") { "demo-daily" in entitlementsProvider.entitlements }

        // Selects the bottom item with id 1, the tab where the paid edition is expected.
        library.findViewById<BottomNavigationView>(R.id.m_bottom_navigation_bar).selectedItemId = 1
        idleUntil("paid edition listed") { library.window.decorView.withText("Demo Daily 11.12.2026") != null }
        (library.window.decorView.withText("Demo Daily 11.12.2026")!!.parent as View).findViewById<Button>(R.id.m_button).performClick()
        // nextStartedActivity removes each intent it returns, so earlier intents are skipped until
        // the reader's intent is the next one recorded.
        idleUntil("edition opened") { shadowOf(app).nextStartedActivity?.component?.className == EditionReaderActivity::class.java.name }

        library.findViewById<View>(R.id.m_appbar_settings_button).performClick()
        clickRow(library, "Sign out")
        // After sign-out the provider still holds a jwt, but its entitlements are empty.
        idleUntil("anonymous again") { entitlementsProvider.entitlements.isEmpty() && entitlementsProvider.jwt != null }
    }
}
