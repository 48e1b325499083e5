/*
 * Coordinates manifest-driven downloads under a base directory. Each startDownloadingManifest
 * variant wraps its manifest source, either an in-memory Manifest or one fetched from a URL, in a
 * provider that registers the manifest in a ManifestRegistry backed by "Registry.store".
 * startDownload then pairs that provider with a DownloadSession built on one shared, layered
 * file-download factory. Every running download holds a UUID token in a synchronized list. When
 * the last token is removed, a delayed task empties the temp and partial-download directories,
 * unless another download has started by then. The constructors must call initRegistry,
 * initFolders and initDownloaders in that order, because the downloaders read the registry and the
 * folders.
 */
package fi.selbenix.common.richiefetch;

import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.async.RunnableHandlerQueue;
import fi.selbenix.common.files.AtomicFileDataStore;
import fi.selbenix.common.files.RelativePathFactory;
import fi.selbenix.common.interfaces.AppdataNetworking;
import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.common.richiefetch.download.DeduplicationDownloader;
import fi.selbenix.common.richiefetch.download.DiskCheckingFileDownloadFactory;
import fi.selbenix.common.richiefetch.download.Download;
import fi.selbenix.common.richiefetch.download.DownloadSession;
import fi.selbenix.common.richiefetch.download.FileDownloadFactory;
import fi.selbenix.common.richiefetch.download.IFileDownload;
import fi.selbenix.common.richiefetch.download.IFileDownloadFactory;
import fi.selbenix.common.richiefetch.download.IManifestFileDownloadFactory;
import fi.selbenix.common.richiefetch.download.ManifestDelegateProvider;
import fi.selbenix.common.richiefetch.download.ManifestDownload;
import fi.selbenix.common.richiefetch.download.ManifestFileDownload;
import fi.selbenix.common.richiefetch.download.ManifestProvider;
import fi.selbenix.common.richiefetch.manifest.Manifest;
import fi.selbenix.common.richiefetch.manifest.ManifestRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;

public class Fetch {

	private final AppdataNetworking mAppdataNetworking;
	private final File mTempDir;
	private final File mBaseDir;
	/**
	 * Holds one token per started, unfinished download; an empty list means no download is
	 * running.
	 */
	private final List<UUID> mDownloadTokens = Collections.synchronizedList(new ArrayList<>());
	private final Executor mFileSystemExecutor;
	private final RunnableQueue mCallbackQueue;
	private final RunnableQueue mBackgroundQueue;
	private final RunnableQueue mCleanUpQueue;
	private File mDownloadedFilesDir;
	private File mPartialDownloadDir;
	private ManifestRegistry mRegistry;
	private IFileDownloadFactory mFileDownloadFactory;

	/**
	 * The outermost factory, handed to every DownloadSession. Each download it makes writes to a
	 * fresh random file in mTempDir and gets its work from a DeduplicationDownloader. That
	 * downloader wraps a DiskCheckingFileDownloadFactory, which in turn wraps the plain factory
	 * whose temp files live under mPartialDownloadDir.
	 */
	private IManifestFileDownloadFactory mDeduplicationDownloader;

	/**
	 * Uses the shared file-system executor and three new handler queues; mFileDownloadFactory
	 * stays null, so getFileDownloadFactory builds the default one.
	 */
	public Fetch(File baseDir, File tempDir, AppdataNetworking appdataNetworking) {
		mBaseDir = baseDir;
		mTempDir = tempDir;
		initRegistry();
		mAppdataNetworking = appdataNetworking;
		mFileSystemExecutor = ExecutorPool.INSTANCE.getFsExecutor();
		mCallbackQueue = new RunnableHandlerQueue().newQueue();
		mBackgroundQueue = new RunnableHandlerQueue().newQueue();
		mCleanUpQueue = new RunnableHandlerQueue().newQueue();
		initFolders();
		initDownloaders();
	}

