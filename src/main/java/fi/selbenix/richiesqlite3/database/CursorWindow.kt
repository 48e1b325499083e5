package fi.selbenix.richiesqlite3.database

/** A cursor window of the given size in bytes, so rows larger than the default window fit. */
class CursorWindow(name: String, windowSizeBytes: Int) {
    /**
     * The platform constructor takes the size as a long.
     */
    internal val window = android.database.CursorWindow(name, windowSizeBytes.toLong())
}
