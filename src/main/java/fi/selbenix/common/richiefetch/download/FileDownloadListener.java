/*
 * Callbacks a single file download reports to: start, byte progress, success with the file's path,
 * or failure.
 */
package fi.selbenix.common.richiefetch.download;

public interface FileDownloadListener {
	void onStart(IFileDownload download);
	void onDownloadProgress(IFileDownload download, long downloadedBytes, long totalBytes);
	void onSucceedDownloadToPath(IFileDownload download, String pathOfDownloadedFile, int statusCode);
	void onFailedDownload(IFileDownload download, int statusCode, Exception exception);
}
