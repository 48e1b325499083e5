package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.richiefetch.manifest.Manifest;
import fi.selbenix.common.richiefetch.manifest.ManifestFile;

import java.util.List;

/**
 * Combines manifest and the files it contains into a single download.
 * onProgress reported by {@link DownloadDelegate} is the aggregated progress from all the
 * individual files
 */
public class Download implements FilesDownload.FilesDownloadListener {

    //needed to signal that this download is complete
    public interface CompletionInterface {
        public void onComplete();
    }

    private final ManifestProvider mManifestProvider;
    private final IFilesDownloadFactory mFilesDownloadFactory;
    private final CompletionInterface mCompletion;

    private DownloadDelegate mDownloadDelegate;
    private FilesDownload mFilesDownload;

    public interface DownloadDelegate {
        void onDownloadSuccess(Download download);
        void onDownloadFail(Download download, Exception exception);
        void onFileDownloadedToRelativePath(Download download, String relativePath);
        void onDownloadProgress(Download download, long downloadedBytes, long expectedBytes);
    }

    /** we can't really tell the size of the manifest file, as it involves it being downloaded,
     *  but we can tell the accumulated size of the files in it, so we report it as the expected
     *  total download size
     */
    private void notifyExpectedTotalDownloadSizeOfFiles(List<ManifestFile> manifestFiles) {
        // Negative sizes are skipped so unknown sizes (such as -1) do not lower the total.
        // Example: sizes 100, -1 and 50 report 150 expected bytes.
        if (mDownloadDelegate != null) {
            long totalSize = 0;
            for (ManifestFile file: manifestFiles) {
                if (file.getSize() > 0) {
                    totalSize += file.getSize();
                }
            }

            // Sent once before any file starts, with zero bytes downloaded.
            mDownloadDelegate.onDownloadProgress(this, 0, totalSize);
        }
    }

    public Download(ManifestProvider manifestProvider,
                    IFilesDownloadFactory filesDownloadFactory,
                    CompletionInterface completion) {
        mManifestProvider = manifestProvider;
        mFilesDownloadFactory = filesDownloadFactory;
        mCompletion = completion;
    }

    /**
     * Completion fires before the providers are cancelled, so it runs even if cancelling throws.
     * Nothing here stops it from firing again if a failure or success callback arrives later.
     */
    public void cancel() {
        mCompletion.onComplete();
        mManifestProvider.cancel();
        if (mFilesDownload != null) {
            mFilesDownload.cancel();
        }
    }

    ///// FilesDownload.FilesDownloadListener methods /////////////////////////////////////////////
    @Override
    public void onDownloadProgress(FilesDownload filesDownload, long downloadedBytes,
                                   long expectedBytes) {
        if (mDownloadDelegate != null) {
            mDownloadDelegate.onDownloadProgress(this, downloadedBytes, expectedBytes);
        }
    }

    @Override
    public void onFileCompleteDownload(FilesDownload filesDownload, ManifestFile file, String path) {
        if (mDownloadDelegate != null) {
            mDownloadDelegate.onFileDownloadedToRelativePath(this, path);
        }
    }

    @Override
    public void onFilesDownloadFailed(FilesDownload filesDownload, Exception e) {
        // Completion runs before the delegate so the owner is released even if the delegate
        // throws.
        mCompletion.onComplete();
        if (mDownloadDelegate != null) {
            mDownloadDelegate.onDownloadFail(this, e);
        }
    }

    @Override
    public void onFilesDownloadSuccess(FilesDownload filesDownload) {
        mCompletion.onComplete();
        if (mDownloadDelegate != null) {
            mDownloadDelegate.onDownloadSuccess(this);
        }
    }

    public void start(DownloadDelegate downloadDelegate) {
        // Needed before the manifest callback, which uses the delegate without a null check.
        mDownloadDelegate = downloadDelegate;
        mManifestProvider.start((manifest, success) -> {
            if (manifest == null) {
                // A missing manifest reports failure with a null exception, after releasing the owner.
                mCompletion.onComplete();
                mDownloadDelegate.onDownloadFail(this, null);
            } else {
                notifyExpectedTotalDownloadSizeOfFiles(manifest.getFiles());
                // Kept so that cancel() can also stop the file transfers.
                mFilesDownload = mFilesDownloadFactory.startedDownloadForManifest(manifest, this);
            }
        });
    }
}
