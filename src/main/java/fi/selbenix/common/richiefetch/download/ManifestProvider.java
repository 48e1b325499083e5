package fi.selbenix.common.richiefetch.download;

import androidx.annotation.NonNull;

import fi.selbenix.common.richiefetch.manifest.Manifest;

/** Gets a manifest, from disk, memory or the network. */
public interface ManifestProvider {
	interface Completion {
		/** manifest is null when it could not be had. */
		void onComplete(Manifest manifest, boolean success);
	}

	void start(@NonNull Completion completion);
	void cancel();
}
