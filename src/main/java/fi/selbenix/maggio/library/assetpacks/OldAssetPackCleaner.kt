/*
 * Deletes every entry beside the current asset pack's directory except that directory and its
 * manifest file. A directory survives only if its name equals the current directory's name. A
 * plain file survives only if its name plus "-assets" equals that name, matching
 * AssetPackRequest's naming. The work runs on the filesystem executor, a null pack does nothing,
 * and any exception is only logged.
 */
package fi.selbenix.maggio.library.assetpacks

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import java.io.File

class OldAssetPackCleaner
{
    private val fsExecutor = ExecutorPool.fsExecutor

    fun cleanOtherAssetPacks(currentAssetPack: AssetPack?)
    {
        // noAssetPack's empty path has no parent file, so the block returns without touching
        // anything.
        currentAssetPack?.assetsDir?.let { assetsDir ->
            fsExecutor.execute {
                try
                {
                    val assetPackDir = File(assetsDir)

                    val assetPackDirName = assetPackDir.name
                    val assetPackDirContainingDir = assetPackDir.parentFile ?: return@execute

                    // listFiles returns null when the parent is not a readable directory, which
                    // also ends the work quietly.
                    for (file in assetPackDirContainingDir.listFiles() ?: return@execute)
                    {
                        val fileName = file.name

                        if (file.isDirectory)
                        {
                            if (fileName != assetPackDirName)
                            {
                                Helpers.deleteDirectory(file)
                            }
                        }
                        else
                        {
                            // A manifest named "abc" is kept when the current directory is
                            // "abc-assets"; any other plain file is deleted.
                            val folderName = "$fileName-assets"
                            if (folderName != assetPackDirName)
                            {
                                file.delete()
                            }
                        }
                    }
                }
                catch (e: Exception)
                {
                    Log.error("Unable to clean old asset packs: $e")
                }
            }
        }
    }
}
