package fi.selbenix.booklibraryui

import android.graphics.Typeface
import fi.selbenix.booklibraryui.binding.DataBindingValueProvider
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.subjects.BehaviorSubject

/** The host's colours and fonts for the library's views; null leaves a view's own value. */
data class BooksStyle(
    val backgroundColor: Int? = null,
    val textColor: Int? = null,
    val accentColor: Int? = null,
    val titleFont: Typeface? = null,
) {
    companion object {
        fun from(colors: DataBindingValueProvider.Colors?, fonts: DataBindingValueProvider.Fonts?) = BooksStyle(
            backgroundColor = colors?.color("miniplayer_background"),
            textColor = colors?.color("miniplayer_text"),
            accentColor = colors?.color("miniplayer_accent"),
            titleFont = fonts?.font("miniplayer_title"),
        )
    }
}

/** The audiobook being played, if any, with the style to show it in. */
data class PlaybackState(
    val title: String?,
    val isPlaying: Boolean,
    val positionMs: Long,
    val durationMs: Long,
    val style: BooksStyle,
) {
    val hasTrack: Boolean get() = title != null
}

/**
 * What the audiobook player is doing, for views outside the library such as the miniplayer. The
 * state starts with no track.
 */
class AudioPlayerGateway {
    private val subject = BehaviorSubject.createDefault(PlaybackState(null, false, 0, 0, BooksStyle()))

    val state: Observable<PlaybackState> = subject.distinctUntilChanged()

    internal fun updateStyle(style: BooksStyle) {
        subject.value?.let { subject.onNext(it.copy(style = style)) }
    }
}
