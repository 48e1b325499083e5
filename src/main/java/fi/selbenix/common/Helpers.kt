package fi.selbenix.common

import java.io.File
import java.io.IOException

object Helpers {
    /** Deletes the directory with all its contents; true when nothing of it is left. */
    @JvmStatic
    fun deleteDirectory(directory: File): Boolean {
        if (!directory.exists()) {
            return true
        }
        return directory.deleteRecursively()
    }

    @JvmStatic
    fun clamp(value: Int, min: Int, max: Int): Int = value.coerceIn(min, max)

    /** The file's content as UTF-8 text, or null if it can't be read. */
    @JvmStatic
    fun loadStringFromDisk(file: File): String? {
        if (!file.isFile) {
            return null
        }
        return try {
            file.readText()
        } catch (e: IOException) {
            Log.warn(e)
            null
        }
    }

    /** Writes through a temporary file, so a reader never sees a half-written file. */
    @JvmStatic
    fun saveStringToDisk(file: File, string: String): Boolean {
        return try {
            file.parentFile?.mkdirs()
            val temp = File(file.parentFile, file.name + ".tmp")
            temp.writeText(string)
            temp.renameTo(file) || (file.delete() && temp.renameTo(file))
        } catch (e: IOException) {
            Log.warn(e)
            false
        }
    }

    @JvmStatic
    fun copyFile(source: File, destination: File): Boolean {
        return try {
            destination.parentFile?.mkdirs()
            source.copyTo(destination, overwrite = true)
            true
        } catch (e: IOException) {
            Log.warn(e)
            false
        }
    }
}
