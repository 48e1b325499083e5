/*
 * Starts downloading all files of a manifest and returns the running FilesDownload.
 */
package fi.selbenix.common.richiefetch.download;

import fi.selbenix.common.richiefetch.manifest.Manifest;

public interface IFilesDownloadFactory {
	FilesDownload startedDownloadForManifest(Manifest manifest, FilesDownload.FilesDownloadListener listener);
}
