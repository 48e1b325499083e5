/*
 * Runs library components against StandInBackend. It covers the standalone launch through to
 * Ready, an entitlements refresh with a rejected token, a purchase and restore through
 * BillingClient.StandInStore, asset-pack file lookup, and universal-link parsing and opening. Each
 * test starts the backend itself, and tearDown stops it. StandaloneLauncher,
 * UserProfilePurchasedProductsGateway and ExecutorPool are process-wide, so tests set up what they
 * use.
 */
package fi.selbenix.maggio.library

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.android.billingclient.api.BillingClient
import com.google.gson.Gson
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.appconfig.UrlProvider
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.networking.AppdataNetworkingImpl
import fi.selbenix.common.utils.legacyPreferences
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackProvider
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.entitlements.DistFreeTokenGateway
import fi.selbenix.maggio.library.entitlements.EntitlementsAnalyticsDataStore
import fi.selbenix.maggio.library.entitlements.EntitlementsEndpoint
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.UserProfilePurchasedProductsGateway
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.paywall.PaywallIapContext
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.util.UniversalLinkAction
import fi.selbenix.maggio.library.util.UniversalLinkOpener
import fi.selbenix.maggio.library.util.UniversalLinkParser
import fi.selbenix.maggio.library.util.UniversalLinkParserResult
import fi.selbenix.stubs.backend.StandInBackend
import kotlinx.coroutines.MainScope
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() = StandInBackend.stop()

    @Test
    fun launchRetriesWithoutConfigThenReachesReadyAndStoresPushToken() {
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET, android.Manifest.permission.ACCESS_NETWORK_STATE)
        // When the running application is not a LibraryApplication, Provider.static is given a
        // StaticProvider built from it.
        if (app !is LibraryApplication) Provider.static = StaticProvider(app)
        // The launcher is one per process: another test class in this sandbox may have started it.
        if (StandaloneLauncher.state.state.value == StandaloneState.State.Launching) {
            // Points at an address where the launch is expected to fail, so that a launch left in
            // Launching ends in Failed before the real start.
            System.setProperty("TEST_RUNNER_SERVER_URL", "http://127.0.0.1:9/")
            StandaloneLauncher.start(app)
            idleUntil { StandaloneLauncher.state.state.value is StandaloneState.State.Failed }
        }
        // The backend starts only after the failed launch, so the second start is the one that can
        // reach Ready. The 120 seconds allow for the whole launch.
        StandInBackend.start()
        StandaloneLauncher.start(app)
        idleUntil(120_000) { StandaloneLauncher.state.state.value == StandaloneState.State.Ready }
        assertNotNull(Provider.async)
        assertTrue(LaunchCompletedSteps.APP_READY_TO_LAUNCH.value in StandaloneLauncher.launchLog.completedSteps)
        assertNotNull(app.legacyPreferences().getString("push_instance_token", null))
        // Once the launch's asset pack cleaner has run (both file-system threads free), Fetch's registry is kept.
        val cleaned = CyclicBarrier(3)
        repeat(2) { ExecutorPool.fsExecutor.execute { cleaned.await() } }
        cleaned.await(30, TimeUnit.SECONDS)
        assertTrue(app.filesDir.walk().any { it.name == "Registry.store" })
    }

    /**
     * Builds an EntitlementsProvider on the backend's entitlements URL, taking the token and
     * purchases gateways from profile.
     */
    private fun entitlementsProvider(profile: UserProfile) = EntitlementsProvider(
        EntitlementsEndpoint.create("${UrlProvider.baseUrl}entitlements/v1/entitlements", null),
        UrlAsyncFactory(AppdataNetworkingImpl(app)), DistFreeTokenGateway(profile), UserProfilePurchasedProductsGateway,
        Gson(), EntitlementsAnalyticsDataStore(app, Gson()), { true }, MainScope(),
    )

    @Test
    fun entitlementsRefreshLogsOutOn401() {
        StandInBackend.start()
        // The backend never issued this token, so the refresh should get a 401.
        val profile = UserProfile(app).apply { authToken = "not-issued-by-server" }
        UserProfilePurchasedProductsGateway.configure(profile)
        val provider = entitlementsProvider(profile)
        var unauthorized = false
        provider.unauthorizedResponseObservable.subscribe { unauthorized = true }
        // The call returns true, and the 401 arrives later through unauthorizedResponseObservable.
        assertTrue(provider.refreshEntitlementsIgnoringExpiry())
        idleUntil { unauthorized }
        // After the 401 the jwt is cleared. The next refresh is expected to bring a new jwt with
        // no entitlements.
        assertNull(provider.jwt)
        provider.refreshEntitlementsIgnoringExpiry()
        idleUntil { provider.jwt != null }
        assertTrue(provider.entitlements.isEmpty())
    }

    @Test
    fun purchaseIsRefusedWhileUnpaidAndStorePurchaseIsAcknowledged() {
        StandInBackend.start()
        UserProfilePurchasedProductsGateway.configure(UserProfile(app))
        // StandInStore is reached statically, so it is cleared to keep purchases from other tests
        // out.
        BillingClient.StandInStore.clear()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val manager = PurchaseManager(activity, listOf("premium_monthly"), PaywallIapContext({ true }, { _, _ -> }))
        shadowOf(Looper.getMainLooper()).idle()
        // purchase returns true, but with nothing in StandInStore no purchase reaches the gateway.
        assertTrue(manager.purchase("premium_monthly"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(UserProfilePurchasedProductsGateway.purchases().isEmpty())
        // Once the store holds a purchase, restorePurchases is expected to record its token in the
        // gateway under the product id.
        BillingClient.StandInStore.setPurchase("premium_monthly", "token-1")
        var restored: List<String>? = null
        manager.restorePurchases(silentRestore = false) { restored = it }
        idleUntil { restored != null }
        assertEquals("token-1", UserProfilePurchasedProductsGateway.purchases()["premium_monthly"])
        manager.dispose()
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun assetPackIsRequestedAndScaledFileFound() {
        StandInBackend.start()
        var pack: AssetPack? = null
        AssetPackProvider(app, AppdataNetworkingImpl(app)).requestAssetPack("${UrlProvider.baseUrl}assetpacks/library/manifest.json") { pack = it }
        idleUntil { pack != null }
        assertNotNull(pack!!.getFile("paywall.html"))
        assertNotNull(pack!!.getDrawable("images/logo.png"))
        // Asked for under another extension, the scaled file is found by its name.
        assertNotNull(pack!!.getDrawable("images/logo.jpg"))
    }

    @Test
    fun universalLinkIsParsedAndOpened() {
        // Reads the library app config from the backend's data files, by a path relative to the
        // working directory, and takes the parser script from its news config.
        val config = Gson().fromJson(File("stubs/backend/data/appconfig/library/appconfig.json").readText(), AppConfig::class.java)
        val js = config.newsConfig!!.universalLinkParserJs!!
        assertEquals(UniversalLinkParserResult.Article("a1"), UniversalLinkParser(js).parse("https://news.example.com/article/a1"))
        assertEquals(UniversalLinkParserResult.None, UniversalLinkParser(js).parse("https://other.example.com/x"))
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://news.example.com/article/a2")).addCategory(Intent.CATEGORY_BROWSABLE)
        assertEquals(LaunchActivity::class.java.name, app.packageManager.resolveActivity(link, 0)?.activityInfo?.name)
        var tab: String? = null
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The tab callback is the only one the test watches; the others do nothing.
        val opener = UniversalLinkOpener(js, activity, null, UserProfile(app), { tab = it }, {}, {}, {}, {}, {}, {}, null)
        // A section link is expected to switch tabs, returning SECTION_NAVIGATION and passing the
        // section name "front".
        val action = opener.tryToOpenUniversalLink("https://news.example.com/section/front", NavigationSource.UniversalLink) {}
        assertEquals(UniversalLinkAction.SECTION_NAVIGATION, action)
        assertEquals("front", tab)
    }
}
