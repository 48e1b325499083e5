/*
 * Routes each invoke call to one of two static handlers by the id fixed at construction: id 0
 * pairs an IntSize target with a String in StandaloneApp, and any other id pairs a SingleEmitter
 * target with a String in TokenProviderKt.
 */
package fi.selbenix.maggio.library;

import fi.selbenix.common.IntSize;
import fi.selbenix.common.extensions.TokenProviderKt;
import fi.selbenix.rxjava.SingleEmitter;

import kotlin.jvm.functions.Function1;

public final class ImageUrlOrTokenFunction implements Function1 {
    public final int classId;
    public final Object target;

    public ImageUrlOrTokenFunction(int classId, Object target) {
        this.classId = classId;
        this.target = target;
    }

    @Override
    public final Object invoke(Object obj) {
        // The class id selects which captured lambda body runs.
        switch (this.classId) {
            // Both branches cast the argument to String, so a non-String argument fails whatever
            // the id is.
            case 0:
                return StandaloneApp.scaledNewsImageUrl((IntSize) this.target, (String) obj);
            default:
                return TokenProviderKt.emitToken((SingleEmitter) this.target, (String) obj);
        }
    }
}
