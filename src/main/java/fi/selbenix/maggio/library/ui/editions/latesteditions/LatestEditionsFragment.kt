/*
 * A tab fragment that reads its config and position from the arguments set by newInstance and
 * inflates its binding in onCreateView. Once the view exists, it builds a LatestEditionsController
 * from that binding, the config, the user's colour configuration and an editions standalone
 * fetched from Provider. The binding and the controller exist only between view creation and
 * onDestroyView, which clears both. matches claims tab configurations that carry main product
 * tags, and resetScroll animates the scroll view back to its origin.
 */
package fi.selbenix.maggio.library.ui.editions.latesteditions

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.rx.valueResult
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.standalone.databinding.FragmentLatestEditionsBinding
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.ui.TabConfigEquality
import fi.selbenix.maggio.library.util.LocaleContext

class LatestEditionsFragment : Fragment(), ScrollableFragment, TabConfigEquality {
    /**
     * Stays 0 until onCreate runs. onCreate then sets it from the arguments, or to -1 if the
     * position key is missing.
     */
    override var position: Int = 0
        private set

    private val userProfile: UserProfile = Provider.static.userProfile

    /**
     * Null when the config argument is missing or of another type; onViewCreated then returns
     * without building a controller.
     */
    private var config: LatestEditionsFragmentConfig? = null
    private var binding: FragmentLatestEditionsBinding? = null
    private var controller: LatestEditionsController? = null

    private val localeContext: LocaleContext = Provider.static.localeContext

    /**
     * Replaces the fragment's default creation extras with an empty set, so view models made
     * through the default factory receive none of them.
     */
    override val defaultViewModelCreationExtras: CreationExtras
        get() = CreationExtras.Empty

    /**
     * Any non-null tag list matches, an empty one included.
     */
    override fun matches(tabConfiguration: TabConfiguration): Boolean =
        tabConfiguration.mainProductTags != null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = requireArguments()
        position = args.getInt(KEY_POSITION, -1)
        // On API 33 and above the typed getter is used. Older versions use the deprecated untyped
        // getter with a safe cast, so an argument of the wrong type gives null instead of
        // throwing.
        config = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            args.getParcelable(KEY_CONFIG, LatestEditionsFragmentConfig::class.java)
        } else {
            @Suppress("DEPRECATION")
            args.getParcelable<Parcelable>(KEY_CONFIG) as? LatestEditionsFragmentConfig
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val binding = FragmentLatestEditionsBinding.inflate(inflater, container, false)
        this.binding = binding
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Cleared so no views are held after the view is gone; resetScroll and later callbacks
        // then see null. The controller is cleared with the binding because it was built from it.
        binding = null
        controller = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each guard leaves the tab without a controller if its value is missing.
        val context = context ?: return
        val config = config ?: return
        val binding = binding ?: return
        // The controller is built only after the editions standalone resolves; if it yields no
        // value the tab is left without a controller. The wait ends with the view.
        viewLifecycleOwner.lifecycleScope.launchWithOuterScope {
            // A failed result, like an absent value, becomes null through getOrNull and ends the
            // coroutine early.
            val editionsStandalone = Provider.editionsStandalone.single.valueResult().getOrNull()?.value
                ?: return@launchWithOuterScope

            // The colour configuration is read once, when the controller is built.
            controller = LatestEditionsController(
                context,
                userProfile.getUIConfiguration().colorsConfiguration,
                binding,
                config,
                editionsStandalone,
                this,
                localeContext
            )
        }
    }

    // ScrollableFragment
    override fun resetScroll() {
        // Scrolling by the negated current offsets ends at (0, 0); for example, scrollY 300 gives
        // smoothScrollBy(0, -300). Nothing happens when there is no view.
        binding?.mLatestIssuesScrollView?.let { scrollView ->
            scrollView.smoothScrollBy(-scrollView.scrollX, -scrollView.scrollY)
        }
    }

    companion object {
        private const val KEY_CONFIG = "config"
        private const val KEY_POSITION = "position"

        @JvmStatic
        fun newInstance(config: LatestEditionsFragmentConfig, position: Int): LatestEditionsFragment =
            LatestEditionsFragment().apply {
                val args = Bundle()
                // Arguments are kept when the fragment is recreated, so onCreate can read these
                // same keys back after a configuration change.
                args.putParcelable(KEY_CONFIG, config)
                args.putInt(KEY_POSITION, position)
                arguments = args
            }
    }
}
