package fi.selbenix.booklibraryui.binding

import android.graphics.Typeface

/** Values that the library's views take from the host app, looked up by name (e.g. "miniplayer_text"). */
object DataBindingValueProvider {
    interface Fonts {
        fun font(name: String): Typeface?
    }

    interface Colors {
        fun color(name: String): Int?
    }
}
