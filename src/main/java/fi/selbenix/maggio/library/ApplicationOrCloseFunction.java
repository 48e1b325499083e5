/*
 * A zero-argument function that holds one object and calls one of two static methods on it, chosen
 * by classId.
 */
package fi.selbenix.maggio.library;

import fi.selbenix.maggio.library.ui.PrivacyPolicyFragment;

import kotlin.jvm.functions.Function0;

public final class ApplicationOrCloseFunction implements Function0 {
    public final int classId;
    public final Object target;

    public ApplicationOrCloseFunction(int classId, Object target) {
        this.classId = classId;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        // The class id selects which captured lambda body runs.
        switch (this.classId) {
            case 0:
                return StandaloneApp.applicationOf((StandaloneApp) this.target);
            // Every classId other than 0 lands here, so target must then be a
            // PrivacyPolicyFragment or the cast throws ClassCastException.
            default:
                return PrivacyPolicyFragment.closeFragment((PrivacyPolicyFragment) this.target);
        }
    }
}
