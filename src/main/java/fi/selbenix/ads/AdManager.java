/*
 * Acts as the process-wide ad service. It sets up on-disk storage, ad package downloads, the MRAID
 * script, analytics upload and persisted parameters, then serves ad and slot-ad requests.
 * Construction on the main thread registers the single instance and builds collaborators that
 * share one single-threaded executor. It also starts loading ad states asynchronously, and methods
 * that need AdOperations or the states block in waitForInit until that load completes. Foreground
 * transitions refresh the MRAID script and, once setUsesSlotAds has created it, the slot ad
 * manager. Loader progress and completion are reposted to the main thread and delivered to
 * snapshot copies of the listener lists.
 */
package fi.selbenix.ads;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.interfaces.AdLoading;
import fi.selbenix.ads.interfaces.AdManagerListening;
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.ads.interfaces.SlotAds;
import fi.selbenix.common.ApplicationLifecycle;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.KeyValueStore;
import fi.selbenix.common.Log;
import fi.selbenix.common.NormalClock;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.UiThreadExecutor;
import fi.selbenix.common.interfaces.AppdataNetworking;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.networking.AppdataNetworkingImpl;
import fi.selbenix.common.rx.RxJavaUtils;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.common.urldownload.URLDownloadQueue;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.common.utils.RichieErrorReporting;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends AdManagerInternal so that getInstance can hand out either this class or any
 * AdManagerInternal passed to injectAdManagerInternal.
 */
@SuppressWarnings({"NullAway", "initialization.field.uninitialized"})
public final class AdManager extends AdManagerInternal implements AdLoading, AdManagerListening, SlotAds {
	// Root for the MRAID, analytics and slot selector URLs unless getBaseUrl finds the
	// TEST_RUNNER_SERVER_URL system property.
	private static final String BASE_URL_STRING = "https://data.adservice.example/";
	// Embedded in both the slot selector URL path and the names of the three local selector files,
	// so changing it switches to a new URL and new files rather than reusing the old ones.
	private static final int AD_SELECTOR_VERSION = 2;

	// Only the main constructor and injectAdManagerInternal assign this; once the constructor has
	// set it, any further construction in the process throws.
	@Nullable private static AdManagerInternal INSTANCE;

	// Notified on the main thread when the slot ad manager reports that all its ads are complete.
	public interface SlotListener {
		void onAllAdsDownloaded();
	}

	// Every callback defaults to a no-op, so subclasses override only the events they need; all
	// are invoked on the main thread through the post methods below.
	public static abstract class PersistentListener {
		public void onLoadStarted(@NotNull String slotIdentifier, @NotNull File containerDir) { }
		public void onLoaded(@NotNull String slotIdentifier, @NotNull File containerDir) { }
		public void onLoadFailed(@NotNull String slotIdentifier, @NotNull File containerDir) { }
		public void onLocalCopyStarted(@NotNull String slotIdentifier, @NotNull File containerDir) { }
		public void onDownloadStarted(@NotNull String slotIdentifier, @NotNull File containerDir) { }
		public void onDownloadProgress(@NotNull String slotIdentifier, @NotNull File containerDir, long startOffset, long totalBytes) { }
	}

	private final AppdataNetworking mAppdataNetworking;

	private final String mApplicationIdentifier;
	private final File mBaseDir;
	// Single background thread shared by the MRAID manager, analytics uploader, parameter store
	// and slot files, so their queued work runs one task at a time in submission order.
	private final Executor mExecutor = Executors.newSingleThreadExecutor();
	private final Context mContext;
	private final ApplicationLifecycle mApplicationLifecycle;
	private final IUrlDownloadQueue mAdPackagesDownloadQueue;

	private final AdStates mAdStates = new AdStates();
	// Null until AdStates finishes loading, because it is assigned in the startManager callback;
	// guarded methods therefore call waitForInit and still null-check it.
	private AdOperations mAdOperations;
	@NonNull private final MraidFiles mMraidFiles;
	private final MraidManager mMraidManager;
	private final AnalyticsUploader mAnalyticsUploader;
	private final KeyValueStore mGlobalParametersStore;

