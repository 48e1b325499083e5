package fi.selbenix.maggio.library;

import fi.selbenix.maggio.library.news.News3000Fragment;
import fi.selbenix.maggio.library.news.NewsArticle;
import fi.selbenix.maggio.library.news.NewsNetworking;

import java.net.URL;

import kotlin.jvm.functions.Function1;

// D8$$SyntheticClass
public final class StandaloneApp$$ExternalSyntheticLambda0 implements Function1 {
    public final int $r8$classId;
    public final Object f$0;

    /**
     * The target must match the type that classId's body casts it to, or invoke throws
     * ClassCastException.
     */
    public StandaloneApp$$ExternalSyntheticLambda0(int classId, Object target) {
        this.$r8$classId = classId;
        this.f$0 = target;
    }

    @Override
    public final Object invoke(Object obj) {
        // The class id selects which captured lambda body runs.
        switch (this.$r8$classId) {
            // Only id 0 selects the StandaloneApp body. Every other id falls through to the
            // fragment body.
            case 0:
                return StandaloneApp.$r8$lambda$mZCILse7Hfq0_CTO6HUOrlJtByc((NewsNetworking) this.f$0, (NewsArticle) obj);
            default:
                return News3000Fragment.$r8$lambda$fUFCY_B8D2jHTirglFwef9AcUSc((News3000Fragment) this.f$0, (URL) obj);
        }
    }
}
