package fi.selbenix.common.files

import java.io.File
import java.security.MessageDigest

/** Text in a file, written through a temp file and a rename so readers never see half a write. */
class AtomicFileDataStore(private val file: File) {
    @Synchronized
    fun read(): String? = try {
        // A missing file and a read error both give null.
        if (file.isFile) file.readText() else null
    } catch (e: java.io.IOException) {
        null
    }

    @Synchronized
    fun write(data: String): Boolean = try {
        file.parentFile?.mkdirs()
        // The temp file sits next to the target, so the rename stays within one directory.
        val temp = File(file.parentFile, "${file.name}.tmp")
        temp.writeText(data)
        // Returns renameTo's result. false means the target was not replaced.
        temp.renameTo(file)
    } catch (e: java.io.IOException) {
        false
    }
}

/** Paths under basePath stored relative to it, so they survive a move of the base; others stay absolute. */
class RelativePathFactory(private val basePath: String) {
    /**
     * base always ends in exactly one separator. With base "/a/b/", "/a/bc/f" is not treated as
     * under it.
     */
    private val base = File(basePath).absolutePath.trimEnd(File.separatorChar) + File.separator

    fun relativePath(absolutePath: String): String =
        if (absolutePath.startsWith(base)) absolutePath.substring(base.length) else absolutePath

    /**
     * A relative path is joined to base. An absolute path is returned unchanged.
     */
    fun absolutePath(path: String): String =
        if (File(path).isAbsolute) path else base + path
}

object SafeFileNamer {
    /** The URL's sanitised last path component plus the URL's SHA-1; null only without SHA-1. */
    @JvmStatic
    fun uniqueFileSystemSafePathComponentFromUrl(url: String): String? {
        val digest = try {
            MessageDigest.getInstance("SHA-1")
        } catch (e: java.security.NoSuchAlgorithmException) {
            return null
        }
        // Two hex digits per byte, so a SHA-1 gives 40 characters.
        val hash = digest.digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
        // The query and trailing slashes are dropped, other characters become '_', and the result
        // is cut at 64. For example, "/img/a b.jpg?w=1" gives "a_b.jpg-" followed by the hash.
        val lastComponent = url.substringBefore('?').trimEnd('/').substringAfterLast('/')
            .replace(Regex("[^A-Za-z0-9._-]"), "_").take(64)
        return if (lastComponent.isEmpty()) hash else "$lastComponent-$hash"
    }
}
