/*
 * Drives the settings page. SettingsViewController is a RecyclerView adapter whose rows buildRows
 * rebuilds as a whole from the current login state, the interactor's flags, the cached size and
 * offline progress, and the app config. SettingsPageInteractor carries out the row actions through
 * the navigation coordinator, the IAP restorer, the news cache and the fragment presenter. Results
 * that arrive later (login changes, cache size, offline progress) only set fields and call reload,
 * so rows show new values after a rebuild. The owner must call onDestroy to dispose the login
 * subscription and detach the adapter from the recycler view.
 */
package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.analytics.Event
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.billing.operations.IapRestorer
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.login.LoginStateProvider
import fi.selbenix.maggio.library.news.cache.SettingsNewsCache
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MFragmentSettingsPageBinding
import fi.selbenix.maggio.library.util.IUniversalLinkOpener
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.ui.view.styles.applyStyle
import fi.selbenix.maggio.library.ui.view.styles.bodyTextStyle
import fi.selbenix.rxjava.disposables.Disposable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The rows of the settings page: sign in or out, restore purchases, the news cache size (tap
 * clears it), the privacy policy, push settings, app info and, when configured, the development
 * screen. Rebuilt when the login state changes.
 */
class SettingsViewController(
    private val binding: MFragmentSettingsPageBinding,
    private val activity: Activity,
    private val localeContext: LocaleContext,
    private val userProfile: UserProfile,
    private val inflater: LayoutInflater,
    private val lifecycleScope: LifecycleCoroutineScope,
    private val settingsNewsCache: SettingsNewsCache?,
    private val loginStateProvider: LoginStateProvider,
    private val interactor: SettingsPageInteractor,
) : RecyclerView.Adapter<SettingsViewController.RowViewHolder>() {

    /**
     * A null detail hides the second line, and a null action makes the row not clickable.
     */
    class Row(val title: String, val detail: String?, val action: (() -> Unit)?)

    class RowViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The ids match the two text views of the platform's simple_list_item_2 layout inflated
         * below.
         */
        val title: TextView = view.findViewById<TextView>(android.R.id.text1)
        val detail: TextView = view.findViewById<TextView>(android.R.id.text2)
    }

    private val titleStyle = bodyTextStyle(userProfile.getUIConfiguration().colorsConfiguration.textColor)
    private val detailStyle = bodyTextStyle(userProfile.getUIConfiguration().colorsConfiguration.textColor, 13f)
    /**
     * Replaced as a whole list on each reload and never changed in place.
     */
    private var rows: List<Row> = emptyList()
    /**
     * Null until the first size read finishes, so the cache row shows no detail until then.
     */
    private var newsCacheSize: Long? = null
    /**
     * Holds "done / total", such as "3 / 10", while offline caching runs, and null otherwise.
     */
    private var offlineProgress: String? = null
    private val loginStateDisposable: Disposable

    init {
        rows = buildRows()
        // Errors are swallowed; by RxJava's rules, login changes stop arriving after an error.
        loginStateDisposable = loginStateProvider.loginState.subscribeBy(onError = {}, onNext = { reload() })
        updateNewsCacheSize()
    }

    fun reload() {
        rows = buildRows()
        // Every row is rebuilt and reported changed, since there is no per-row diff.
        notifyDataSetChanged()
    }

    private fun buildRows(): List<Row> {
        val rows = mutableListOf<Row>()
        if (loginStateProvider.isUserLoggedIn()) {
            // Reloads right after signing out, without waiting for the login state to emit.
            rows += Row(localeContext.getString(R.string.ui_settings_sign_out), null) { interactor.signOut(); reload() }
        } else {
            rows += Row(localeContext.getString(R.string.ui_settings_sign_in), null) { interactor.signIn() }
        }
        if (interactor.canRestorePurchases) {
            rows += Row(localeContext.getString(R.string.ui_settings_restore_purchases), null) { interactor.restorePurchases() }
        }
        if (settingsNewsCache != null) {
            // The byte count is formatted as a short localized size, such as "1.5 MB".
            val size = newsCacheSize?.let { Formatter.formatShortFileSize(activity, it) }
            rows += Row(localeContext.getString(R.string.ui_settings_clear_news_cache), size) {
                // Runs on the lifecycle scope, so it is cancelled when that lifecycle is
                // destroyed. The size is read again only after clearing finishes.
                lifecycleScope.launch {
                    interactor.clearNewsCache()
                    updateNewsCacheSize()
                }
            }
            rows += Row(localeContext.getString(R.string.ui_settings_download_news_offline), offlineProgress) {
                settingsNewsCache.precacheForOffline(
                    onProgress = { done, total -> activity.runOnUiThread { offlineProgress = "$done / $total"; reload() } },
                    onDone = { _ -> activity.runOnUiThread { offlineProgress = null; updateNewsCacheSize() } }
                )
            }
        }
        if (interactor.hasPrivacyPolicy) {
            rows += Row(localeContext.getString(R.string.ui_settings_privacy_policy), null) { interactor.showPrivacyPolicy() }
        }
        rows += Row(localeContext.getString(R.string.ui_settings_push_notifications), null) { interactor.showPushSettings() }
        // Without the provider, both the detail and the action are null, so the row shows only its
        // title and cannot be tapped.
        val appInfo = Provider.async?.appDebugInfoProvider
        rows += Row(
            localeContext.getString(R.string.ui_settings_app_info),
            appInfo?.let { "${it.appName} ${it.versionNumber}" },
            appInfo?.let { { interactor.showAppInfo(it.appInfo()) } }
        )
        // The development row is added only when the app config has a development screen config.
        if (userProfile.appConfig?.settingsDevelopmentScreenConfig != null) {
            rows += Row(localeContext.getString(R.string.ui_development_tools), null) { interactor.showDevelopmentScreen() }
        }
        return rows
    }

    private fun updateNewsCacheSize() {
        val cache = settingsNewsCache ?: return
        lifecycleScope.launch {
            // The cache is measured on the IO dispatcher; the field is set and the rows are
            // rebuilt back on the scope's main dispatcher.
            newsCacheSize = withContext(Dispatchers.IO) { cache.cacheSizeBytes() }
            reload()
        }
    }

    override fun getItemCount() = rows.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        RowViewHolder(inflater.inflate(android.R.layout.simple_list_item_2, parent, false))

    override fun onBindViewHolder(holder: RowViewHolder, position: Int) {
        val row = rows[position]
        holder.title.text = row.title
        holder.title.applyStyle(titleStyle)
        holder.detail.applyStyle(detailStyle)
        holder.detail.text = row.detail
        holder.detail.visibility = if (row.detail != null) View.VISIBLE else View.GONE
        // Holders are reused, so rows without an action must clear the listener a previous row may
        // have set.
        holder.itemView.setOnClickListener(row.action?.let { action -> View.OnClickListener { action() } })
        // setOnClickListener(null) leaves clickability as it was, so it is set here explicitly for
        // reused holders.
        holder.itemView.isClickable = row.action != null
    }

    fun onDestroy() {
        loginStateDisposable.dispose()
        // Detaching the adapter stops the recycler view from holding this controller.
        binding.settingsRecyclerView.adapter = null
    }
}

