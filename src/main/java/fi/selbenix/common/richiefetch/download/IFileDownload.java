/*
 * A file transfer started with a listener for its events, and cancellable.
 */
package fi.selbenix.common.richiefetch.download;

import androidx.annotation.NonNull;

public interface IFileDownload {
	void start(@NonNull FileDownloadListener listener);
	void cancel();
}