	public Fetch(File baseDir,
	             File tempDir,
	             AppdataNetworking appdataNetworking,
	             Executor fileSystemExecutor,
	             RunnableQueue callbackQueue,
	             RunnableQueue backgroundQueue,
	             RunnableQueue cleanupQueue,
	             IFileDownloadFactory fileDownloadFactory) {
		mBaseDir = baseDir;
		mTempDir = tempDir;
		initRegistry();
		mAppdataNetworking = appdataNetworking;
		mFileSystemExecutor = fileSystemExecutor;
		mCallbackQueue = callbackQueue;
		mBackgroundQueue = backgroundQueue;
		mCleanUpQueue = cleanupQueue;
		// Set before initDownloaders so that the injected factory is the one captured by the
		// downloader chain.
		mFileDownloadFactory = fileDownloadFactory;
		initFolders();
		initDownloaders();
	}

	public Download startDownloadingManifest(final Manifest manifest,
	                                          final String filesDestinationFolderPath,
	                                          Download.DownloadDelegate downloadDelegate,
	                                          boolean shouldDeduplicateFiles) {
		ManifestDelegateProvider.Delegate wrappedDelegate = new ManifestDelegateProvider.Delegate() {
			// Once set, start returns without registering the manifest or calling the completion
			// handler.
			private boolean mCancelled;

			@Override
			public void cancel() {
				mCancelled = true;
			}

			@Override
			public void start(ManifestProvider.Completion completionHandler) {
				if (mCancelled) {
					return;
				}
				// The manifest is registered as ephemeral for the destination folder, and
				// completion reports success at once with the same object.
				mRegistry.registerEphemeralManifest(manifest, filesDestinationFolderPath);
				completionHandler.onComplete(manifest, true);
			}
		};
		return startDownload(
			new ManifestDelegateProvider(wrappedDelegate),
			filesDestinationFolderPath,
			downloadDelegate,
			shouldDeduplicateFiles);
	}

	public Download startDownloadingManifest(final Manifest manifest,
	                                          final String filesDestinationFolderPath,
	                                          Download.DownloadDelegate downloadDelegate) {
		return startDownloadingManifest(manifest, filesDestinationFolderPath, downloadDelegate, false);
	}

	public Download startDownloadingManifest(String manifestUrl,
	                                          final String manifestFilePath,
	                                          final String filesDestinationFolderPath,
	                                          Download.DownloadDelegate downloadDelegate,
	                                          boolean shouldDeduplicateFiles) {
		// The manifest is first downloaded to a random-named file in mTempDir; ManifestDownload
		// receives the final manifestFilePath separately.
		String cacheManifestPath = new File(mTempDir, UUID.randomUUID().toString()).getAbsolutePath();
		IFileDownload fileDownload = getFileDownloadFactory().getFileDownload(manifestUrl, cacheManifestPath, shouldDeduplicateFiles);
		// A null from the factory is returned as is, before any token is taken, so cleanup
		// bookkeeping is unaffected.
		if (fileDownload == null) {
			return null;
		}
		final ManifestDownload manifestDownload =
			new ManifestDownload(fileDownload, manifestUrl, manifestFilePath, mFileSystemExecutor, mCallbackQueue);
		ManifestProvider manifestProvider = new ManifestProvider() {
			@Override
			public void cancel() {
				manifestDownload.cancel();
			}

			@Override
			public void start(Completion completionHandler) {
				manifestDownload.start((manifest, success) -> {
					if (success) {
						// The manifest is registered only on success, but the completion handler
						// is called in either case.
						mRegistry.registerManifestFromPath(manifestFilePath, filesDestinationFolderPath);
					}
					completionHandler.onComplete(manifest, success);
				});
			}
		};
		return startDownload(manifestProvider, filesDestinationFolderPath, downloadDelegate, shouldDeduplicateFiles);
	}

	public Download startDownloadingManifest(String manifestUrl,
	                                          final String manifestFilePath,
	                                          final String filesDestinationFolderPath,
	                                          Download.DownloadDelegate downloadDelegate) {
		return startDownloadingManifest(manifestUrl, manifestFilePath, filesDestinationFolderPath, downloadDelegate, false);
	}

	private static void deleteFolderContent(File folder) {
		// Empties the folder but keeps the folder itself; a failed deletion is logged and the loop
		// goes on, and a path that is not a directory is left alone.
		if (folder.isDirectory()) {
			for (File entry : folder.listFiles()) {
				if (entry.isDirectory()) {
					if (!Helpers.deleteDirectory(entry)) {
						Log.error("error deleting : " + entry.getAbsolutePath());
					}
				} else {
					if (!entry.delete()) {
						Log.error("error deleting : " + entry.getAbsolutePath());
					}
				}
			}
		}
	}