	private final IUrlDownloadQueue mNativeRequestQueue;
	private final RichieMraidEventProcessor mEventProcessor;

	// Both listener lists are changed only on the main thread (add and remove assert it), and
	// delivery iterates a copy so a listener that removes itself mid-callback does not disturb
	// iteration.
	private final List<PersistentListener> mPersistentListeners = new ArrayList<>();
	private final List<SlotListener> mSlotListeners = new ArrayList<>();
	private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

	@Nullable private SlotAdManager mSlotAdManager;
	private final ConnectivityManager mConnectivityManager;

	// Polled in waitForInit's loop; volatile makes the write from the AdStates completion callback
	// visible to the polling thread.
	private volatile boolean mInitializationDone;
	private boolean mTesting_isDownloadingSlotAds;

	// Builds an instance with every collaborator null and without registering INSTANCE; a true
	// flag makes isDownloadingSlotAds report true regardless of slot ad state.
	public AdManager(boolean isDownloadingSlotAdsForTesting) {
		this.mAppdataNetworking = null;
		this.mAdPackagesDownloadQueue = null;
		this.mBaseDir = null;
		this.mContext = null;
		this.mApplicationIdentifier = null;
		this.mAnalyticsUploader = null;
		this.mEventProcessor = null;
		this.mConnectivityManager = null;
		this.mMraidManager = null;
		this.mMraidFiles = null;
		this.mGlobalParametersStore = null;
		this.mApplicationLifecycle = null;
		this.mNativeRequestQueue = null;

		mTesting_isDownloadingSlotAds = isDownloadingSlotAdsForTesting;
	}

	// Defaults to internal storage, and the next overload adds the default networking
	// implementation.
	public static AdManager create(@NonNull Context context, @NotNull String applicationIdentifier) {
		return create(context, applicationIdentifier, StorageOption.INTERNAL);
	}

    public static AdManager create(@NonNull Context context, @NotNull String applicationIdentifier, StorageOption storageOption) {
        return create(context, applicationIdentifier, storageOption, new AppdataNetworkingImpl(context));
    }

    // Queues deletion of any data left at the other storage location, then builds the instance for
    // the chosen one; the deletion runs on the filesystem executor and may still be running when
    // this returns.
    public static AdManager create(@NonNull Context context, @NotNull String applicationIdentifier, StorageOption storageOption, AppdataNetworking appdataNetworking) {
        checkForExistingDataAndDeleteIfNeeded(context, applicationIdentifier, storageOption);

        File baseDir = baseDirForStorageOption(context, applicationIdentifier, storageOption);
        return new AdManager(context.getApplicationContext(), applicationIdentifier, baseDir, appdataNetworking);
    }

