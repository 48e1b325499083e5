/*
 * Exposes the set of saved article ids by wrapping a list API service, and forwards save, forget
 * and refresh requests to it. The init block subscribes once to the base event stream and keeps
 * that subscription in disposeBag. A state update replaces the whole id set in a BehaviorSubject,
 * which `articles` reads. An authentication failure emits on `loginRequired`. Other failures
 * become a long toast whose text depends on the failed operation and the kind of failure.
 */
package fi.selbenix.maggio.library.news.savedarticles

import android.widget.Toast
import fi.selbenix.common.Log
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.bookshelflist.Event
import fi.selbenix.maggio.library.bookshelflist.Failure
import fi.selbenix.maggio.library.bookshelflist.ListAPIService
import fi.selbenix.maggio.library.bookshelflist.Operation
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.subjects.BehaviorSubject
import fi.selbenix.rxjava.subjects.PublishSubject

public class SavedArticlesService internal constructor(
    private val base: ListAPIService,
    private val toastPoster: ForegroundToastPoster,
    private val disposeBag: CompositeDisposable,
    private val localeContext: LocaleContext
) {

    public val articles: CurrentValueObservable<Set<String>>

    private val statePublisher: BehaviorSubject<Set<String>>

    private val loginRequiredPublisher: PublishSubject<Unit>

    public fun update() {
        base.update()
    }

    public fun forgetArticle(publisherId: String) {

        // Blank ids return early and never reach the base service; the same check guards
        // saveArticle and toggleArticle.
        if (publisherId.isBlank()) {
            return
        }

        base.delete(publisherId)
    }

    public fun saveArticle(publisherId: String) {

        if (publisherId.isBlank()) {
            return
        }

        base.add(publisherId)
    }

    public val loginRequired: Observable<Unit>
        get() = loginRequiredPublisher

    public fun toggleArticle(publisherId: String) {

        if (publisherId.isBlank()) {
            return
        }

        // The choice uses the last published set. Before the first state update the value is null,
        // so toggling saves. With {"a"}, toggle("a") deletes.
        if (articles.value?.contains(publisherId) == true) {
            forgetArticle(publisherId)
        } else {
            saveArticle(publisherId)
        }
    }

    private fun handleListEvent(event: Event) {
        when (event) {
            is Event.StateUpdate -> {
                // The new set replaces the old one, and duplicate item ids collapse into one
                // entry.
                statePublisher.onNext(event.new.computedItems.map { it.id }.toSet())
            }
            is Event.ServiceFailure -> {
                if (event.error is Failure.AuthenticationRequired) {
                    loginRequiredPublisher.onNext(Unit)
                } else {
                    toastTextFromFailure(event.error)?.let {
                        toastPoster.post(text = it, toastDuration = Toast.LENGTH_LONG)
                    }
                }
            }
        }
    }

    private fun toastTextFromFailure(failure: Failure): String? {
        val reasonString = when (failure) {
            is Failure.TooManyOperations -> localeContext.getString(R.string.ui_news_saved_articles_reason_busy)
            is Failure.NetworkError -> localeContext.getString(R.string.ui_news_saved_articles_reason_network_error)
            else -> localeContext.getString(R.string.ui_news_saved_articles_reason_internal_error)
        }
        // A network error while loading all items returns null, so no toast is shown. For example,
        // TooManyOperations on Add gives the save-failed text followed by the busy reason.
        return when (failure.operation) {
            Operation.GetAll -> {
                if (failure is Failure.NetworkError) {
                    null
                } else {
                    "${localeContext.getString(R.string.ui_news_saved_articles_retrieval_failed)} $reasonString"
                }
            }
            is Operation.Delete -> {
                "${localeContext.getString(R.string.ui_news_saved_articles_removal_failed)} $reasonString"
            }
            is Operation.Add -> {
                "${localeContext.getString(R.string.ui_news_saved_articles_save_failed)} $reasonString"
            }
        }
    }

    init {
        // The subjects are created before subscribing because handleListEvent writes to them, so
        // they already exist if base.events emits during subscription; `articles` wraps the same
        // subject.
        val statePublisher = BehaviorSubject.create<Set<String>>()
        this.statePublisher = statePublisher
        this.loginRequiredPublisher = PublishSubject.create()
        this.articles = CurrentValueObservable(statePublisher)

        base.events.subscribeBy(
            onNext = ::handleListEvent,
            onError = ::onListServiceError
        ).disposeIn(disposeBag)
    }

    private companion object {
        fun onListServiceError(error: Throwable) {
            Log.error("List api service error", error)
        }
    }
}
