/*
 * Holds session-wide download settings and, for each manifest, builds a FilesDownload from them
 * and starts it before returning it, so an empty manifest's success reaches the listener before
 * the caller gets the result.
 */
package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.richiefetch.manifest.Manifest;

public class DownloadSession implements IFilesDownloadFactory {
	private final IManifestFileDownloadFactory mFileDownloadFactory;
	private final String mFilesDestinationFolderPath;
	private final boolean mShouldDeduplicateFiles;

	public DownloadSession(IManifestFileDownloadFactory fileDownloadFactory, String filesDestinationFolderPath,
	                       boolean shouldDeduplicateFiles) {
		mFileDownloadFactory = fileDownloadFactory;
		mFilesDestinationFolderPath = filesDestinationFolderPath;
		mShouldDeduplicateFiles = shouldDeduplicateFiles;
	}

	@Override
	public FilesDownload startedDownloadForManifest(Manifest manifest, FilesDownload.FilesDownloadListener listener) {
		FilesDownload filesDownload = new FilesDownload(mFileDownloadFactory, mFilesDestinationFolderPath,
			mShouldDeduplicateFiles, manifest, listener);
		filesDownload.start();
		return filesDownload;
	}
}