    // Maps the option to a container directory and appends the per-app folder; EXTERNAL throws
    // when no SD card files directory is available.
    private static File baseDirForStorageOption(Context context, @NotNull String applicationIdentifier, StorageOption storageOption) {
        File fileContainerDir;
        switch (storageOption) {
            case INTERNAL:
                fileContainerDir = context.getFilesDir();
                break;
            case EXTERNAL:
                fileContainerDir = StorageOption.sdCardFilesDir(context);

                if ( fileContainerDir == null ) {
                    throw new IllegalArgumentException("SD card not found");
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown storage option");
        }
        return getRichieAdsDataDir(fileContainerDir, applicationIdentifier);
    }

    // For INTERNAL the external location is checked only when an SD card directory exists, and for
    // EXTERNAL the internal one is checked. An existing directory there is deleted recursively,
    // and the result is only logged.
    private static void checkForExistingDataAndDeleteIfNeeded(Context context, @NotNull String applicationIdentifier, StorageOption storageOption) {
		ExecutorPool.INSTANCE.getFsExecutor().execute(() -> {
			// Check if old data directory exists at the opposite location and delete if found.
			StorageOption opositeLocation;
			if (storageOption == StorageOption.INTERNAL) {
				File externalRoot = StorageOption.sdCardFilesDir(context);
				if(externalRoot == null) {
					Log.debug("No SD card in device.");
					return;
				}
				opositeLocation = StorageOption.EXTERNAL;
			} else if (storageOption == StorageOption.EXTERNAL) {
				opositeLocation = StorageOption.INTERNAL;
			} else {
				throw new IllegalArgumentException("Invalid data dir location");
			}
			File richieDataDir = baseDirForStorageOption(context, applicationIdentifier, opositeLocation);
			if (!richieDataDir.exists())
				return;
			Log.debug("Old data dir found at '" + richieDataDir + "', deleting...");
			if (Helpers.deleteDirectory(richieDataDir))
				Log.debug("Old data deleted successfully.");
			else
				Log.debug("Deleting old data failed.");
		});
	}

	public AdManager(Context context, @NotNull String applicationIdentifier, File baseDir, AppdataNetworking appdataNetworking) {
		RxJavaUtils.setUndeliverableExceptionHandler();

		// The duplicate check comes before any collaborator is built, so a second attempt fails
		// without creating queues or threads.
		if (INSTANCE != null) {
			throw new IllegalStateException("Only one instance of AdManager is supported.");
		}
		INSTANCE = this;

		System.out.println("Richie Ads version 202411028");

		this.mAppdataNetworking = appdataNetworking;

		Assertions.assertMainThread();

		if(TextUtils.isEmpty(applicationIdentifier)) {
			throw new IllegalArgumentException("Invalid application identifier.");
		}

		if(context.checkCallingOrSelfPermission("android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED) {
			throw new IllegalStateException("Richie requires permission 'android.permission.INTERNET'.");
		}
		if(context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
			throw new IllegalStateException("Richie requires permission 'android.permission.ACCESS_NETWORK_STATE'.");
		}

		Log.debug("Starting Richie with application id '" + applicationIdentifier + "'.");

		mContext = context;
		mApplicationIdentifier = applicationIdentifier;
		mBaseDir = baseDir;

		// The lifecycle routes transitions to this listener, which refreshes content and resumes
		// or pauses analytics.
		ApplicationLifecycleListener listener = new ApplicationLifecycleListener();
		mApplicationLifecycle = new ApplicationLifecycle(listener);

		// Must exist before initializeAdOperations, because the AdOperations built in the AdStates
		// callback takes this queue.
		mAdPackagesDownloadQueue = new URLDownloadQueue(AdManager.class.getCanonicalName() + ".packages", mContext, mAppdataNetworking);

		// The base directory must exist before AdStates, the MRAID files and the parameter store
		// use it. mkdir creates only the last path component, and a failure is only logged.
		configureDirectories();
		initializeAdOperations();

		// MraidFiles and MraidManager get the same version and base directory, so the script the
		// manager refreshes is the file getMraidFile and copyMraid read.
		mMraidFiles = new MraidFiles(mBaseDir, "202411028", ".mraid.js");
		mMraidManager = new MraidManager(getBaseUrl(), "202411028", mBaseDir, mExecutor, appdataNetworking, mMraidFiles);

		String uploadHost = getBaseUrl() + "analytics-upload";
		IAnalyticsUserTokenDownloader tokenDownloader = new AnalyticsUserTokenDownloader(uploadHost + "/v1/new-token", appdataNetworking);
		File analyticsSaveFile = new File(mBaseDir, "analyticscache.json");
		NormalClock clock = new NormalClock();

		mAnalyticsUploader = new AnalyticsUploader(applicationIdentifier, tokenDownloader, UiThreadExecutor.INSTANCE, mExecutor, uploadHost + "/v2/events", appdataNetworking);
		// Started right away; the lifecycle listener later pauses and resumes it.
		mAnalyticsUploader.start(mContext);

		File propertiesFile = new File(mBaseDir, "persisted_ad_parameters.json");
		// Global parameters persist across launches in this JSON file, with writes going through
		// the shared executor.
		mGlobalParametersStore = new KeyValueStore(propertiesFile, mExecutor, clock);

		// Separate queue for native requests made by MRAID creatives, reached by the event
		// processor through MraidNativeRequest.
		mNativeRequestQueue = new URLDownloadQueue("MRAID native request queue", mContext);

		MraidNativeRequest paywallNativeRequest = new MraidNativeRequest(mNativeRequestQueue);
		mEventProcessor = new RichieMraidEventProcessor(mAnalyticsUploader, mGlobalParametersStore, paywallNativeRequest);

		mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// When constructed while the app is already in the foreground, the handler is called
		// directly, so the first refresh and analytics resume happen without waiting for a
		// transition.
		if (!mApplicationLifecycle.getAppInBackground()) {
			listener.onAppToForeground();
		}
	}

	// Older data location in the cache directory; only reset still deletes it.
	private static File getLegacyRichieDataDir(Context context) {
		return new File(context.getCacheDir(), "RichieData");
	}

	// The folder name includes the application identifier, so apps with different identifiers keep
	// separate data.
	private static File getRichieAdsDataDir(File containerDir, @NotNull String applicationIdentifier) {
		return new File(containerDir, "RichieAds-" + applicationIdentifier);
	}

	private void configureDirectories() {
		if (!mBaseDir.exists()) {
			Log.debug("Creating Richie directories...");
			if(!mBaseDir.mkdir()) {
				Log.warn("Could not create base directory!");
			}
		}
	}

	// The system property takes precedence, letting a test runner point every endpoint at another
	// server.
	private static String getBaseUrl() {
		String testBaseUrl = System.getProperty("TEST_RUNNER_SERVER_URL");
		return testBaseUrl != null ? testBaseUrl : BASE_URL_STRING;
	}

	private File getFormCacheFile() {
		return new File(mBaseDir, "formcache.json");
	}

	// Throws when neither the constructor nor injection has set the instance.
	public static AdManagerInternal getInstance() {
		if (INSTANCE != null) return INSTANCE;

		throw new IllegalStateException("AdManager not initialized");
	}

	@AnyThread
	public static Bitmap getPlaceholderImage(String identifier, File containerDir, boolean isDarkMode) {
		return PlaceholderImages.getPlaceholderImage(identifier, containerDir, isDarkMode);
	}

	@AnyThread
	public static Bitmap getPlaceholderImage(SlotAdFlight flight, boolean isDarkMode) {
		return getPlaceholderImage(flight.getAd().getIdentifier(), flight.getAd().getContainerDir(), isDarkMode);
	}

	@AnyThread
	public static Rect getRectForDrawingPlaceholderImage(Bitmap bitmap, Rect originalImageSize) {
		return PlaceholderImages.getRectForDrawingPlaceholderImage(bitmap, originalImageSize);
	}

	@NonNull
	@Override
	public Executor getExecutor() {
		return mExecutor;
	}

	public File getMraidFile() {
		return mMraidFiles.getMraidFile();
	}

	// Snapshot taken at delivery time, so listeners may add or remove listeners during a callback
	// without a ConcurrentModificationException.
	private List<SlotListener> getSlotListenersCopy() {
		return new ArrayList<>(mSlotListeners);
	}

	private List<PersistentListener> getPersistentListenersCopy() {
		return new ArrayList<>(mPersistentListeners);
	}

	// Replaces the singleton without the one-instance check, so getInstance returns the injected
	// object from then on.
	public static void injectAdManagerInternal(AdManagerInternal instance) {
		INSTANCE = instance;
	}

	// AdStates loads from the base directory asynchronously. Only after its callback runs do
	// AdOperations exist and the init flag flip, releasing every waitForInit caller.
	private void initializeAdOperations() {
		Log.debug("Initializing ad states...");
		mAdStates.startManager(mBaseDir, () -> {
			Log.debug("AdStates loading completed.");
			mAdOperations = new AdOperations(this, mAdStates, mAdPackagesDownloadQueue);
			mInitializationDone = true;
			Log.debug("Init completed");
		});
	}

	private boolean isInternetConnectionAvailable() {
		return AndroidVersionUtils.isInternetConnectionAvailable(mConnectivityManager);
	}

	// Delivery always happens on the main thread via the handler, over a snapshot of the slot
	// listeners.
	private void postAllAdsDownloaded() {
		mMainThreadHandler.post(() -> {
			for (SlotListener listener : getSlotListenersCopy()) {
				listener.onAllAdsDownloaded();
			}
		});
	}

	// Runs at construction and on each foreground transition, and does nothing when offline. The
	// slot ad manager is refreshed only once setUsesSlotAds has created it.
	private void refresh() {
		if(!isInternetConnectionAvailable()) {
			Log.debug("No Internet connection.");
            return;
        }

		mMraidManager.refresh();

		if(mSlotAdManager != null) {
			mSlotAdManager.refresh();
		}
	}

	// Static, so it works without an instance. It deletes the data directory for the given option,
	// the legacy cache directory and the analytics database. Failed deletions are logged, and any
	// exception, such as a missing SD card for EXTERNAL, is caught and logged.
	public static void reset(Application application, StorageOption storageOption, @NotNull String applicationIdenfifier) {
		Log.info("Deleting all Richie Ads content.");
		try {
			File baseDir = baseDirForStorageOption(application, applicationIdenfifier, storageOption);
			if (Helpers.deleteDirectory(baseDir))
				Log.debug("Data dir deleted.");
			else
				Log.warn("Could not delete data dir.");

			File legacyRoot = getLegacyRichieDataDir(application);

			if (Helpers.deleteDirectory(legacyRoot))
				Log.debug("Legacy data dir deleted.");
			else
				Log.warn("Could not delete legacy data dir.");

			AnalyticsEventDatabaseHelper.deleteDatabase(application, applicationIdenfifier);
		} catch (Exception e) {
			Log.error(e);
		}
	}

	private void startSlotAdManager() {
		// For example, AD_SELECTOR_VERSION 2 and identifier "news" give base +
		// "slots/v2/android/news/adselector.js". An unparseable URL leaves mSlotAdManager null.
		URL slotsUrl = URLDownload.getUrlFromString(getBaseUrl() + "slots/v" + AD_SELECTOR_VERSION + "/android/" + mApplicationIdentifier + "/adselector.js");

		if(slotsUrl == null) {
			Log.error("Invalid URL.");
            return;
        }
			
		// The selector script, its ETag and the selector state are kept in version-specific files
		// in the base directory.
		File adSelectorFile = new File(mBaseDir, "adselectorv" + AD_SELECTOR_VERSION + ".js");
		File eTagFile = new File(mBaseDir, "adselectoretag " + AD_SELECTOR_VERSION + ".txt");
		File adSelectorStateFile = new File(mBaseDir, "adselectorstatev" + AD_SELECTOR_VERSION + ".json");

		SlotAdFiles slotAdFiles = new SlotAdFiles(UiThreadExecutor.INSTANCE, mExecutor, adSelectorFile, eTagFile, adSelectorStateFile);
		URLDownload slotURLDownload = mAppdataNetworking.getUrlDownloadFactory().downloadToMemory(slotsUrl);

		SlotAdSelectorDownloader slotAdSelectorDownloader = new SlotAdSelectorDownloader(mAppdataNetworking, slotURLDownload);

		// Slot ad packages are stored in the "ads" subdirectory of the base directory.
		mSlotAdManager = new SlotAdManager(
				slotAdFiles,
				slotAdSelectorDownloader,
				new File(mBaseDir, "ads"),
				this,
				this,
				this,
				mGlobalParametersStore,
				new SlotAdManagerListenerImpl()
		);
	}

	// Bridges SlotAdManager events: selector injection is ignored, and completion of all ads
	// notifies slot listeners on the main thread.
	public class SlotAdManagerListenerImpl implements SlotAdManager.Listener {
		@Override
		public void onAdSelectorInjected() {

		}

		@Override
		public void onAllAdsComplete() {
			postAllAdsDownloaded();
		}
	}

	// Blocks the calling thread, polling every 100 ms until AdStates initialization completes. An
	// interrupt is logged and the loop keeps polling. Main-thread callers such as setUsesSlotAds
	// and addAnalyticsEvent wait here too.
	private void waitForInit() {
		while (!mInitializationDone) {
			try {
				Thread.sleep(100);
				Log.debug("Waiting for init to complete");
			} catch (InterruptedException exception){
				Log.error(exception.toString());
			}
		}
	}

	// Foreground refreshes content and resumes analytics; background only pauses analytics.
	public class ApplicationLifecycleListener implements ApplicationLifecycle.Callbacks {
		@Override
		public void onAppToForeground() {
			Log.debug("");
			refresh();
			mAnalyticsUploader.resume();
		}

		@Override
		public void onAppToBackground() {
			Log.debug("");
			mAnalyticsUploader.pause();
		}
	}

	// Waits for init, then hands the load to AdOperations. deleteAd, deleteContainer, isLoadingAd
	// and getAd follow the same pattern, each logging and returning early if AdOperations is still
	// null after init.
	@Override
	public void loadAd(@NonNull String slotIdentifier,
					   @NonNull URL adUrl,
					   long ttl,
					   @NotNull File containerDir) {
		waitForInit();
		if (mAdOperations == null) {
			Log.error("There has been an internal error in initializing AdManager.");
			return;
		}
		mAdOperations.loadAd(slotIdentifier, adUrl, ttl, containerDir);
	}


	@Override
	public boolean copyMraid(@NonNull String adIdentifier, @NonNull File containerDir) {
		Log.debug("Copying MRAID...");

		File mraidFile = mMraidFiles.getMraidFile();
		File mraidDst = new File(containerDir, adIdentifier + File.separator + "mraid.js");

		if (!mraidFile.exists()) {
			Log.warn("Could not find MRAID from " + mraidFile.getPath());
			return false;
		}
		if (!Helpers.copyFile(mraidFile, mraidDst)) {
			Log.warn("Could not copy MRAID to " + mraidDst.getPath());
			return false;
		}
		return true;
	}

	@Override
	public void deleteAd(@NonNull String adIdentifier, @NotNull File containerDir) {
		waitForInit();
		if (mAdOperations == null) {
			Log.error("There has been an internal error in initializing AdManager.");
			return;
		}
		mAdOperations.deleteAd(adIdentifier, containerDir);
	}

	@Override
	public void deleteContainer(@NotNull File containerDir) {
		waitForInit();
		if (mAdOperations == null) {
			Log.error("There has been an internal error in initializing AdManager.");
			return;
		}
		mAdOperations.deleteContainer(containerDir);
	}

	@Override
	public boolean hasLoadedAd(@NonNull String slotIdentifier, @NonNull File containerDir) {
		waitForInit();
		Ad ad = mAdStates.getAd(slotIdentifier, containerDir);
		Ad.State state = mAdStates.getState(slotIdentifier, containerDir);

		return ad != null && state == Ad.State.EXISTS && ad.getLocalIndex().exists();
	}

	@Override
	public boolean isLoadingAd(@NonNull String slotIdentifier, @NonNull File containerDir) {
		waitForInit();
		if (mAdOperations == null) {
			Log.error("There has been an internal error in initializing AdManager.");
			return false;
		}
		return mAdOperations.isLoadingAd(slotIdentifier, containerDir);
	}

	@NonNull
	@Override
	public List<String> getAdIdentifiers(@NonNull File containerDir) {
		waitForInit();
		return mAdStates.getAdIdentifiers(containerDir);
	}

	@Nullable
	@Override
	public Ad getAd(@NonNull String identifier, @NonNull File containerDir) {
		waitForInit();
		if (mAdOperations == null) {
			Log.error("There has been an internal error in initializing AdManager.");
			return null;
		}
		return mAdOperations.getAd(identifier, containerDir);
	}

	// Unlike get and set, clearing does not wait for init.
	public void clearGlobalPersistedParameters() {
		mGlobalParametersStore.clear();
	}

	public String getGlobalPersistedParameter(@NotNull String key) {
		waitForInit();
		return mGlobalParametersStore.get(key);
	}

	public void setGlobalPersistedParameter(@NotNull String key, String value) {
		waitForInit();
		mGlobalParametersStore.set(key, value);
	}

	@Override
	public void addSlotListener(@NotNull SlotListener listener) {
		Assertions.assertMainThread();

		mSlotListeners.add(listener);
	}

	public void addPersistentListener(@NotNull PersistentListener listener) {
		Assertions.assertMainThread();

		mPersistentListeners.add(listener);
	}

	// A listener that was never registered is ignored without logging.
	@Override
	public void removeSlotListener(@NotNull SlotListener listener) {
		Assertions.assertMainThread();

		if (mSlotListeners.contains(listener)) {
			if (mSlotListeners.remove(listener))
				Log.debug("Slot listener removed.");
			else
				Log.warn("Could not remove slot listener.");
		}
	}

	@Override
	public void removePersistentListener(@NotNull PersistentListener listener) {
		Assertions.assertMainThread();

		if (mPersistentListeners.contains(listener)) {
			if (mPersistentListeners.remove(listener))
				Log.debug("Persistent listener removed.");
			else
				Log.warn("Could not remove persistent listener.");
		}
	}

	// Each post method queues delivery on the main thread, so loaders may call it from any thread.
	// The listener snapshot is taken when the posted task runs, not when it is queued.
	public void postOnLoadStarted(@NonNull String slotIdentifier, @NonNull File containerDir) {
		mMainThreadHandler.post(() -> {
					for (PersistentListener listener : getPersistentListenersCopy()) {
						listener.onLoadStarted(slotIdentifier, containerDir);
					}
				});
	}

	public void postOnLoaded(@NonNull String slotIdentifier, @NonNull File containerDir) {
		mMainThreadHandler.post(() -> {
					for (PersistentListener listener : getPersistentListenersCopy()) {
						listener.onLoaded(slotIdentifier, containerDir);
					}
				});
	}

	public void postOnLoadFailed(@NonNull String slotIdentifier, @NonNull File containerDir) {
		mMainThreadHandler.post(() -> {
					for (PersistentListener listener : getPersistentListenersCopy()) {
						listener.onLoadFailed(slotIdentifier, containerDir);
					}
				});
	}

	public void postOnLocalCopyStarted(@NonNull String slotIdentifier, @NonNull File containerDir) {
		mMainThreadHandler.post(() -> {
					for (PersistentListener listener : getPersistentListenersCopy()) {
						listener.onLocalCopyStarted(slotIdentifier, containerDir);
					}
				});
	}

	public void postOnDownloadStarted(@NotNull String slotIdentifier, @NotNull File containerDir) {
		mMainThreadHandler.post(() -> {
					for (PersistentListener listener : getPersistentListenersCopy()) {
						listener.onDownloadStarted(slotIdentifier, containerDir);
					}
				});
	}

	// offset and totalBytes are forwarded unchanged as the listener's startOffset and totalBytes.
	public void postOnDownloadProgress(
			@NotNull String slotIdentifier,
			@NotNull File containerDir,
			long offset,
			long totalBytes
	) {
		mMainThreadHandler.post(() -> {
					for (PersistentListener listener : getPersistentListenersCopy()) {
						listener.onDownloadProgress(slotIdentifier, containerDir, offset, totalBytes);
					}
				});
	}

	public String getApplicationIdentifier() {
		return mApplicationIdentifier;
	}

	public AppdataNetworking getAppdataNetworking() {
		return mAppdataNetworking;
	}

	public void getUserToken(@NonNull IAnalyticsUserTokenDownloader.TokenListener listener) {
		waitForInit();
		mAnalyticsUploader.getUserToken(listener);
	}

	@Override
	public @NonNull RichieMraidEventProcessor getEventProcessor() {
		return mEventProcessor;
	}

	public IUrlDownloadQueue getNativeRequestQueue() {
		return mNativeRequestQueue;
	}

	public void addUsageAnalyticsEvent(JSONArray type, JSONObject params) {
		addAnalyticsEvent("usage", type, params);
	}

	@Override
	public void addErrorAnalyticsEvent(JSONArray type, JSONObject params) {
		addAnalyticsEvent("error", type, params);
	}

	// Main thread only, and blocks until init. Builds {name: [category, ...type], parameters:
	// params}; for example, category "usage" with type ["ad","shown"] yields name
	// ["usage","ad","shown"]. An empty type throws. JSON errors are logged and reported, and the
	// event is dropped.
	public void addAnalyticsEvent(String category, JSONArray type, JSONObject params) {
		Assertions.assertMainThread();
		waitForInit();

		if (type.length() == 0)
			throw new IllegalArgumentException("Name path cannot be null or empty");

		JSONObject json = new JSONObject();
		JSONArray name = new JSONArray()
				.put(category);
		try {
			for (int i = 0; i < type.length(); i++) {
				name.put(type.get(i));
			}

			json.put("name", name);
			json.put("parameters", params);
		} catch(JSONException e) {
			Log.error("Cannot create event", e);
			RichieErrorReporting.INSTANCE.sendErrorReport(e);
			return;
		}

		Event event;
		try {
			event = Event.createEventWithCurrentTimestamp(json);
		} catch(JSONException e) {
			Log.error("Cannot create event", e);
			RichieErrorReporting.INSTANCE.sendErrorReport(e);
			return;
		}

		mAnalyticsUploader.addAnalyticsEvent(event);
	}

	// True when the testing flag is set, or when the slot ad manager exists and reports downloads
	// in progress.
	public boolean isDownloadingSlotAds() {
		return mTesting_isDownloadingSlotAds || (mSlotAdManager != null && mSlotAdManager.isDownloadingAds());
	}

	// Stops analytics and removes the whole base directory; the instance stays registered as
	// INSTANCE.
	public void invalidate() {
		mAnalyticsUploader.invalidate();
		Helpers.deleteDirectory(mBaseDir);
	}

	// Main thread only. Once the slot ad manager exists, further calls only log a warning;
	// otherwise it is created after init completes.
	public void setUsesSlotAds() {
		Assertions.assertMainThread();
		waitForInit();

		if(mSlotAdManager != null) {
			Log.warn("Slot ads have already been enabled.");
            return;
        }

		startSlotAdManager();
	}

	// Enables slot ads on demand if they are not yet set up, then asks the slot ad manager for the
	// slot's next flight.
	public SlotAdFlight nextFlightForSlot(@NotNull String slot) {
		Assertions.assertMainThread();

		if (mSlotAdManager == null) {
			Log.info("Call setUsesSlotAds() during initialization to initialize slot ads.");
			setUsesSlotAds();
		}

		return mSlotAdManager.nextFlightForSlot(slot);
	}

	// Tries slots in iteration order and returns the first non-null flight, or null if none has
	// one. For ["top","side"], "side" is queried only when "top" yields null.
	public SlotAdFlight nextFlightForSlots(@NotNull Collection<String> slots) {
		Assertions.assertMainThread();

		if (mSlotAdManager == null) {
			Log.info("Call setUsesSlotAds() during initialization to initialize slot ads.");
			setUsesSlotAds();
		}

		for (String slot : slots) {
			SlotAdFlight flight = mSlotAdManager.nextFlightForSlot(slot);
			if (flight != null)
				return flight;
		}

		return null;
	}

	public SlotAdFlight nextFlightForSlots(@NotNull String... slots) {
		return nextFlightForSlots(Arrays.asList(slots));
	}

	// Ignored when slot ads were never enabled; otherwise reports the flight's ad as not displayed
	// for its slot.
	public void invalidateSlotAdFlight(@NotNull SlotAdFlight flight) {
		if(mSlotAdManager != null) {
			mSlotAdManager.onAdDidNotDisplay(flight.getAd(), flight.getSlotName());
		}
	}

	// Marks the flight as used and ties view visibility to SlotAdManager: appearance reports a
	// display, non-appearance a non-display. Both callbacks assert that slot ads are enabled when
	// they fire.
	public void registerAdViewWithSlotAd(@NotNull AdView adView, @NotNull SlotAdFlight slotAdFlight) {
		slotAdFlight.setUsedInAdView();

		adView.addViewDidAppearCallback( () -> {
			Assertions.assertTrue(mSlotAdManager != null);
			mSlotAdManager.onAdDidDisplay(slotAdFlight.getAd(), slotAdFlight.getSlotName());
		});

		adView.addViewDidNotAppearCallback( () -> {
			Assertions.assertTrue(mSlotAdManager != null);
			mSlotAdManager.onAdDidNotDisplay(slotAdFlight.getAd(), slotAdFlight.getSlotName());
		});
	}

}
