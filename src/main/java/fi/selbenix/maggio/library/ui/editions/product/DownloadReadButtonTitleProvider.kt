/*
 * Picks the label for an edition's action button: the read title if an edition with the same id is
 * among the downloaded ones, otherwise the download title, both resolved through the locale
 * context.
 */
package fi.selbenix.maggio.library.ui.editions.product

import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.LocaleContext

class DownloadReadButtonTitleProvider(
    private val localeContext: LocaleContext,
    private val downloadedEditionsProvider: DownloadedEditionsProvider
) {
    fun buttonTitleForProduct(edition: Edition): String {
        // The match is by id alone, and the downloaded list is scanned on every call.
        val downloadedEdition = downloadedEditionsProvider
            .downloadedEditions()
            .firstOrNull { it.id == edition.id }

        return if (downloadedEdition != null) {
            localeContext.getString(R.string.ui_read_issue_button_title)
        } else {
            localeContext.getString(R.string.ui_download_issue_button_title)
        }
    }
}
