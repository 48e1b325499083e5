/*
 * Formats timestamps for news lists in the first locale of the current configuration.
 * NewsArticleDateFormatter picks a relative "minutes ago" string, a time only, or a date and time,
 * and uses DateFormatter for the last two.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContext
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class DateFormatter(private val is24HourClock: Boolean, private val localeContext: LocaleContext) {
    private val locale: Locale get() = localeContext.context.resources.configuration.locales[0] ?: Locale.getDefault()

    fun time(date: Date): String = SimpleDateFormat(if (is24HourClock) "HH:mm" else "h:mm a", locale).format(date)

    fun dayAndTime(date: Date): String = SimpleDateFormat("d.M.yyyy", locale).format(date) + " " + time(date)
}

class NewsArticleDateFormatter(private val dateFormatter: DateFormatter, private val localeContext: LocaleContext) {
    fun format(date: Date, now: Date): String {
        // Integer division truncates, so 30 seconds gives 0 and is shown as 1 minute, and 59 min
        // 59 s gives 59; a date in the future gives a negative value and falls through.
        val minutes = (now.time - date.time) / 60_000
        if (minutes in 0 until 60) return localeContext.getString(R.string.ui_news_minutes_ago, minutes.coerceAtLeast(1))
        // The key is year × 1000 + day of year, which is unique because a day of year never
        // exceeds 366; the calendar uses the default time zone.
        val day = { d: Date -> Calendar.getInstance().apply { time = d }.let { it.get(Calendar.YEAR) * 1000 + it.get(Calendar.DAY_OF_YEAR) } }
        return if (day(date) == day(now)) dateFormatter.time(date) else dateFormatter.dayAndTime(date)
    }
}
