/*
 * Routes each invoke call to one of two static handlers, chosen by the id fixed at construction,
 * passing the stored target first and the call's argument second.
 */
package fi.selbenix.maggio.library;

import fi.selbenix.maggio.library.news.News3000Fragment;
import fi.selbenix.maggio.library.news.NewsArticle;
import fi.selbenix.maggio.library.news.NewsNetworking;

import java.net.URL;

import kotlin.jvm.functions.Function1;

public final class ArticleOrLinkFunction implements Function1 {
    public final int classId;
    public final Object target;

    public ArticleOrLinkFunction(int classId, Object target) {
        this.classId = classId;
        this.target = target;
    }

    @Override
    public final Object invoke(Object obj) {
        // The class id selects which captured lambda body runs.
        switch (this.classId) {
            case 0:
                return StandaloneApp.articleFeedArticle((NewsNetworking) this.target, (NewsArticle) obj);
            // Every id other than 0 lands here, so the target must be a News3000Fragment and the
            // argument a URL, or the casts throw ClassCastException.
            default:
                return News3000Fragment.openInExternalBrowser((News3000Fragment) this.target, (URL) obj);
        }
    }
}
