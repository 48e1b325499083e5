package fi.selbenix.common.files

import java.io.File
import java.security.MessageDigest

/**
 * Stores one blob of text in a file. A write goes to a temp file that is renamed over the old
 * one, so a reader sees either the old or the new content, never a half-written file.
 */
class AtomicFileDataStore(private val file: File) {
    @Synchronized
    fun read(): String? = try {
        if (file.isFile) file.readText() else null
    } catch (e: java.io.IOException) {
        null
    }

    @Synchronized
    fun write(data: String): Boolean = try {
        file.parentFile?.mkdirs()
        val temp = File(file.parentFile, "${file.name}.tmp")
        temp.writeText(data)
        temp.renameTo(file)
    } catch (e: java.io.IOException) {
        false
    }
}

/**
 * Turns absolute paths under a base directory into relative ones and back, so stored paths stay
 * valid if the base directory moves. Paths outside the base stay absolute.
 */
class RelativePathFactory(private val basePath: String) {
    private val base = File(basePath).absolutePath.trimEnd(File.separatorChar) + File.separator

    fun relativePath(absolutePath: String): String =
        if (absolutePath.startsWith(base)) absolutePath.substring(base.length) else absolutePath

    fun absolutePath(path: String): String =
        if (File(path).isAbsolute) path else base + path
}

object SafeFileNamer {
    /**
     * A file name that is unique for the URL and safe on any file system: the URL's last path
     * component, reduced to letters, digits, '.', '-' and '_', followed by the SHA-1 of the whole
     * URL. Null only when the platform has no SHA-1.
     */
    @JvmStatic
    fun uniqueFileSystemSafePathComponentFromUrl(url: String): String? {
        val digest = try {
            MessageDigest.getInstance("SHA-1")
        } catch (e: java.security.NoSuchAlgorithmException) {
            return null
        }
        val hash = digest.digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
        val lastComponent = url.substringBefore('?').trimEnd('/').substringAfterLast('/')
            .replace(Regex("[^A-Za-z0-9._-]"), "_").take(64)
        return if (lastComponent.isEmpty()) hash else "$lastComponent-$hash"
    }
}
