/*
 * Makes sure a push instance token is stored in shared preferences before launch goes on.
 * ensureFirebaseId succeeds at once if the key is present. Otherwise it asks FirebaseTokenUpdater
 * for a token, listens for preference changes on that key and arms a 15-second timeout. Whichever
 * path finishes the shared subject first wins, and later paths check isCompleted. The returned
 * Single turns errors into Unit, so failures show only through logging and error codes. Each call
 * replaces firebaseIdSubject.
 */
package fi.selbenix.maggio.library.notifications

import android.content.SharedPreferences
import fi.selbenix.common.Log
import fi.selbenix.common.rx.isCompleted
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.AppLaunchLogForwarder
import fi.selbenix.maggio.library.LaunchCompletedSteps
import fi.selbenix.maggio.library.LaunchError
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject

internal class FirebaseTokenUpdateListener constructor(
    private val sharedPreferences: SharedPreferences,
    private val launchLogListener: AppLaunchLogForwarder
) : SharedPreferences.OnSharedPreferenceChangeListener {

    private val tokenUpdater = FirebaseTokenUpdater()

    private var firebaseIdSubject: SingleSubject<Unit>? = null

    private fun hasToken(): Boolean {
        return sharedPreferences.contains("push_instance_token")
    }

    /**
     * After 15000 ms, an unfinished subject fails with the FIREBASE_ID_TIMEOUT code and listening
     * stops. That error is later swallowed by onErrorReturn.
     */
    private fun timeoutFetchAfterTimeout(subject: SingleSubject<Unit>) {
        val handler = AndroidVersionUtils.currentLooperHandler()
        handler.postDelayed(
            {
                if (!subject.isCompleted) {
                    sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
                    Log.error("Could not get Firebase id")
                    subject.onError(Exception(LaunchError.FIREBASE_ID_TIMEOUT.code))
                }
            },
            15000L
        )
    }

    fun ensureFirebaseId(): Single<Unit> {
        val subject = SingleSubject.create<Unit>()
        firebaseIdSubject = subject

        // Registering before the hasToken check means a token written while the fetch is pending
        // still completes the subject through onSharedPreferenceChanged.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this)

        if (hasToken()) {
            launchLogListener.onStepCompleted(LaunchCompletedSteps.ENSURE_FIREBASE_ID.value)
            subject.onSuccess(Unit)
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
        } else {
            tokenUpdater.updateToken(
                completion = { token ->
                  if (token != null && !hasToken()) {
                      // A token that comes after the timeout is still stored.
                      sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
                      sharedPreferences.edit().putString("push_instance_token", token).apply()
                      if (!subject.isCompleted) {
                          launchLogListener.onStepCompleted(LaunchCompletedSteps.ENSURE_FIREBASE_ID.value)
                          if (!subject.isCompleted) {
                              subject.onSuccess(Unit)
                          }
                      }
                  }
                  if (token == null) {
                      sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
                      if (!subject.isCompleted) {
                          subject.onError(Exception(LaunchError.FIREBASE_ID_NULL.code))
                      }
                  }

                },
                error = { exception ->
                  sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
                  if (!subject.isCompleted) {
                      subject.onError(Exception(LaunchError.FIREBASE_ID_RETRIEVING.code + " " + exception.message))
                  }
                })

            timeoutFetchAfterTimeout(subject)
        }

        // Any error, including timeout and null token, becomes a successful Unit for the caller.
        return subject.onErrorReturn { Unit }

    }


    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        // Only a non-empty value under this key counts, and other keys are ignored. The subject
        // completed is the one from the latest ensureFirebaseId call.
        if (key == "push_instance_token" &&
            sharedPreferences?.getString("push_instance_token", null)?.isNotEmpty() == true) {
            firebaseIdSubject?.let {
                if (!it.isCompleted) {
                    it.onSuccess(Unit)
                }
            }

            this.sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
        }
    }
}
