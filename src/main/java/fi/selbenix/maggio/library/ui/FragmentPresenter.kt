package fi.selbenix.maggio.library.ui

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import fi.selbenix.common.privacypolicy.CmpPresentationHelper
import fi.selbenix.common.privacypolicy.CmpPresentationHelperHolder

/**
 * Presents full-screen fragments (settings, search, privacy policy, ...) over the library in the
 * given container, each on the back stack so back or [popFragment] closes the top one. After
 * [invalidate] (the activity is gone) every call does nothing.
 */
class FragmentPresenter(
    private val containerId: Int,
    private val container: ViewGroup,
    private val fragmentManager: FragmentManager,
) : CmpPresentationHelper {
    private var valid = true

    override fun presentFragment(fragment: Fragment, tag: String) {
        // A transaction committed after the state is saved would throw, so the request is dropped
        // instead.
        if (!valid || fragmentManager.isStateSaved || fragmentManager.isDestroyed) return
        container.visibility = View.VISIBLE
        fragmentManager.beginTransaction()
            .add(containerId, fragment, tag)
            .addToBackStack(tag)
            .commit()
    }

    override fun popFragment() {
        if (!valid || fragmentManager.isStateSaved || fragmentManager.backStackEntryCount == 0) return
        fragmentManager.popBackStack()
    }

    /** Closes the given fragment and everything presented above it. */
    fun removeFragment(fragment: Fragment) {
        if (!valid || fragmentManager.isStateSaved) return
        val entries = (0 until fragmentManager.backStackEntryCount).map { fragmentManager.getBackStackEntryAt(it) }
        // Back stack names are the tags given in presentFragment, so the newest entry with this
        // tag is popped together with everything above it.
        val entry = entries.lastOrNull { it.name == fragment.tag }
        if (entry != null) {
            fragmentManager.popBackStack(entry.id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        } else if (fragment.isAdded) {
            fragmentManager.beginTransaction().remove(fragment).commit()
        }
    }

    fun invalidate() {
        valid = false
        // Clears the shared helper only while it still points here, so a newer presenter's
        // registration stays.
        if (CmpPresentationHelperHolder.presentationHelper === this) {
            CmpPresentationHelperHolder.presentationHelper = null
        }
    }
}
