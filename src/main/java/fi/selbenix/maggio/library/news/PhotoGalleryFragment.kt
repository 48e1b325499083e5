/*
 * Shows a list of news photos in a swipeable full-screen pager that opens at a chosen index, with
 * a count indicator, a close button and a tap that fades the toolbar and captions in and out.
 * newInstance packs the photos, start index, a JSON string of the containing article's analytics
 * attributes and a navigation source into the arguments. onCreate unpacks them, reports the
 * gallery open and first photo view on a first creation, and registers a back-stack listener that
 * reports the close. onCreateView then builds the pager, whose page listener reports each later
 * swipe. Orientation support is widened on attach and restored on close or detach.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.graphics.Matrix
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.viewpager.widget.ViewPager
import com.fasterxml.jackson.databind.ObjectMapper
import com.github.chrisbanes.photoview.PhotoView
import com.google.gson.Gson
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.news.analytics.analyticsParametersFromArticleFeedArticle
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.OrientationControlActivity
import kotlin.math.max

@SuppressLint("SetTextI18n")
class PhotoGalleryFragment : Fragment() {

    /**
     * Supplies the localized label for the close button.
     */
    private val localeContext = Provider.static.localeContext

    /**
     * Stays null when the arguments carry no photo list; onCreateView then returns null and the
     * zoom, caption and event helpers do nothing.
     */
    private var gallery: ArrayList<NewsPhoto>? = null
    private var startIndex: Int = 0
    private var containerArticleId: String = ""
    private var titleTextView: TextView? = null
    private var toolbar: Toolbar? = null
    private var viewPager: ViewPager? = null
    private var orientationControl: OrientationControlActivity? = null
    /**
     * Holds only View.VISIBLE or View.GONE and is flipped by switchFullImageMode; the views
     * themselves are faded by alpha, not given this visibility.
     */
    private var decorationVisibility: Int = View.VISIBLE
    /**
     * Never null after onCreate because a missing argument falls back to an empty string, so the
     * null checks before each event always pass once the arguments are read.
     */
    private var navigationSource: String? = null
    /**
     * Last selected page, compared with the newly selected one to name the swipe: going from 2 to
     * 3 reports LEFT_SWIPE, and from 3 to 2 reports RIGHT_SWIPE.
     */
    private var previousIndex: Int = -1

    /**
     * Hands view-model factories an empty set of extras instead of the fragment's default ones.
     */
    override val defaultViewModelCreationExtras: CreationExtras
        get() = CreationExtras.Empty

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Orientation is only widened when the host implements OrientationControlActivity; other
        // hosts keep their own handling.
        activity?.also {
            if (it is OrientationControlActivity) {
                this.orientationControl = it
                it.enableFullOrientationSupport()
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Posts the reset to the main looper 50 ms later instead of running it inside the
        // configuration callback.
        Handler(Looper.getMainLooper()).postDelayed({
            resetZoom()
        }, 50)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.also {
            // Android 13 and later use the typed overload; older versions use the untyped one.
            gallery =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    it.getParcelableArrayList(GALLERY_KEY, NewsPhoto::class.java)
                else
                    it.getParcelableArrayList(GALLERY_KEY)
        }
        // A missing start index reads as 0.
        startIndex = arguments?.getInt(START_INDEX_KEY) ?: 0
        containerArticleId = arguments?.getString(CONTAINER_ARTICLE_UUID) ?: ""
        navigationSource = arguments?.getString(NAVIGATION_SOURCE) ?: ""
        // Seeds the swipe direction check with the page the gallery opens on.
        previousIndex = startIndex

        // A fragment recreated from saved state does not send the open and first-view events
        // again.
        if (savedInstanceState == null) {
            sendGalleryOpenEvent("tap")
            sendGalleryPhotoViewEvent(initialPhoto(), "tap")
        }
        // Runs on every creation, including recreation, so each instance reports its own close.
        setupSendingGalleryCloseEvent()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Without a context or a photo list no view is built and null is returned.
        context?.let {
            gallery?.also { gallery ->
                val fragmentView =
                    inflater.inflate(R.layout.m_photo_gallery, container, false)
                val closeButton =
                    fragmentView.findViewById<Button>(R.id.m_photo_gallery_close_button)
                closeButton.text = localeContext.getString(R.string.ui_close_button)
                closeButton.setOnClickListener { close() }
                titleTextView = fragmentView.findViewById(R.id.m_photo_gallery_count_indicator)
                // Counts from one: opening at index 2 of 5 photos shows "3/5".
                titleTextView?.text = "${startIndex + 1}/${gallery.size}"
                toolbar = fragmentView.findViewById(R.id.m_photo_gallery_toolbar)
                viewPager = fragmentView.findViewById(R.id.m_photo_gallery_view_pager)
                // Keeps one page on each side alive, so the pager holds at most three child views;
                // the loops in switchFullImageMode and resetZoom reach only those.
                viewPager?.offscreenPageLimit = 1
                // The first callback toggles full-image mode on a tap; the second gives new pages
                // the caption alpha that matches the current mode, 1 when decorations are shown
                // and 0 when hidden.
                viewPager?.adapter = PhotoGalleryPageAdapter(it, gallery, {
                    switchFullImageMode()
                }, {
                    if (decorationVisibility == View.VISIBLE) {
                        1.0f
                    } else {
                        0.0f
                    }
                })
                viewPager?.setCurrentItem(startIndex, false)
                // Attached after the initial jump, so only the user's swipes send a photo-view event.
                viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrolled(
                        position: Int,
                        positionOffset: Float,
                        positionOffsetPixels: Int
                    ) {
                    }

                    override fun onPageSelected(position: Int) {
                        updateUI(position)
                        // Equal positions count as a right swipe because only a strictly larger
                        // position is treated as left.
                        val gesture =
                            if (previousIndex < position) Gesture.LEFT_SWIPE.value else Gesture.RIGHT_SWIPE.value
                        previousIndex = position
                        sendGalleryPhotoViewEvent(gesture)
                    }

                    override fun onPageScrollStateChanged(state: Int) {}

                })
                return fragmentView
            }
        }
        return null
    }

    private fun updateUI(position: Int) {
        gallery?.also { gallery ->
            titleTextView?.text = "${position + 1}/${gallery.size}"
            resetZoom()
        }
    }

    private fun switchFullImageMode() {
        // Alpha is chosen from the state before the flip: visible decorations fade to 0 and the
        // state becomes GONE, while hidden ones fade back to 1.
        val count = gallery?.size ?: 0
        val alpha = if (decorationVisibility == View.VISIBLE) {
            0.0f
        } else {
            1.0f
        }
        decorationVisibility = if (decorationVisibility == View.VISIBLE) {
            View.GONE
        } else {
            View.VISIBLE
        }
        // Clearing any running animation first lets a quick second tap reverse the fade from
        // wherever it stands.
        toolbar?.also {
            it.clearAnimation()
            it.animate()
                .setDuration(250L)
                .alpha(alpha)
        }

        for (i in 0 until count) {
            viewPager?.also {
                // getChildAt takes a child index, not a page position; indices past the attached
                // children return null and are skipped.
                val photoLayout = it.getChildAt(i)
                photoLayout?.also { childPhotoLayout ->
                    val captionLayout =
                        childPhotoLayout.findViewById<FrameLayout>(R.id.m_gallery_photo_caption_container)
                    captionLayout.clearAnimation()
                    captionLayout.animate()
                        .setDuration(250L)
                        .alpha(alpha)
                }
            }
        }
    }

    private fun resetZoom() {
        gallery?.also {
            val count = it.size
            for (i in 0 until count) {
                viewPager?.also { viewPager ->
                    viewPager.getChildAt(i)?.also { photoLayout ->
                        val photoView =
                            photoLayout.findViewById<PhotoView>(R.id.m_gallery_photo)
                        // Only pages that are zoomed in are touched, so pages at normal or smaller
                        // scale keep their matrix.
                        if (photoView.scale > 1.0f) {
                            // Replace the zoom matrix with identity, without animation
                            photoView.setDisplayMatrix(Matrix())
                        }
                    }
                }
            }
        }
    }

    private fun close() {
        // Pops through the most recent presenter; when there is none, nothing is popped.
        Provider.fragmentPresenter.last { presenter ->
            presenter?.popFragment()
        }
        // Restores the orientation handling that was widened in onAttach, so the host returns to
        // its default once the gallery closes; onDetach does the same when it is left otherwise.
        orientationControl?.setDefaultOrientationSupport()
    }

    override fun onDetach() {
        orientationControl?.setDefaultOrientationSupport()
        super.onDetach()
    }

    private fun currentPhoto(): NewsPhoto? {
        // A missing pager gives -1, which falls outside the range and yields null.
        val index = viewPager?.currentItem ?: -1
        return if (index in 0 until (gallery?.size ?: 0)) {
            gallery?.get(index)
        } else {
            null
        }
    }

    /**
     * Reads the start index straight from the list; a missing list yields null.
     */
    private fun initialPhoto(): NewsPhoto? {
        return gallery?.get(startIndex)
    }

    // Calls onDismissed once this fragment has been popped off the back stack
    private fun onFragmentDismissed(onDismissed: () -> Any?) {
        // The listener checks on every back-stack change and removes itself the first time this
        // fragment is no longer among the manager's fragments, so onDismissed runs at most once
        // per registration.
        activity?.also {
            val fragmentManager = it.supportFragmentManager
            fragmentManager?.also { nnFragmentManager ->
                val listener = object : FragmentManager.OnBackStackChangedListener {
                    override fun onBackStackChanged() {
                        if (!nnFragmentManager.fragments.contains(this@PhotoGalleryFragment)) {
                            nnFragmentManager.removeOnBackStackChangedListener(this)
                            onDismissed()
                        }
                    }
                }
                nnFragmentManager.addOnBackStackChangedListener(listener)
            }
        }
    }

    private fun setupSendingGalleryCloseEvent() {
        onFragmentDismissed {
            sendGalleryCloseEvent()
        }
    }

    /**
     * Reports the photo on screen at the moment of closing, with a fixed "tap" trigger; nothing is
     * sent without attributes or a current photo.
     */
    private fun sendGalleryCloseEvent() {
        val articleAttributes = articleAttributes() ?: return
        val photo = currentPhoto() ?: return
        navigationSource?.also {
            onGalleryClose(
                navigationSource = it,
                trigger = "tap",
                containerArticleAttributes = articleAttributes,
                photo = photo
            )
        }
    }

    /**
     * Uses the photo at the start index, not the pager's current item, since it runs before the
     * pager exists.
     */
    private fun sendGalleryOpenEvent(trigger: String) {
        val attributes = articleAttributes() ?: return
        val photo = initialPhoto() ?: return
        navigationSource?.also {
            onGalleryOpen(
                navigationSource = it,
                trigger = trigger,
                containerArticleAttributes = attributes,
                photo = photo
            )
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun articleAttributes(): Map<String, Any>? {
        return arguments?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getSerializable(
                    CONTAINER_ARTICLE_ATTRIBUTES,
                    String::class.java
                )
            } else {
                it.getSerializable(CONTAINER_ARTICLE_ATTRIBUTES) as? String
            }?.let { serializedAttributes ->
                ObjectMapper().readValue(
                    serializedAttributes,
                    HashMap::class.java
                ) as? Map<String, Any>
            }
        }
    }

    /**
     * Uses whatever page the pager shows now, so it is meant for swipes after the view exists.
     */
    private fun sendGalleryPhotoViewEvent(trigger: String) {
        sendGalleryPhotoViewEvent(currentPhoto(), trigger)
    }

    /**
     * Sends nothing when the photo or the attributes are missing.
     */
    private fun sendGalleryPhotoViewEvent(photo: NewsPhoto?, trigger: String) {
        val photo = photo ?: return
        val attributes = articleAttributes() ?: return
        navigationSource?.also {
            onGalleryPhotoView(
                navigationSource = it,
                trigger = trigger,
                containerArticleAttributes = attributes,
                photo = photo
            )
        }
    }

    companion object {
        /**
         * Argument keys shared by newInstance, which writes them, and onCreate and
         * articleAttributes, which read them.
         */
        const val GALLERY_KEY = "GALLERY_KEY"
        const val START_INDEX_KEY = "START_INDEX_KEY"
        const val CONTAINER_ARTICLE_UUID = "CONTAINER_ARTICLE_UUID"
        const val CONTAINER_ARTICLE_ATTRIBUTES = "CONTAINER_ARTICLE_ATTRIBUTES"
        const val NAVIGATION_SOURCE = "NAVIGATION_SOURCE"

        fun newInstance(
            gallery: ArrayList<NewsPhoto>,
            startIndex: Int,
            containerArticle: NewsArticleFeedArticle,
            section: String,
            navigationSource: String
        ): PhotoGalleryFragment {
            return PhotoGalleryFragment().also {
                val args = Bundle().also { bundle ->
                    bundle.putParcelableArrayList(GALLERY_KEY, ArrayList(gallery))
                    // Negative start indices are raised to 0: -3 is stored as 0.
                    bundle.putInt(START_INDEX_KEY, max(0, startIndex))
                    bundle.putString(CONTAINER_ARTICLE_UUID, containerArticle.uuid().toString())
                    // The section is written under "Section" after the analytics parameters are
                    // copied, replacing any value already held under that key.
                    val attributes = analyticsParametersFromArticleFeedArticle(containerArticle).toMutableMap()
                    attributes["Section"] = section
                    // Stored as a JSON string so articleAttributes can parse it back into a map.
                    bundle.putSerializable(
                        CONTAINER_ARTICLE_ATTRIBUTES,
                        Gson().toJson(attributes)
                    )
                    bundle.putString(
                        NAVIGATION_SOURCE,
                        navigationSource
                    )
                }
                it.arguments = args
            }
        }
    }
}
