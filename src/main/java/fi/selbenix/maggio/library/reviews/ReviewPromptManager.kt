/*
 * Decides when to ask for an in-app store review and launches the Play review flow. Tracker counts
 * app launches in shared preferences. opportunityToDisplayPrompt checks the launch count and the
 * days since the last prompt. When both pass, it resets the count, records the time and logs an
 * analytics event before requesting the flow.
 */
package fi.selbenix.maggio.library.reviews

import android.app.Activity
import android.content.SharedPreferences
import com.google.android.play.core.review.ReviewManagerFactory
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.io.model.ReviewPromptConfig
import fi.selbenix.maggio.library.model.AppDebugInfoProvider
import java.util.concurrent.TimeUnit

class ReviewPromptManager(
    private val config: ReviewPromptConfig,
    private val sharedPreferences: SharedPreferences,
    private val analyticsDataProvider: AppDebugInfoProvider,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    inner class Tracker {
        val launchCount: Int
            get() = sharedPreferences.getInt(KEY_LAUNCH_COUNT, 0)

        fun onAppLaunch() {
            sharedPreferences.edit().putInt(KEY_LAUNCH_COUNT, launchCount + 1).apply()
        }
    }

    val tracker = Tracker()

    private val shouldPrompt: Boolean
        get() {
            val lastPrompt = sharedPreferences.getLong(KEY_LAST_PROMPT, 0)
            // Both limits must be met. With no earlier prompt the stored time is 0, so in practice
            // only the launch count decides.
            return tracker.launchCount >= config.launchCount &&
                clock() - lastPrompt >= TimeUnit.DAYS.toMillis(config.daysBetweenPrompts.toLong())
        }

    fun opportunityToDisplayPrompt(activity: Activity) {
        if (!shouldPrompt) return
        // State is reset before the flow is requested, so a failed or unavailable flow still waits
        // a full period and a new launch count.
        sharedPreferences.edit().putLong(KEY_LAST_PROMPT, clock()).putInt(KEY_LAUNCH_COUNT, 0).apply()
        LibraryAnalytics.write(Event.create("Review Prompt", mapOf("Version" to analyticsDataProvider.versionNumber)))
        val reviewManager = ReviewManagerFactory.create(activity)
        reviewManager.requestReviewFlow().addOnCompleteListener { request ->
            if (request.isSuccessful) {
                reviewManager.launchReviewFlow(activity, request.result)
            } else {
                Log.warn("Review flow not available: ${request.exception}")
            }
        }
    }

    companion object {
        private const val KEY_LAUNCH_COUNT = "review_prompt_launch_count"
        private const val KEY_LAST_PROMPT = "review_prompt_last_prompt"
    }
}
