/*
 * Wraps another factory so each file request first gathers the registry's known on-disk locations
 * with the same URL and size, excluding the destination itself. Both these candidate paths and a
 * fallback download, built with the same arguments, are handed to DiskCheckingManifestDownload.
 */
package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.common.richiefetch.manifest.ManifestRegistry;

import java.util.concurrent.Executor;

/** Copies the file from a registered manifest's folder when it is there, else downloads it. */
public class DiskCheckingFileDownloadFactory implements IManifestFileDownloadFactory {
	private final IManifestFileDownloadFactory mFallbackFactory;
	private final ManifestRegistry mRegistry;
	private final Executor mFileSystemExecutor;
	private final RunnableQueue mCallbackQueue;

	public DiskCheckingFileDownloadFactory(IManifestFileDownloadFactory fallbackFactory, ManifestRegistry registry,
	                                       Executor fileSystemExecutor, RunnableQueue callbackQueue) {
		mFallbackFactory = fallbackFactory;
		mRegistry = registry;
		mFileSystemExecutor = fileSystemExecutor;
		mCallbackQueue = callbackQueue;
	}

	@Override
	public IFileDownload getFileDownload(String fileUrl, String tempFilePath, long size, String filePath,
	                                     boolean shouldDeduplicateFiles) {
		// The fallback download is created up front, even when a copy on disk may later be used.
		return new DiskCheckingManifestDownload(
			mRegistry.potentialPathsForFile(fileUrl, size, filePath),
			filePath,
			mFallbackFactory.getFileDownload(fileUrl, tempFilePath, size, filePath, shouldDeduplicateFiles),
			mFileSystemExecutor,
			mCallbackQueue);
	}
}
