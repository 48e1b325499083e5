/*
 * Wraps the controller's list-end logging as a function value; its argument must be a Throwable.
 */
package fi.selbenix.maggio.library.news

public class ListErrorHandler(
  public val controller: News3000ListController,
  public val classId: Int
) : Function1<Any?, Any?> {
  override fun invoke(obj: Any?): Any? = News3000ListController.onListEnd(controller, obj as Throwable)
}
