/*
 * Makes one manifest file's download from its URL, size and paths.
 */
package fi.selbenix.common.richiefetch.download;

public interface IManifestFileDownloadFactory {
	IFileDownload getFileDownload(String fileUrl, String tempFilePath, long size, String filePath, boolean shouldDeduplicateFiles);
}
