package fi.selbenix.maggio.library;

import fi.selbenix.maggio.library.news.News3000LayoutViewProvider;
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService;

import java.net.URL;

import kotlin.jvm.functions.Function1;

// D8$$SyntheticClass
public final class StandaloneApp$$ExternalSyntheticLambda14 implements Function1 {
    public final int $r8$classId;
    public final Object f$0;

    /**
     * The target's type must fit the body its classId selects, or invoke throws
     * ClassCastException.
     */
    public StandaloneApp$$ExternalSyntheticLambda14(int classId, Object target) {
        this.$r8$classId = classId;
        this.f$0 = target;
    }

    @Override
    public final Object invoke(Object obj) {
        // The class id selects which captured lambda body runs.
        switch (this.$r8$classId) {
            // Only id 0 takes the saved-articles body with a String argument. Every other id
            // expects a URL.
            case 0:
                return StandaloneApp.$r8$lambda$8FFZNTGmbx9r1nXn5vNxwUDvRnU((SavedArticlesService) this.f$0, (String) obj);
            default:
                return News3000LayoutViewProvider.$r8$lambda$11CqR4_hd1uo5zLPLPCtfDKtKUE((News3000LayoutViewProvider) this.f$0, (URL) obj);
        }
    }
}
