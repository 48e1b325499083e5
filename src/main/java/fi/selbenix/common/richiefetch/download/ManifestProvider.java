/*
 * Delivers a manifest and a success flag to a completion once started, and can be cancelled.
 */
package fi.selbenix.common.richiefetch.download;

import androidx.annotation.NonNull;

import fi.selbenix.common.richiefetch.manifest.Manifest;

public interface ManifestProvider {
	interface Completion {
		void onComplete(Manifest manifest, boolean success);
	}

	void start(@NonNull Completion completion);
	void cancel();
}
