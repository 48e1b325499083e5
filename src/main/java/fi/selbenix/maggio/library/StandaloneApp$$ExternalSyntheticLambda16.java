package fi.selbenix.maggio.library;

import fi.selbenix.maggio.library.ui.PrivacyPolicyFragment;

import kotlin.jvm.functions.Function0;

// D8$$SyntheticClass
public final class StandaloneApp$$ExternalSyntheticLambda16 implements Function0 {
    public final int $r8$classId;
    public final Object f$0;

    public StandaloneApp$$ExternalSyntheticLambda16(int classId, Object target) {
        this.$r8$classId = classId;
        this.f$0 = target;
    }

    @Override
    public final Object invoke() {
        // The class id selects which captured lambda body runs.
        switch (this.$r8$classId) {
            // Id 0 expects a StandaloneApp target. Any other id casts the target to
            // PrivacyPolicyFragment.
            case 0:
                return StandaloneApp.$r8$lambda$AcxWtMpopQ1HTdWz_1SKVrXyVyQ((StandaloneApp) this.f$0);
            default:
                return PrivacyPolicyFragment.$r8$lambda$JOFOfmqz5_A0RBdVZCouobkmT5Q((PrivacyPolicyFragment) this.f$0);
        }
    }
}
