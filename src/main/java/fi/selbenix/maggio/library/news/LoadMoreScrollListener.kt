/*
 * Pages the news list from scroll events: near the bottom it starts the controller's load-more
 * action and attaches error and completion handlers.
 */
package fi.selbenix.maggio.library.news

import androidx.core.widget.NestedScrollView

public class LoadMoreScrollListener(
  public val controller: News3000ListController
) : NestedScrollView.OnScrollChangeListener {

  /**
   * Example: with a 3000 px child, a 1000 px view and a 200 px threshold, loading starts once
   * scrollY exceeds 1800.
   */
  override fun onScrollChange(
    nestedScrollView: NestedScrollView,
    scrollX: Int,
    scrollY: Int,
    oldScrollX: Int,
    oldScrollY: Int
  ) {
    // Load more articles once the scroll position nears the end of the content
    if (nestedScrollView.scrollY + controller.newsScrollThreshold > nestedScrollView.getChildAt(0).measuredHeight - nestedScrollView.measuredHeight) {
      controller.loadMoreAction.start.invoke(controller)
        .mapListError(ListErrorHandler(controller, 0))
        .mapError(LoadMoreErrorHandler(controller, 0))
        .mapCompleted(LoadMoreCompletedOrErrorFunction(0, controller))
    }
  }
}
