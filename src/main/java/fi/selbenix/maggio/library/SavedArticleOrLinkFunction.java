/*
 * Routes each invoke call to one of two static handlers by the id fixed at construction, passing
 * the stored target and the call's argument.
 */
package fi.selbenix.maggio.library;

import fi.selbenix.maggio.library.news.News3000LayoutViewProvider;
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService;

import java.net.URL;

import kotlin.jvm.functions.Function1;

public final class SavedArticleOrLinkFunction implements Function1 {
    public final int classId;
    public final Object target;

    public SavedArticleOrLinkFunction(int classId, Object target) {
        this.classId = classId;
        this.target = target;
    }

    @Override
    public final Object invoke(Object obj) {
        // The class id selects which captured lambda body runs.
        switch (this.classId) {
            case 0:
                return StandaloneApp.toggleSavedArticle((SavedArticlesService) this.target, (String) obj);
            // Any id other than 0 takes this branch, so the target must be a
            // News3000LayoutViewProvider and the argument a URL, or the casts throw
            // ClassCastException.
            default:
                return News3000LayoutViewProvider.openLinkIn((News3000LayoutViewProvider) this.target, (URL) obj);
        }
    }
}
