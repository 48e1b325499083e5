/*
 * Shows the settings screen as a fragment. It inflates the layout, sets the close button, and
 * styles the toolbar from its arguments. It then waits for five providers to resolve before
 * building an interactor and a controller, which becomes the recycler view's adapter. The binding,
 * controller and provider subscription all belong to the view, and onDestroyView releases them.
 * Arguments are written by the newInstance factories under the companion keys.
 */
package fi.selbenix.maggio.library.ui

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MFragmentSettingsPageBinding
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.rxjava.disposables.CompositeDisposable

class SettingsPageFragment : Fragment(), ScrollableFragment {
    private val localeContext: LocaleContext = Provider.static.localeContext
    private val disposeBag = CompositeDisposable()

    /**
     * Non-null only between onCreateView and onDestroyView, so resetScroll does nothing when no
     * view exists.
     */
    private var binding: MFragmentSettingsPageBinding? = null
    /**
     * Assigned only after the providers resolve, so it can still be null while the view is
     * showing.
     */
    private var controller: SettingsViewController? = null
    private val userProfile: UserProfile = Provider.static.userProfile

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val currentBinding = MFragmentSettingsPageBinding.inflate(inflater, container, false)
        val context = requireContext()

        val settingsCloseButton = currentBinding.settingsCloseButton
        val toolbar = currentBinding.settingsToolbar
        currentBinding.root.setBackgroundColor(ContextCompat.getColor(context, R.color.m_library_background))

        settingsCloseButton.text = localeContext.getString(R.string.ui_close_button)
        settingsCloseButton.setOnClickListener {
            Provider.fragmentPresenter.last { it?.popFragment() }
        }

        // A fragment created without arguments keeps the layout's own toolbar visibility and
        // colors.
        arguments?.let { it ->
            if (it.getBoolean(SHOW_TOOLBAR_KEY))
                toolbar.visibility = View.VISIBLE

            // On API 33 and later the typed lookup is used. Older releases use the untyped lookup
            // with a safe cast, so a value of another type becomes null instead of throwing.
            val toolBarColor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable(TOOLBAR_COLOR_KEY, ColorGroup::class.java)
            } else {
                it.getParcelable<Parcelable>(TOOLBAR_COLOR_KEY) as? ColorGroup
            }

            val toolBarTintColor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable(TOOLBAR_TINT_COLOR_KEY, ColorGroup::class.java)
            } else {
                it.getParcelable<Parcelable>(TOOLBAR_TINT_COLOR_KEY) as? ColorGroup
            }

            // Both colors must resolve or neither is applied, which keeps the toolbar background
            // and the button text color a matched pair.
            if (toolBarColor != null && toolBarTintColor != null) {
                toolbar.setBackgroundColor(toolBarColor.colorForCurrentTheme(context))
                settingsCloseButton.setTextColor(toolBarTintColor.colorForCurrentTheme(context))
            }
        }

        // The subscriber destructures all five results from one tuple, so nothing below runs until
        // every provider has produced a value.
        val providersSingle = Singles.zipToTuple(
            Provider.asyncOptionalSingle { it.settingsNewsCache },
            Provider.asyncSingle { it.loginStateProvider },
            Provider.navigationCoordinator.single,
            Provider.universalLinkOpener.single,
            Provider.iapRestorer.single
        )
        // The subscription is added to disposeBag, which onDestroyView clears together with the
        // view.
        providersSingle.subscribeBy { (optionalSettingsNewsCache, loginStateProvider, navigationCoordinator,
                                 universalLinkOpener, iapRestorer) ->
            val activity = requireActivity()
            val interactor = SettingsPageInteractor(
                requireActivity(),
                optionalSettingsNewsCache.value,
                localeContext,
                navigationCoordinator,
                universalLinkOpener,
                iapRestorer
            )
            // Receives the view's lifecycle scope, so work it launches there ends with the view,
            // not with the fragment.
            controller = SettingsViewController(
                currentBinding,
                activity,
                localeContext,
                userProfile,
                inflater,
                viewLifecycleOwner.lifecycleScope,
                optionalSettingsNewsCache.value,
                loginStateProvider,
                interactor,
            )

            currentBinding.settingsRecyclerView.apply {
                // With the animator removed, row changes show at once without the default item
                // animations.
                itemAnimator = null
                layoutManager = LinearLayoutManager(this@SettingsPageFragment.context)
                adapter = controller
            }
        }.disposeIn(disposeBag)

        binding = currentBinding
        return currentBinding.root
    }

    /**
     * The controller is told to shut down before the references are dropped and the subscriptions
     * cleared, and all of this happens before the base class tears down the view.
     */
    override fun onDestroyView() {
        controller?.onDestroy()
        controller = null
        binding = null

        disposeBag.clear()

        super.onDestroyView()
    }

    override fun resetScroll() {
        binding?.settingsRecyclerView?.scrollToPosition(0)
    }

    /**
     * Only a change to visible is reported to analytics. Hiding does nothing, and the base
     * implementation is not called.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        if (isVisibleToUser) {
            SettingsPageAnalyticsHelper.onUserOpenedSettings()
        }
    }

    companion object {
        const val SHOW_TOOLBAR_KEY = "SHOW_TOOLBAR_KEY"
        const val TOOLBAR_COLOR_KEY = "TOOLBAR_COLOR_KEY"
        const val TOOLBAR_TINT_COLOR_KEY = "TOOLBAR_TINT_COLOR_KEY"

        /**
         * Passes false with the default colors. Both colors are non-null, so onCreateView still
         * tints the close button text even though the toolbar stays hidden.
         */
        fun newInstance(): SettingsPageFragment {
            return newInstance(
                false,
                ColorGroup.defaultBackground,
                ColorGroup.defaultForeground
            )
        }

        fun newInstance(showToolbar: Boolean, toolBarColor: ColorGroup, toolBarTintColor: ColorGroup): SettingsPageFragment {
            return SettingsPageFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(SHOW_TOOLBAR_KEY, showToolbar)
                    putParcelable(TOOLBAR_COLOR_KEY, toolBarColor)
                    putParcelable(TOOLBAR_TINT_COLOR_KEY, toolBarTintColor)
                }
            }
        }
    }
}
