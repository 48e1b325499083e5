package fi.selbenix.maggio.library

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.Shadows.shadowOf
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The host as a device online: Robolectric's active (mobile) network on SDK 35 lacks INTERNET, so
 * the app's online check would say offline. Set up before each test's application, for every test
 * and the start command (registered in META-INF/services).
 */
class ConnectedNetwork : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        // Cellular transport with INTERNET, matching the TYPE_MOBILE network it is attached to
        // below.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The connectivity shadow keeps its networks in static state, shared by every instance.
        ShadowConnectivityManager().setNetworkCapabilities(ShadowNetwork.newInstance(ConnectivityManager.TYPE_MOBILE), capabilities)
    }
}
