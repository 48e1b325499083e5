package fi.selbenix.maggio.library.news

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import fi.selbenix.maggio.library.assetpacks.ProfileWriterRunnable
import java.util.Random

/**
 * first and second are typed by classId: a controller and a feed for 0, and a Context in second
 * otherwise.
 */
public class FeedUpdateOrProfileWriteRunnable(
  public val first: Any?,
  public val classId: Int,
  public val second: Any?
) : Runnable {

  override fun run() {
    // classId selects which of the merged lambda bodies runs
    when (classId) {
      // The feed is applied only if it is still the controller's latest feed.
      0 -> News3000ListController.updateFeedIfLatest(first as News3000ListController, second as NewsFeed)
      else -> {
        // On API 28 and above the handler is created through Handler.createAsync on the main
        // looper.
        val handler = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Handler.createAsync(Looper.getMainLooper()) else Handler(Looper.getMainLooper())
        // The delay falls between 5000 and 5999 ms; second must be a Context.
        handler.postDelayed(ProfileWriterRunnable(2, second as Context), (Random().nextInt(1000) + 5000).toLong())
      }
    }
  }
}
