package fi.selbenix.common.richiefetch.download;

import androidx.annotation.NonNull;

/** One file transfer; it reports to the listener given to start. */
public interface IFileDownload {
	void start(@NonNull FileDownloadListener listener);
	void cancel();
}