	private IFileDownloadFactory getFileDownloadFactory() {
		if (mFileDownloadFactory != null) {
			return mFileDownloadFactory;
		}
		// Without an injected factory, every call builds a new one, so initDownloaders and each
		// URL manifest download get separate instances.
		return new FileDownloadFactory(mAppdataNetworking, mBackgroundQueue);
	}

	private void initDownloaders() {
		final IFileDownloadFactory fileDownloadFactory = getFileDownloadFactory();

		IManifestFileDownloadFactory downloadFactory = (fileUrl, tempFilePath, size, filePath, filterFiles) -> {
			// The inner download writes straight to filePath; the tempFilePath given to this
			// factory is resolved under mPartialDownloadDir instead.
			ManifestFileDownload.DownloadFactory factory = () ->
				fileDownloadFactory.getFileDownload(fileUrl, filePath, filterFiles);
			File tempFile = new File(mPartialDownloadDir, tempFilePath);
			return new ManifestFileDownload(filePath, tempFile.getAbsolutePath(), size, factory, mFileSystemExecutor, mCallbackQueue);
		};
		DiskCheckingFileDownloadFactory checkingFactory = new DiskCheckingFileDownloadFactory(
			downloadFactory, mRegistry, mFileSystemExecutor, mCallbackQueue);
		DeduplicationDownloader deduplicationDownloader = new DeduplicationDownloader(
			checkingFactory, mDownloadedFilesDir.getAbsolutePath(), mFileSystemExecutor, mCallbackQueue);

		mDeduplicationDownloader = (fileUrl, tempFilePath, size, filePath, filterFiles) -> {
			ManifestFileDownload.DownloadFactory factory = () -> deduplicationDownloader.getFileDownload(fileUrl, tempFilePath,
				size, filePath, filterFiles);
			// Each outer download gets a fresh random temp file name, so concurrent downloads of
			// the same filePath do not share a temp file.
			File tempFile = new File(mTempDir, UUID.randomUUID().toString());
			return new ManifestFileDownload(filePath, tempFile.getAbsolutePath(), size, factory, mFileSystemExecutor, mCallbackQueue);
		};
	}

	private void initFolders() {
		mDownloadedFilesDir = new File(mBaseDir, "DownloadedFiles");
		mPartialDownloadDir = new File(mBaseDir, "PartiallyDownloadedFiles");
	}

	private void initRegistry() {
		AtomicFileDataStore store = new AtomicFileDataStore(new File(mBaseDir, "Registry.store"));
		RelativePathFactory pathFactory = new RelativePathFactory(mBaseDir.getAbsolutePath());
		mRegistry = new ManifestRegistry(store, pathFactory);
	}

	private void onCompleteDownload(UUID token) {
		// Only the completion that empties the list posts a cleanup task, so each time all
		// downloads finish, one new delayed task is posted.
		mDownloadTokens.remove(token);
		if (mDownloadTokens.isEmpty()) {
			// Cleanup waits 600000 ms, which is 10 minutes. It is skipped whenever downloads are
			// still running, and checks again when it runs, as a download may have started during
			// the wait.
			mCleanUpQueue.postDelayed(600000, () -> mFileSystemExecutor.execute(() -> {
				if (!mDownloadTokens.isEmpty()) {
					return;
				}
				// Only the temp and partial-download directories are emptied; DownloadedFiles and
				// the registry store are kept.
				deleteFolderContent(mTempDir);
				deleteFolderContent(mPartialDownloadDir);
			}));
		}
	}

	private Download startDownload(ManifestProvider manifestProvider,
	                               String filesDestinationFolderPath,
	                               Download.DownloadDelegate downloadDelegate,
	                               boolean shouldDeduplicateFiles) {
		DownloadSession downloadSession = new DownloadSession(mDeduplicationDownloader, filesDestinationFolderPath, shouldDeduplicateFiles);
		UUID token = UUID.randomUUID();
		// The token is added before start, so a download that completes during start still finds
		// its token to remove.
		mDownloadTokens.add(token);
		Download download = new Download(manifestProvider, downloadSession, new Download.CompletionInterface() {
			@Override
			public void onComplete() {
				onCompleteDownload(token);
			}
		});
		// The Download is already started when it is returned.
		download.start(downloadDelegate);
		return download;
	}
}