/** What the settings rows do. */
class SettingsPageInteractor(
    private val activity: FragmentActivity,
    private val settingsNewsCache: SettingsNewsCache?,
    private val localeContext: LocaleContext,
    private val navigationCoordinator: NavigationCoordinator,
    universalLinkOpener: IUniversalLinkOpener,
    private val iapRestorer: IapRestorer,
) {
    /**
     * Read from the profile on each access, so hasPrivacyPolicy and showPrivacyPolicy follow the
     * current config.
     */
    private val privacyPolicyFile: String?
        get() = Provider.static.userProfile.appConfig?.privacyPolicyConfiguration?.fileName

    val hasPrivacyPolicy: Boolean
        get() = privacyPolicyFile != null

    val canRestorePurchases: Boolean
        get() = iapRestorer.isEnabled

    /**
     * An empty map becomes an empty query string.
     */
    fun signIn() = navigationCoordinator.showModalSignInView(emptyMap())

    /**
     * A user logout, not an internal one, so the logout analytics event is written.
     */
    fun signOut() = LogOutInteractor().logOut()

    fun restorePurchases() = iapRestorer.restorePurchases()

    suspend fun clearNewsCache() {
        settingsNewsCache?.clear()
    }

    fun showPrivacyPolicy() {
        val file = privacyPolicyFile ?: return
        // Passes true where the consent flow passes false, so this copy of the policy is shown in
        // its closeable form.
        Provider.fragmentPresenter.last { it?.presentFragment(PrivacyPolicyFragment.newInstance(file, true), "Privacy policy") }
    }

    fun showPushSettings() = navigationCoordinator.showPushNotificationSettingsUI()

    fun showAppInfo(text: String) {
        // The dialog has only a close button, which just dismisses it.
        AlertDialog.Builder(activity)
            .setTitle(localeContext.getString(R.string.ui_settings_app_info))
            .setMessage(text)
            .setNegativeButton(localeContext.getString(R.string.ui_close_button), null)
            .show()
    }

    fun showDevelopmentScreen() {
        Provider.fragmentPresenter.last { it?.presentFragment(SettingsDevelopmentScreenFragment(), "Development") }
    }
}

object SettingsPageAnalyticsHelper {
    /**
     * Each call reports the screen and writes an event; repeated calls are not merged.
     */
    fun onUserOpenedSettings() {
        Provider.static.screenTracker.currentScreenChanged("Settings")
        LibraryAnalytics.write(Event.create("Settings Opened"))
    }
}
