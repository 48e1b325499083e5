package fi.selbenix.maggio.library.ui

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Activity whose screens may widen the allowed orientations for a while (a photo gallery) and
 * restore the default afterwards. Phones are held in portrait by default, tablets rotate freely.
 */
open class OrientationControlActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setDefaultOrientationSupport()
    }

    fun enableFullOrientationSupport() {
        // Follows the sensor in all four directions, subject to the user's rotation lock.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER
    }

    fun setDefaultOrientationSupport() {
        // 600dp is the common tablet threshold. The smallest width does not change with rotation.
        val isTablet = resources.configuration.smallestScreenWidthDp >= 600
        requestedOrientation = if (isTablet) {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    protected fun hideActionBar() {
        supportActionBar?.hide()
    }
}
