package fi.selbenix.common.ui.tabbar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import fi.selbenix.common.Assertions
import fi.selbenix.common.R

open class TabFragment : Fragment(), TabVisibility {
    private var fragment: Fragment? = null
    private var rootId: Int? = null

    var tabId: Int? = null
        private set

    fun onBackPressed(): Boolean {
        val fragmentManager = childFragmentManager

        if (handleBackPressed(fragmentManager)) {
            // Back press has been handled by one of this tab's child fragments.
            return true
        }

        // The stack is only popped while this tab is visible to the user, so a hidden tab never
        // takes the back press.
        if (userVisibleHint && fragmentManager.backStackEntryCount > 0) {
            // If there is something further on the back stack then pop it off.
            fragmentManager.popBackStack()
            return true
        }

        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            tabId = it.getInt(ARGUMENT_TAB)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.richie_tab_fragment, container, false)
        // A wrapped fragment given through create() is shown as the root content, without a back
        // stack entry, each time the view is created.
        fragment?.let {
            replaceFragment(it, false)
        }
        return view
    }

    override fun onDestroy() {
        // Drops the wrapped fragment, so a later onCreateView of this instance shows nothing until
        // replaceFragment is called.
        fragment = null
        super.onDestroy()
    }

    override fun onTabVisibilityChanged(visible: Boolean) {
        Assertions.assertMainThread()

        // Call tab visibility for the top level nested child.
        val topFragment = try {
            // Use the first child fragment, falling back to the wrapped fragment.
            val activeFragments = childFragmentManager.fragments
            activeFragments.firstOrNull()
        } catch (e: Exception) {
            fragment
        }

        (topFragment as? TabVisibility)?.onTabVisibilityChanged(visible)
        if (visible) {
            // onResume is called by hand on the top child, since a tab becoming visible does not
            // resume it through the lifecycle.
            topFragment?.onResume()
        }
    }

    /**
     * Pops the back stack back to and including the first back stack entry recorded since the
     * last pop to root.
     */
    fun popToRoot() {
        Assertions.assertMainThread()

        rootId?.let { id ->
            childFragmentManager.popBackStackImmediate(id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
        // The popped entry is gone, so the next pushed fragment is recorded as the new root.
        rootId = null
    }

    fun replaceFragment(fragment: Fragment, addToBackStack: Boolean) {
        Assertions.assertMainThread()

        val id = childFragmentManager.beginTransaction()
            .replace(R.id.tab_fragment_container, fragment, null).apply {
                if (addToBackStack) {
                    setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    addToBackStack(null)
                }
            }.commit()

        // Record the id of the first replace fragment to be used in popToRoot.
        if (rootId == null && id >= 0) {
            rootId = id
        }
    }

    companion object {
        private const val ARGUMENT_TAB = "tab"

        // Lets a visible child TabFragment handle the back press first.
        fun handleBackPressed(fragmentManager: FragmentManager): Boolean {
            Assertions.assertMainThread()

            // Only handle back presses while the library is visible.
            if (!LibraryVisibilityTracker.isLibraryVisible) {
                return false
            }

            // Recursion goes down through nested TabFragments, so the innermost visible tab gets
            // the first chance.
            for (childFragment in fragmentManager.fragments) {
                if (childFragment?.isVisible == true && childFragment is TabFragment) {
                    if (childFragment.onBackPressed()) {
                        return true
                    }
                }
            }

            return false
        }

        fun create(fragment: Fragment, tab: ITab): TabFragment {
            val tabFragment = TabFragment()
            tabFragment.fragment = fragment
            val args = Bundle()
            // The tab id goes into the arguments so onCreate can restore tabId after the fragment
            // is recreated.
            args.putInt(ARGUMENT_TAB, tab.id)
            tabFragment.arguments = args
            return tabFragment
        }
    }
}
