/*
 * Adapts one of two callbacks to Function1 by classId, casting target and argument to what that
 * branch expects.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderSingleOptionalWrapper
import java.lang.ref.WeakReference

public class ArticleTapOrOptionalFunction(
  public val classId: Int,
  public val target: Any?
) : Function1<Any?, Any?> {

  @Suppress("UNCHECKED_CAST")
  override fun invoke(obj: Any?): Any? {
    // classId selects which of the merged lambda bodies runs
    return when (classId) {
      // Casts are unchecked, so a mismatched target or argument fails with ClassCastException when
      // invoked.
      0 -> News3000ListController.handleArticle(target as WeakReference<*>, obj as NewsArticle)
      else -> ProviderSingleOptionalWrapper.wrapOptionalLambda(target as Function1<Any?, Any?>, obj as Optional<*>)
    }
  }
}
