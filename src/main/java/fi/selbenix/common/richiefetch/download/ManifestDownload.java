/*
 * Delivers a parsed Manifest to a Completion. The file-system executor first looks for a manifest
 * already parsed and saved at the destination path. Only if none is found is the raw manifest file
 * download started, from the callback queue. When that file arrives it is read, deleted, parsed
 * against a base URL derived from the manifest URL, and saved to the destination before success is
 * reported. An empty read, a parse failure, a failed write or any exception reports (null, false).
 * Results are posted through the callback queue, except in onFailedDownload, which calls the
 * completion directly.
 */
package fi.selbenix.common.richiefetch.download;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.common.richiefetch.manifest.Manifest;
import fi.selbenix.common.richiefetch.manifest.ManifestParser;
import fi.selbenix.common.richiefetch.manifest.ManifestPersistence;

import java.io.File;
import java.net.URI;
import java.util.concurrent.Executor;

/**
 * Downloads a manifest
 */
public class ManifestDownload implements FileDownloadListener, ManifestProvider {

    private final IFileDownload mManifestFileDownload;
    private final String mManifestUrl;
    private final String mDestinationPath;
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;

    private ManifestProvider.Completion mCompletion;
    /**
     * After cancel(), start() returns early, so no completion is stored and no result is ever
     * delivered.
     */
    private boolean mCanceled = false;

    public ManifestDownload(@NonNull IFileDownload manifestFileDownload,
                            @NonNull String manifestUrl,
                            @NonNull String destinationPath,
                            @NonNull Executor fileSystemExecutor,
                            @NonNull RunnableQueue callbackQueue) {
        mManifestFileDownload = manifestFileDownload;
        mManifestUrl = manifestUrl;
        mDestinationPath = destinationPath;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    ////////// for ManifestProvider ///////////////////////////////////////

    private void checkForExistingDownloadedManifest() {
        // check if we have already parsed and saved the manifest.
        mFileSystemExecutor.execute(() -> {
            // Runs as a second executor task, because start() submits this method to the executor
            // and the method submits the check again.
            Manifest manifest = ManifestPersistence.parseManifestFromPath(mDestinationPath);
            if (manifest == null) {
                // start the download
                mCallbackQueue.post(this::startManifestFileDownload);
            } else {
                // report finding the parsed manifest
                onSuccess(manifest);
            }
        });
    }

    private void startManifestFileDownload() {
        mManifestFileDownload.start(this);
    }

    private void onFail() {
        if (mCompletion == null) {
            return;
        }
        // Failure is always reported as a null manifest together with false.
        mCallbackQueue.post(() -> mCompletion.onComplete(null, false));
    }

    private void onSuccess(Manifest manifest) {
        if (mCompletion == null) {
            return;
        }
        mCallbackQueue.post(() -> {
            mCompletion.onComplete(manifest, true);
        });
    }

    public void cancel() {
        mCanceled = true;
        mManifestFileDownload.cancel();
    }

    public void start(@NonNull Completion completion) {
        if (mCanceled) {
            return;
        }
        mCompletion = completion;
        mFileSystemExecutor.execute(this::checkForExistingDownloadedManifest);
    }

    ////////// for FileDownloadListener ////////////////////////////////////
    @Override
    public void onDownloadProgress(IFileDownload download, long downloadedBytes, long totalBytes) {
    }

    @Override
    public void onFailedDownload(IFileDownload download, int statusCode, Exception exception) {
        if (mCompletion != null) {
            // Called on whatever thread delivers the failure, unlike onFail, which posts to the
            // callback queue.
            mCompletion.onComplete(null, false);
        }
    }

    @Override
    public void onStart(IFileDownload download) {

    }

    @Override
    public void onSucceedDownloadToPath(IFileDownload download, String pathOfDownloadedFile, int statusCode) {
        // we parse it here, on the Executor thread, and write a parsed Manifest data.
        mFileSystemExecutor.execute(() -> {
            File file = new File(pathOfDownloadedFile);

            String jsonStringData = Helpers.loadStringFromDisk(file);
            // Fails before deleting, so an unreadable or empty download stays on disk.
            if (jsonStringData == null || jsonStringData.isEmpty()) {
                onFail();
                return;
            }

            // now delete the original downloaded files, since we've managed to read its contents
            if (!file.delete()) {
                // A failed delete is only logged, and parsing still goes ahead with the contents
                // already read.
                Log.error("Failed deleting temporal file at path: " + pathOfDownloadedFile);
            }

            // Parse the manifest
            try {
                String baseUrl = getBaseUrl(mManifestUrl);
                Manifest manifest = ManifestParser.parseManifest(jsonStringData, baseUrl);
                if (manifest == null) {
                    Log.error("Unable to parse manifest");
                    onFail();
                    return;
                }

                // Saves the raw JSON with its base URL so that a later
                // checkForExistingDownloadedManifest finds it and skips the download.
                if (ManifestPersistence.writeManifestData(jsonStringData, baseUrl, mDestinationPath)) {
                    onSuccess(manifest);
                } else {
                    onFail();
                }

            } catch (Exception e) {
                // Also catches the URISyntaxException that getBaseUrl can throw on a malformed
                // manifest URL.
                e.printStackTrace();
                onFail();
            }
        });
    }

    //the base url is the manifest url without the trailing manifest.json, with the goal of resolving
    //the url of the files in the manifest
    @SuppressLint("NewApi")
    private String getBaseUrl(@NonNull String manifestUrlString) throws Exception {
        URI manifestUri = new URI(manifestUrlString);

        String baseUrl = manifestUri.resolve(
                manifestUri.getPath().endsWith("/") ? ".." : "."
        ).toString();
        return baseUrl;
    }
}
