package fi.selbenix.common.richiefetch.download;

public interface IManifestFileDownloadFactory {
	/**
	 * A download of one manifest file to filePath.
	 *
	 * @param tempFilePath a name, unique for the file, under which a partial download is kept
	 * @param size         the expected size, or -1 when unknown
	 */
	IFileDownload getFileDownload(String fileUrl, String tempFilePath, long size, String filePath, boolean shouldDeduplicateFiles);
}
