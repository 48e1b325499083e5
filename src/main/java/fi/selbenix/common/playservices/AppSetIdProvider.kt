/*
 * Fetches the Play services app set id as a Single; each subscription asks the client again.
 */
package fi.selbenix.common.playservices

import android.content.Context
import com.google.android.gms.appset.AppSet
import fi.selbenix.rxjava.Single

/**
 * Both fields are null when the lookup failed, and HttpEventLogger then leaves appSetId out.
 */
data class AppSetInfo(val identifier: String?, val scope: Int?)

object AppSetIdProvider {
    /** A failure gives an empty AppSetInfo, not an error. */
    fun appSetIdentifier(context: Context): Single<AppSetInfo> = Single.create { emitter ->
        AppSet.getClient(context).appSetIdInfo
            .addOnSuccessListener { emitter.onSuccess(AppSetInfo(it.id, it.scope)) }
            .addOnFailureListener { emitter.onSuccess(AppSetInfo(null, null)) }
    }
}
