package fi.selbenix.maggio.library.news

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import fi.selbenix.maggio.library.assetpacks.AssetPackRequestLambda3
import java.util.Random

public class News3000ListControllerLambda5(
  public val first: Any?,
  public val classId: Int,
  public val second: Any?
) : Runnable {

  override fun run() {
    // classId selects which of the merged lambda bodies runs
    when (classId) {
      0 -> News3000ListController.updateFeedIfLatest(first as News3000ListController, second as NewsFeed)
      else -> {
        // On API 28 and above the handler is created through Handler.createAsync on the main
        // looper.
        val handler = if (Build.VERSION.SDK_INT >= 28) Handler.createAsync(Looper.getMainLooper()) else Handler(Looper.getMainLooper())
        // Math.max(1000, 1) is always 1000, so nextInt ranges 0 to 999.
        val nextInt = Random().nextInt(Math.max(1000, 1))
        // The delay falls between 5000 and 5999 ms; second must be a Context.
        handler.postDelayed(AssetPackRequestLambda3(2, second as Context), (nextInt + 5000).toLong())
      }
    }
  }
}
