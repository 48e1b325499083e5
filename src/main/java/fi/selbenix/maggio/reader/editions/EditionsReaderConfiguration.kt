package fi.selbenix.maggio.reader.editions

/** Crosswords on edition pages: whether they are interactive, and how many times an untouched puzzle flashes to invite input (null: never). */
data class CrosswordsConfig(
    val enabled: Boolean,
    val interactiveRemindersLimit: Int?,
)

/** What the editions SDK's appconfig allows the reader to do. */
data class EditionsReaderConfiguration(
    val enableReader: Boolean,
    val crosswordsConfiguration: CrosswordsConfig,
    val areAdsInjected: Boolean,
)
