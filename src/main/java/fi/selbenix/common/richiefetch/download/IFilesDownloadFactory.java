package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.richiefetch.manifest.Manifest;

public interface IFilesDownloadFactory {
	/** Starts downloading every file of the manifest; the listener hears the outcome. */
	FilesDownload startedDownloadForManifest(Manifest manifest, FilesDownload.FilesDownloadListener listener);
}
