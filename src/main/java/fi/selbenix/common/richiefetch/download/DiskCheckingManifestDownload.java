/*
 * On start, scans the candidate local paths on the file-system executor and copies the first
 * existing regular file that copies without error to the destination path. On success, the
 * listener hears from the callback queue that this object succeeded, with status code 0; otherwise
 * the fallback download is started from the callback queue with the same listener. Cancelling
 * stops the scan between candidates and is passed on to the fallback.
 */
package fi.selbenix.common.richiefetch.download;

import androidx.annotation.NonNull;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Checks the file system and copies it if it exists otherwise falls back to the fallback download.
 */
public class DiskCheckingManifestDownload implements IFileDownload {
    private final List<String> mPotentialPaths;
    private final String mDestinationPath;
    private final IFileDownload mFallbackDownload;
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;

    /**
     * Volatile because cancel() may set it on another thread while the scan reads it on the
     * executor thread.
     */
    private volatile boolean mIsCancelled = false;

    public DiskCheckingManifestDownload(List<String> potentialPaths, String fileDestinationPath,
                                        IFileDownload fallbackDownload,
                                        Executor fileSystemExecutor, RunnableQueue callbackQueue) {
        mPotentialPaths = potentialPaths;
        mDestinationPath = fileDestinationPath;
        mFallbackDownload = fallbackDownload;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    private boolean findAndCopyFile() {
        for (String potentialPath: mPotentialPaths) {
            // Checked once per candidate, so a copy already under way is not interrupted.
            if (mIsCancelled) {
                return false;
            }

            File file = new File(potentialPath);
            if (file.exists() && !file.isDirectory()) {
                // A failed copy does not end the scan; the next candidate is tried.
                if (Helpers.copyFile(new File(potentialPath), new File(mDestinationPath))) {
                    return true;
                }
            }
        }
        // Reached on an empty list, when nothing matched, or when every copy failed; the caller
        // then starts the fallback.
        return false;
    }

    @Override
    public void cancel() {
        mIsCancelled = true;
        mFallbackDownload.cancel();
    }

    @Override
    public void start(@NonNull final FileDownloadListener listener) {
        mFileSystemExecutor.execute(() -> {
            if (findAndCopyFile()) {
                mCallbackQueue.post(() -> {
                    listener.onSucceedDownloadToPath(this, mDestinationPath, 0);
                });
            } else {
                mCallbackQueue.post(() -> {
                    mFallbackDownload.start(listener);
                });
            }
        });
    }
}
