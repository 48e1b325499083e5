/*
 * Unless Provider.async is already set, starts LaunchActivity with this activity's intent data and
 * extras, and adds FLAG_ACTIVITY_CLEAR_TOP when the activity is being recreated from saved state.
 */
package fi.selbenix.maggio.library

import android.app.Activity
import android.content.Intent
import android.os.Bundle

fun startLaunchActivityIfNeeded(activity: Activity, savedInstanceState: Bundle?) {
    if (Provider.async != null) return
    val intent = Intent(activity, LaunchActivity::class.java)
    intent.data = activity.intent?.data
    activity.intent?.extras?.let { intent.putExtras(it) }
    if (savedInstanceState != null) {
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
    activity.startActivity(intent)
}
