/*
 * Adapts a Delegate to ManifestProvider by forwarding start, with its completion, and cancel
 * unchanged, so manifest loading can be supplied as a plain object.
 */
package fi.selbenix.common.richiefetch.download;

import androidx.annotation.NonNull;

public class ManifestDelegateProvider implements ManifestProvider {
	public interface Delegate {
		void start(ManifestProvider.Completion completionHandler);
		void cancel();
	}

	private final Delegate mDelegate;

	public ManifestDelegateProvider(Delegate delegate) {
		mDelegate = delegate;
	}

	@Override
	public void start(@NonNull Completion completion) {
		mDelegate.start(completion);
	}

	@Override
	public void cancel() {
		mDelegate.cancel();
	}
}
