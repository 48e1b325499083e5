/*
 * Builds a zip with a normal entry and an entry named "../evil.txt", extracts it into dir/out, and
 * checks three results: extraction reports failure, the normal entry is still written, and nothing
 * is written outside the destination.
 */
package fi.selbenix.common.extraction

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class ExtractorTest {
    @Test
    fun unpacksArchiveAndRefusesEntryOutsideDestination() {
        val dir = Files.createTempDirectory("extract").toFile()
        val zip = File(dir, "a.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            for ((name, text) in listOf("pages/page1.txt" to "one", "../evil.txt" to "x")) {
                out.putNextEntry(ZipEntry(name))
                out.write(text.toByteArray())
                out.closeEntry()
            }
        }
        val destination = File(dir, "out")

        assertFalse(ZipExtractor().extract(zip, destination))
        assertEquals("one", File(destination, "pages/page1.txt").readText())
        // "../evil.txt" resolved against dir/out would land at dir/evil.txt, so its absence shows
        // that this entry was skipped.
        assertFalse(File(dir, "evil.txt").exists())
    }
}
