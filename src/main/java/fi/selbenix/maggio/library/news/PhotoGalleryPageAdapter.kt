/*
 * Builds one zoomable photo page per NewsPhoto for a ViewPager. Each page is inflated and
 * attached, then given zoom limits, a double-tap zoom toggle and a single-tap callback, and is
 * filled with its caption and an image that loads asynchronously. The caption alpha comes from
 * captionAlpha each time a page is built, so later pages pick up the current value. The page View
 * itself is the key object that isViewFromObject and destroyItem depend on.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.Bitmap
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import com.github.chrisbanes.photoview.PhotoView
import com.squareup.picasso.Picasso

import fi.selbenix.common.rx.success
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.rxjava.Single

internal class PhotoGalleryPageAdapter(
    private val context: Context,
    private val photoGallery: ArrayList<NewsPhoto>,
    private val tapListener: () -> Unit,
    private val captionAlpha: () -> Number,
) : PagerAdapter() {
    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * The Picasso instance arrives through a Single, so image loads wait until it succeeds.
     */
    private val picasso: Single<Picasso> =
        Provider.picasso.single.map { picassoProvider -> picassoProvider.photoGalleryPicasso }

    override fun getCount(): Int {
        return photoGallery.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // This identity check works because instantiateItem returns the inflated view itself as
        // the key.
        return view == `object`
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = layoutInflater.inflate(R.layout.m_photo_gallery_item, container, false)
        // PagerAdapter requires instantiateItem to add the page to the container itself; the
        // inflate call passes false, so this is the only attach.
        container.addView(view)

        val imageView = view.findViewById<PhotoView>(R.id.m_gallery_photo)
        val captionContainer =
            view.findViewById<FrameLayout>(R.id.m_gallery_photo_caption_container)
        val caption = view.findViewById<TextView>(R.id.m_gallery_photo_caption)
        captionContainer.alpha = captionAlpha().toFloat()

        val photo = photoGallery[position]

        imageView.minimumScale = 1.0f
        imageView.maximumScale = 5.0f
        imageView.mediumScale = 3.0f

        // Double tap toggles between minimum and medium zoom
        imageView.setOnDoubleTapListener(object : GestureDetector.OnDoubleTapListener {
            override fun onDoubleTap(event: MotionEvent): Boolean {
                // For example, at scale 2.0 (above the minimum of 1.0) the image returns to 1.0,
                // and at 1.0 it zooms to 3.0 around the tapped point.
                if (imageView.scale > imageView.minimumScale) {
                    imageView.setScale(
                        imageView.minimumScale,
                        event.x,
                        event.y,
                        true
                    )
                } else {
                    imageView.setScale(
                        imageView.mediumScale,
                        event.x,
                        event.y,
                        true
                    )
                }
                return true
            }

            override fun onDoubleTapEvent(event: MotionEvent): Boolean = false

            // This fires only after a second tap is ruled out, so a double tap does not also call
            // tapListener.
            override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
                tapListener()
                return true
            }
        })

        loadImage(imageView, photo)

        caption.text = photo.caption

        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The cast holds because instantiateItem always returns the View.
        container.removeView(`object` as View)
    }

    private fun loadImage(imageView: ImageView, photo: NewsPhoto) {
        val imageURL = imageUrlForPhotoGallery(context, photo)

        // RGB_565 stores 2 bytes per pixel instead of 4 and has no alpha channel, which halves
        // bitmap memory.
        picasso.success {
            it.load(imageURL)
                .config(Bitmap.Config.RGB_565)
                .into(imageView)
        }
    }
}
