/*
 * Lets several requests for the same URL share one network download into a common folder.
 * startShared keys a waiter list in mRunning by shared path: the first request starts the real
 * download, and later ones join the list. Progress goes to a snapshot of the waiters, while
 * success or failure removes the list and reaches every waiter in it. On success each waiter
 * copies the shared file on the file-system executor and reports on the callback queue.
 */
package fi.selbenix.common.richiefetch.download;

import androidx.annotation.NonNull;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.files.SafeFileNamer;
import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;

/** Deduplicating: each URL is downloaded once into the shared folder and every request gets its own copy. */
public class DeduplicationDownloader {
	private final IManifestFileDownloadFactory mFactory;
	private final String mDownloadedFilesDir;
	private final Executor mFileSystemExecutor;
	private final RunnableQueue mCallbackQueue;
	/**
	 * Maps a shared path to the waiters of its running download; guarded by locking the map
	 * itself.
	 */
	private final Map<String, List<FileDownloadListener>> mRunning = new HashMap<>();

	public DeduplicationDownloader(IManifestFileDownloadFactory factory, String downloadedFilesDir,
	                               Executor fileSystemExecutor, RunnableQueue callbackQueue) {
		mFactory = factory;
		mDownloadedFilesDir = downloadedFilesDir;
		mFileSystemExecutor = fileSystemExecutor;
		mCallbackQueue = callbackQueue;
	}

	public IFileDownload getFileDownload(final String fileUrl, final String tempFilePath, final long size,
	                                     final String filePath, boolean shouldDeduplicateFiles) {
		if (!shouldDeduplicateFiles) {
			return mFactory.getFileDownload(fileUrl, tempFilePath, size, filePath, false);
		}
		String name = SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(fileUrl);
		// Every request for one URL lands on the same shared path; when no name is returned,
		// tempFilePath is used instead.
		final String sharedPath = new File(mDownloadedFilesDir, name != null ? name : tempFilePath).getAbsolutePath();
		return new IFileDownload() {
			private FileDownloadListener mWaiter;
			private boolean mCancelled;

			@Override
			public void start(@NonNull final FileDownloadListener listener) {
				final IFileDownload self = this;
				// Forwards events with self as the download, so the caller sees its own object.
				mWaiter = new FileDownloadListener() {
					@Override
					public void onStart(IFileDownload download) {
						listener.onStart(self);
					}

					@Override
					public void onDownloadProgress(IFileDownload download, long downloadedBytes, long totalBytes) {
						listener.onDownloadProgress(self, downloadedBytes, totalBytes);
					}

					@Override
					public void onSucceedDownloadToPath(IFileDownload download, final String sharedFile, final int statusCode) {
						// The caller moves the file it gets, so it gets a copy and the shared one stays.
						mFileSystemExecutor.execute(() -> {
							File folder = new File(filePath).getParentFile();
							folder.mkdirs();
							// A random hidden name in the destination folder keeps concurrent
							// copies from clashing.
							File copy = new File(folder, ".dedup-" + UUID.randomUUID());
							boolean copied = Helpers.copyFile(new File(sharedFile), copy);
							mCallbackQueue.post(() -> {
								// A request cancelled during the copy never hears back, and its
								// copy is removed.
								if (mCancelled) {
									copy.delete();
								} else if (copied) {
									listener.onSucceedDownloadToPath(self, copy.getAbsolutePath(), statusCode);
								} else {
									listener.onFailedDownload(self, -1, null);
								}
							});
						});
					}

					@Override
					public void onFailedDownload(IFileDownload download, int statusCode, Exception exception) {
						listener.onFailedDownload(self, statusCode, exception);
					}
				};
				startShared(fileUrl, tempFilePath, size, sharedPath, mWaiter);
			}

			@Override
			public void cancel() {
				// Later shared events skip the removed waiter; the flag covers a success that was
				// already handed over.
				mCancelled = true;
				synchronized (mRunning) {
					List<FileDownloadListener> waiters = mRunning.get(sharedPath);
					if (waiters != null) {
						waiters.remove(mWaiter);
					}
				}
			}
		};
	}

	private void startShared(String fileUrl, String tempFilePath, long size, final String sharedPath, FileDownloadListener waiter) {
		synchronized (mRunning) {
			List<FileDownloadListener> waiters = mRunning.get(sharedPath);
			// A download for this path is already running, so this request only waits on it.
			if (waiters != null) {
				waiters.add(waiter);
				return;
			}
			waiters = new ArrayList<>();
			waiters.add(waiter);
			mRunning.put(sharedPath, waiters);
		}
		// Started outside the lock, with deduplication set to true and the shared path as
		// destination.
		mFactory.getFileDownload(fileUrl, tempFilePath, size, sharedPath, true).start(new FileDownloadListener() {
			@Override
			public void onStart(IFileDownload download) {
				for (FileDownloadListener waiter : waiters()) {
					waiter.onStart(download);
				}
			}

			@Override
			public void onDownloadProgress(IFileDownload download, long downloadedBytes, long totalBytes) {
				for (FileDownloadListener waiter : waiters()) {
					waiter.onDownloadProgress(download, downloadedBytes, totalBytes);
				}
			}

			@Override
			public void onSucceedDownloadToPath(IFileDownload download, String path, int statusCode) {
				for (FileDownloadListener waiter : finish()) {
					waiter.onSucceedDownloadToPath(download, path, statusCode);
				}
			}

			@Override
			public void onFailedDownload(IFileDownload download, int statusCode, Exception exception) {
				for (FileDownloadListener waiter : finish()) {
					waiter.onFailedDownload(download, statusCode, exception);
				}
			}

			// A copy, so waiters may join or cancel while the loop runs.
			private List<FileDownloadListener> waiters() {
				synchronized (mRunning) {
					List<FileDownloadListener> waiters = mRunning.get(sharedPath);
					return waiters != null ? new ArrayList<>(waiters) : new ArrayList<>();
				}
			}

			// Removing the entry ends sharing: a later request starts a new download.
			private List<FileDownloadListener> finish() {
				synchronized (mRunning) {
					List<FileDownloadListener> waiters = mRunning.remove(sharedPath);
					return waiters != null ? waiters : new ArrayList<>();
				}
			}
		});
	}
}
