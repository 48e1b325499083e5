/*
 * Downloads every file of a manifest, at most four at once, reporting overall progress and one
 * outcome. Files move from mPending to mRunning; each success adds the file's size to the
 * completed total and starts more, and when both are empty the listener gets success. The first
 * failure cancels all running downloads and reports the error. Callbacks take this object's lock,
 * which guards all state.
 */
package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.files.SafeFileNamer;
import fi.selbenix.common.richiefetch.manifest.Manifest;
import fi.selbenix.common.richiefetch.manifest.ManifestFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

/** Downloads a manifest's files a few at a time; the first failure stops the rest. */
public class FilesDownload {
	private static final int MAX_CONCURRENT_FILES = 4;

	public interface FilesDownloadListener {
		void onDownloadProgress(FilesDownload filesDownload, long downloadedBytes, long expectedBytes);
		void onFileCompleteDownload(FilesDownload filesDownload, ManifestFile file, String path);
		void onFilesDownloadFailed(FilesDownload filesDownload, Exception e);
		void onFilesDownloadSuccess(FilesDownload filesDownload);
	}

	private final IManifestFileDownloadFactory mFactory;
	private final String mDestinationFolderPath;
	private final boolean mShouldDeduplicateFiles;
	private final FilesDownloadListener mListener;
	private final Queue<ManifestFile> mPending;
	/**
	 * Maps each running download to the bytes reported so far; events from a download missing here
	 * are dropped.
	 */
	private final Map<IFileDownload, Long> mRunning = new HashMap<>();
	/**
	 * Sum of declared sizes, with negative sizes counted as 0; e.g. 100, -1 and 50 give 150.
	 */
	private final long mExpectedBytes;
	private long mCompletedBytes = 0;
	/**
	 * Set on success, failure or cancel, so the listener hears at most one outcome and no new
	 * files start.
	 */
	private boolean mFinished = false;

	public FilesDownload(IManifestFileDownloadFactory factory, String destinationFolderPath, boolean shouldDeduplicateFiles,
	                     Manifest manifest, FilesDownloadListener listener) {
		mFactory = factory;
		mDestinationFolderPath = destinationFolderPath;
		mShouldDeduplicateFiles = shouldDeduplicateFiles;
		mListener = listener;
		mPending = new ArrayDeque<>(manifest.getFiles());
		long expected = 0;
		for (ManifestFile file : manifest.getFiles()) {
			expected += Math.max(file.getSize(), 0);
		}
		mExpectedBytes = expected;
	}

	public synchronized void start() {
		startNextFiles();
	}

	public synchronized void cancel() {
		mFinished = true;
		mPending.clear();
		for (IFileDownload download : mRunning.keySet()) {
			download.cancel();
		}
		mRunning.clear();
	}

	private void startNextFiles() {
		if (mFinished) {
			return;
		}
		// An empty manifest succeeds here at once, inside start.
		if (mPending.isEmpty() && mRunning.isEmpty()) {
			mFinished = true;
			mListener.onFilesDownloadSuccess(this);
			return;
		}
		while (mRunning.size() < MAX_CONCURRENT_FILES && !mPending.isEmpty()) {
			startFile(mPending.poll());
		}
	}

	private void startFile(final ManifestFile file) {
		String tempName = SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(file.getUrl());
		String filePath = new File(mDestinationFolderPath, file.getPath()).getAbsolutePath();
		IFileDownload download = mFactory.getFileDownload(file.getUrl(), tempName != null ? tempName : UUID.randomUUID().toString(),
			file.getSize(), filePath, mShouldDeduplicateFiles);
		// Registered before start, so callbacks that arrive at once find it.
		mRunning.put(download, 0L);
		download.start(new FileDownloadListener() {
			@Override
			public void onStart(IFileDownload download) {
			}

			@Override
			public void onDownloadProgress(IFileDownload download, long downloadedBytes, long totalBytes) {
				synchronized (FilesDownload.this) {
					if (!mRunning.containsKey(download)) {
						return;
					}
					mRunning.put(download, downloadedBytes);
					reportProgress();
				}
			}

			@Override
			public void onSucceedDownloadToPath(IFileDownload download, String pathOfDownloadedFile, int statusCode) {
				synchronized (FilesDownload.this) {
					if (mRunning.remove(download) == null) {
						return;
					}
					// Counts the declared size, not the bytes reported; the running entry's bytes
					// leave the sum.
					mCompletedBytes += Math.max(file.getSize(), 0);
					reportProgress();
					// Passes the manifest's relative path, not the path the download delivered.
					mListener.onFileCompleteDownload(FilesDownload.this, file, file.getPath());
					startNextFiles();
				}
			}

			@Override
			public void onFailedDownload(IFileDownload download, int statusCode, Exception exception) {
				synchronized (FilesDownload.this) {
					if (mFinished || !mRunning.containsKey(download)) {
						return;
					}
					mRunning.remove(download);
					// Removed first so cancel does not also cancel the failed download.
					cancel();
					mListener.onFilesDownloadFailed(FilesDownload.this,
						new IOException("Downloading " + file.getUrl() + " failed (status " + statusCode + ")", exception));
				}
			}
		});
	}

	private void reportProgress() {
		long downloaded = mCompletedBytes;
		for (long bytes : mRunning.values()) {
			downloaded += bytes;
		}
		// Capped at the expected total, as reported bytes can exceed declared sizes; e.g. 180 of
		// 150 shows 150.
		mListener.onDownloadProgress(this, Math.min(downloaded, mExpectedBytes), mExpectedBytes);
	}
}
