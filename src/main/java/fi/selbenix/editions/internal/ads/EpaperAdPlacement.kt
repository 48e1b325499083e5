package fi.selbenix.editions.internal.ads

/** How ads are placed in e-paper editions: not at all, baked into the pages, or injected by the reader. */
internal enum class EpaperAdPlacementMode { NONE, STATIC, DYNAMIC }

/** Reads the appconfig value ("none", "static", "dynamic", any case); unknown or missing means NONE. */
internal fun getEpaperAdPlacementMode(value: String?): EpaperAdPlacementMode =
    EpaperAdPlacementMode.values().firstOrNull { it.name.equals(value, ignoreCase = true) }
        ?: EpaperAdPlacementMode.NONE
