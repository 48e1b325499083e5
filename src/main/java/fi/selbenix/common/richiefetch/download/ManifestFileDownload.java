package fi.selbenix.common.richiefetch.download;

import androidx.annotation.NonNull;

import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.util.concurrent.Executor;

/**
 * Downloads a file while taking in account that files can be re-downloaded. It takes care of
 * checking that the file hasn't been already fully or partially downloaded.
 * The file is downloaded to a file different than destinationPath and then moved to
 * destinationPath once complete, so no partially downloaded file is left on destinationPath.
 */

public class ManifestFileDownload implements IFileDownload, FileDownloadListener {
    public interface DownloadFactory {
        IFileDownload getDownload();
    }

    private final String mDestinationPath;
    private final String mDownloadPath;
    /**
     * -1 means the size is unknown, and any length is then accepted.
     */
    private final long mDownloadSize;
    private final DownloadFactory mDownloadFactory;
    private final Executor mFilesystemExecutor;
    private final RunnableQueue mCallbackQueue;

    private FileDownloadListener mListener;
    private IFileDownload mFileDownload;
    /**
     * Set before start and checked there, so a download cancelled early never begins.
     */
    private boolean mCancelled = false;

    public ManifestFileDownload(@NonNull String destinationPath,
                                @NonNull String downloadPath,
                                long downloadSize,
                                @NonNull DownloadFactory downloadFactory,
                                @NonNull Executor filesystemExecutor,
                                @NonNull RunnableQueue callbackQueue) {
        mDestinationPath = destinationPath;
        mDownloadPath = downloadPath;
        mDownloadSize = downloadSize;
        mDownloadFactory = downloadFactory;
        mFilesystemExecutor = filesystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    /**
     * Add implementation for IFileDownload
     */

    @Override
    public void cancel() {
        mCancelled = true;
        if (mFileDownload == null) {
            return;
        }
        mFileDownload.cancel();
    }

    @Override
    public void start(@NonNull FileDownloadListener downloadListener) {
        if (mCancelled) {
            return;
        }
        mListener = downloadListener;
        preflightCheck();
    }

    /**
     * Add implementation for FileDownloadListener
     */

    @Override
    public void onFailedDownload(IFileDownload fileDownload, int statusCode, Exception exception) {
        failed(statusCode, exception);
    }

    @Override
    public void onSucceedDownloadToPath(IFileDownload fileDownload,
                                        String pathOfDownloadedFile,
                                        int statusCode) {
        fileDownloaded(pathOfDownloadedFile);
    }

    @Override
    public void onDownloadProgress(IFileDownload fileDownload,
                                   long downloadedBytes,
                                   long expectedBytes) {
        onDownloadProgress(downloadedBytes, expectedBytes);
    }

    @Override
    public void onStart(IFileDownload fileDownload) {
        onStart();
    }

    /**
     * Add private implementation methods
     */

    private void failed(int statusCode, Exception exception) {
        if (mListener == null) {
            return;
        }
        mCallbackQueue.post(() -> mListener.onFailedDownload(this, statusCode, exception));
    }

    private void fileDownloaded(String pathOfDownloadedFile) {
        mFilesystemExecutor.execute(() -> {
            File downloadedFile = new File(pathOfDownloadedFile);
            long fileSize = downloadedFile.length();

            // A finished download with the wrong length is rejected but left at its download path,
            // where the next preflight check deletes it.
            if (fileSize != mDownloadSize && mDownloadSize != -1) {
                failed(-1, null);
                return;
            }

            File destinationFile = new File(mDestinationPath);
            // The parent directory is created on demand, because the rename fails if it is
            // missing.
            if (!destinationFile.getParentFile().exists()) {
                if (!destinationFile.getParentFile().mkdirs()) {
                    failed(-1, null);
                    return;
                }
            }

            // The move is a rename, so destinationPath holds either nothing or the complete file.
            if(!downloadedFile.renameTo(destinationFile)) {
                failed(-1, null);
                return;
            }

            successfulFileDownload(mDestinationPath);
        });
    }

    private void notifyReceivedBytes(long totalBytes, long expectedBytes) {
        if (mListener == null) {
            return;
        }
        mCallbackQueue.post(() -> mListener.onDownloadProgress(this, totalBytes, expectedBytes));
    }

    private void onDownloadProgress(long totalBytes, long expectedBytes) {
        if (mListener == null) {
            return;
        }
        mCallbackQueue.post(() -> mListener.onDownloadProgress(this, totalBytes, expectedBytes));
    }

    private void onStart() {
        if (mListener == null) {
            return;
        }
        mCallbackQueue.post(() -> mListener.onStart(this));
    }

    private void preflightCheck() {
        mFilesystemExecutor.execute(() -> {
            File destinationFile = new File(mDestinationPath);
            if (destinationFile.exists()) {
                // An existing destination file of the wrong size is discarded and downloaded
                // again. The result of the delete is not checked here.
                if (mDownloadSize != -1 && destinationFile.length() != mDownloadSize) {
                    // file exists but has incorrect size, delete it and download again
                    destinationFile.delete();
                    startActualDownload();
                } else {
                    // file exists, we are done
                    if(mDownloadSize > 0) {
                        // Progress is only reported for positive known sizes, so the aggregated
                        // total is not changed by unknown sizes.
                        notifyReceivedBytes(mDownloadSize, mDownloadSize);
                    }
                    successfulFileDownload(mDestinationPath);
                }
                return;
            }

            File downloadFile = new File(mDownloadPath);
            // A file left at the download path without a destination file means an earlier run was
            // interrupted, or ended before the move.
            if (downloadFile.exists() == true) {
                // file doesn't exist in destination directory, so file download was not complete
                long fileSize = downloadFile.length();
                if (mDownloadSize != -1 && fileSize == mDownloadSize) {
                    // file size seems ok
                    notifyReceivedBytes(mDownloadSize, mDownloadSize);
                    fileDownloaded(mDownloadPath);
                } else {
                    // file size doesn't seem ok, or is unknown so a partial file can't be told
                    // from a complete one: delete it
                    if (downloadFile.delete()) {
                        // Deleted correctly, start a new download
                        startActualDownload();
                    } else {
                        // If the bad partial file cannot be removed, the download fails rather
                        // than appending to it.
                        failed(-1, null);
                    }
                }

            } else {
                // File doesn't exist, start actual download
                startActualDownload();
            }
        });
    }

    private void startActualDownload() {
        mCallbackQueue.post(() -> {
            // A new download object is made for each attempt and kept so that cancel() can stop
            // it.
            mFileDownload = mDownloadFactory.getDownload();
            mFileDownload.start(this);
        });
    }

    private void successfulFileDownload(String destinationPath) {
        if (mListener == null) {
            return;
        }
        // -1 is used as the status, since the file may have come from disk without any server
        // response.
        mCallbackQueue.post(() -> mListener.onSucceedDownloadToPath(this, destinationPath, -1));
    }
}
