package fi.selbenix.common.richiefetch.download;

public interface IFileDownloadFactory {
	/** A download of url into path, or null when the URL is not valid. */
	IFileDownload getFileDownload(String url, String path, boolean shouldDeduplicateFiles);
}
