package fi.selbenix.maggio.library;

import fi.selbenix.common.IntSize;
import fi.selbenix.common.extensions.TokenProviderKt;
import fi.selbenix.rxjava.SingleEmitter;

import kotlin.jvm.functions.Function1;

// D8$$SyntheticClass
public final class StandaloneApp$$ExternalSyntheticLambda2 implements Function1 {
    public final int $r8$classId;
    public final Object f$0;

    /**
     * A target that does not match its classId's cast fails only when invoke runs.
     */
    public StandaloneApp$$ExternalSyntheticLambda2(int classId, Object target) {
        this.$r8$classId = classId;
        this.f$0 = target;
    }

    @Override
    public final Object invoke(Object obj) {
        // The class id selects which captured lambda body runs.
        switch (this.$r8$classId) {
            // Id 0 expects an IntSize target. Any other id casts it to SingleEmitter. Both bodies
            // take a String argument.
            case 0:
                return StandaloneApp.$r8$lambda$QX2T_lfEbNFPFijoIShxxye_pOg((IntSize) this.f$0, (String) obj);
            default:
                return TokenProviderKt.$r8$lambda$prGKNw_mgnD_GZiyxeHWxkzI3OE((SingleEmitter) this.f$0, (String) obj);
        }
    }
}
