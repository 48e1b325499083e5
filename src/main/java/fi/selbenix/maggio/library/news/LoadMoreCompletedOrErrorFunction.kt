/*
 * Adapts load-more callbacks to Function1: classId 0 reports a finished load to the target
 * controller, and any other value passes a Throwable to the target error function.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.promise.ProviderActivityLifecycleCurrentValueWrapper

public class LoadMoreCompletedOrErrorFunction(
  public val classId: Int,
  public val target: Any?
) : Function1<Any?, Any?> {

  @Suppress("UNCHECKED_CAST")
  override fun invoke(obj: Any?): Any? {
    // classId selects which of the merged lambda bodies runs
    return when (classId) {
      0 -> News3000ListController.onLoadMoreCompleted(target as News3000ListController, obj as Unit)
      else -> ProviderActivityLifecycleCurrentValueWrapper.wrapErrorLambda(target as Function1<Any?, Any?>, obj as Throwable)
    }
  }
}
