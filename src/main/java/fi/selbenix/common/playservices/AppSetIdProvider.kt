package fi.selbenix.common.playservices

import android.content.Context
import com.google.android.gms.appset.AppSet
import fi.selbenix.rxjava.Single

/** The app set id and its scope (AppSetIdInfo.SCOPE_APP or SCOPE_DEVELOPER); null id when unavailable. */
data class AppSetInfo(val id: String?, val scope: Int?)

object AppSetIdProvider {
    /** Asks Play services for the app set id; a failure gives an empty AppSetInfo, not an error. */
    @JvmStatic
    fun appSetIdentifier(context: Context): Single<AppSetInfo> = Single.create { emitter ->
        AppSet.getClient(context).appSetIdInfo
            .addOnSuccessListener { emitter.onSuccess(AppSetInfo(it.id, it.scope)) }
            .addOnFailureListener { emitter.onSuccess(AppSetInfo(null, null)) }
    }
}
