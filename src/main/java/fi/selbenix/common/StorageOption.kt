package fi.selbenix.common

import android.content.Context
import android.os.Environment
import java.io.File

/** Where an SDK keeps its downloaded files: the app's internal files or the shared SD card. */
enum class StorageOption {
    INTERNAL,
    EXTERNAL;

    companion object {
        /** The app's files directory on the SD card, or null when no card is mounted. */
        @JvmStatic
        fun sdCardFilesDir(context: Context): File? {
            if (Environment.getExternalStorageState() != Environment.MEDIA_MOUNTED) {
                return null
            }
            return context.getExternalFilesDir(null)
        }
    }
}
