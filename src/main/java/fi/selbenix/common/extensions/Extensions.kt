package fi.selbenix.common.extensions

import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.widget.ImageView
import androidx.core.widget.ImageViewCompat

/** Runs block on an editor and applies the changes asynchronously. */
inline fun SharedPreferences.editAndApply(block: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    editor.block()
    // apply() writes to disk in the background. The changes show in this SharedPreferences at
    // once.
    editor.apply()
}

/** This string, or null when it is null or blank. */
fun String?.ifNotNullOrBlank(): String? = if (isNullOrBlank()) null else this

/** Tints the image with the color; null removes the tint. */
fun ImageView.setTintColorFromInt(color: Int?) {
    // ColorStateList.valueOf uses the one colour for every state.
    ImageViewCompat.setImageTintList(this, color?.let { ColorStateList.valueOf(it) })
}
