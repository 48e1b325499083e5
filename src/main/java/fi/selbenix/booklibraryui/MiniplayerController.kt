package fi.selbenix.booklibraryui

import android.view.View
import fi.selbenix.booklibraryui.databinding.BooklibraryuiMiniplayerBinding

/** Shows the playing audiobook in a miniplayer: hidden without a track, else its title, progress and play state. */
class MiniplayerController(private val binding: BooklibraryuiMiniplayerBinding) {
    class Config(val progressBarPosition: ProgressBarPosition) {
        enum class ProgressBarPosition { TOP, BOTTOM }
    }

    /** Puts the progress bar above or below the title row. */
    fun applyConfiguration(config: Config) {
        val root = binding.root
        root.removeView(binding.miniplayerProgress)
        val index = if (config.progressBarPosition == Config.ProgressBarPosition.TOP) 0 else root.childCount
        root.addView(binding.miniplayerProgress, index)
    }

    fun onPlaybackStateChanged(state: PlaybackState) {
        binding.root.visibility = if (state.hasTrack) View.VISIBLE else View.GONE
        if (!state.hasTrack) return
        binding.miniplayerTitle.text = state.title
        binding.miniplayerProgress.max = state.durationMs.coerceIn(0, Int.MAX_VALUE.toLong()).toInt()
        binding.miniplayerProgress.progress = state.positionMs.coerceIn(0, state.durationMs).toInt()
        binding.miniplayerPlayPause.setImageResource(
            if (state.isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
        )
        state.style.backgroundColor?.let { binding.root.setBackgroundColor(it) }
        state.style.textColor?.let { binding.miniplayerTitle.setTextColor(it) }
        state.style.titleFont?.let { binding.miniplayerTitle.typeface = it }
        state.style.accentColor?.let { binding.miniplayerPlayPause.setColorFilter(it) }
    }
}
