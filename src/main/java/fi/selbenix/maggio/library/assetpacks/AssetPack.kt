/*
 * Resolves files inside one asset pack directory: images by the display's scale variant, fonts by
 * trying two extensions, and raw data or plain files by exact relative path. Only getDrawable goes
 * through loadImageFile, which turns the constructor's displayDpiScale into an "@Nx" suffix and
 * searches the directory tree for a matching variant. The other getters build File(assetsDir,
 * name) directly and return null when it does not exist. noAssetPack yields a pack with an empty
 * directory and a scale of 0, so every scale it computes clamps to 1.
 */
package fi.selbenix.maggio.library.assetpacks

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import fi.selbenix.common.Helpers
import java.io.File
import kotlin.math.ceil
import org.apache.commons.io.FilenameUtils

class AssetPack(
    val assetsDir: String,
    private val drawableTargetDensity: DisplayMetrics,
    private val displayDpiScale: Float
) {
    val assetsDirFile
            = File(assetsDir)

    companion object {
        fun noAssetPack(): AssetPack {
            return AssetPack("", DisplayMetrics(), 0.0f)
        }
    }

    private fun fileSuffixForDpiScale(scale: Int): String =
        if (scale == 1) {
            ""
        } else {
            "@${scale}x"
        }

    // Tries to find the image in the following order:
    //  * the path with the scale suffix of the display (e.g. file@2x.png)
    //  * a file with the scaled name and any extension under the same directory
    //  * the @1x variant, when the display needs no suffix
    //  * the @3x variant
    //  * a file with the unsuffixed name and any extension
    // and otherwise falls back to the path as given.
    private fun loadImageFile(fileName: String?): File {
        // The scale is rounded up and kept within 1..3; for example 1.5 gives 2 and "@2x", 3.5
        // gives 3, and 0.0 from noAssetPack gives 1 and an empty suffix.
        val scale = Helpers.clamp(ceil(displayDpiScale).toInt(), 1, 3)
        val suffix = fileSuffixForDpiScale(scale)

        val nameWithoutExtension = fileName?.let { FilenameUtils.removeExtension(it) }
        val nameWithoutPath = fileName?.let { FilenameUtils.getBaseName(it) }
        // fileName must be non-null here; a null reaches the !! and throws NullPointerException.
        val extension = fileName?.let { FilenameUtils.getExtension(it) }!!

        val testNameScaled = if (extension.isNotBlank()) {
            "${nameWithoutExtension}${suffix}.$extension"
        } else {
            "${nameWithoutExtension}${suffix}"
        }
        val fileScaled = File(assetsDir, testNameScaled)

        if (fileScaled.exists()) return fileScaled

        val fileScaledLookup = fileScaled.parentFile?.walk()?.firstOrNull {
            FilenameUtils.removeExtension(it.name) == "${nameWithoutPath}${suffix}"
        }

        if (fileScaledLookup != null && fileScaledLookup.exists()) return fileScaledLookup

        if (suffix.isEmpty()) {
            val file1x = fileScaled.parentFile?.walk()?.firstOrNull {
                FilenameUtils.removeExtension(it.name) == "${nameWithoutPath}@1x"
            }

            if (file1x != null && file1x.exists()) return file1x
        }

        val file3x = fileScaled.parentFile?.walk()?.firstOrNull {
            FilenameUtils.removeExtension(it.name) == "${nameWithoutPath}@3x"
        }

        if (file3x != null && file3x.exists()) return file3x

        val fileNotScaled = fileScaled.parentFile?.walk()?.firstOrNull {
            FilenameUtils.removeExtension(it.name) == nameWithoutPath
        }

        if (fileNotScaled != null && fileNotScaled.exists()) return fileNotScaled

        // This fallback may not exist; callers such as getDrawable must check exists().
        return File(assetsDir, fileName)
    }

    fun getFilePath(fileName: String): String? = getFile(fileName)?.absolutePath

    fun getFile(fileName: String): File?
    {
        val file = File(assetsDir, fileName)

        if (!file.exists()) return null

        return file
    }

    fun getDrawable(fileName: String): Drawable? {
        val file = loadImageFile(fileName)

        if (!file.exists()) return null

        // createFromPath can return null when the file cannot be decoded, so getDrawable can
        // return null even for an existing file.
        val drawable = Drawable.createFromPath(file.path)

        if (drawable is BitmapDrawable) {
            // Setting the target density makes the bitmap scale by the given display metrics
            // instead of the bitmap's own density.
            drawable.setTargetDensity(drawableTargetDensity)
        }

        return drawable
    }

    fun getDataFile(fileName: String): ByteArray?
    {
        val file = File(assetsDir, fileName)

        if (!file.exists()) return null

        return file.readBytes()
    }

    fun fontFile(fontName: String): File?
    {
        // ".ttf" is tried before ".otf", so when both exist the .ttf file is returned.
        listOf(".ttf", ".otf").forEach {
            val file = File(assetsDir, fontName + it)

            if (file.exists()) return file
        }

        return null
    }

}
