/*
 * Builds URLDownload objects with identifying request headers, and passes queue operations through
 * to one URLDownloadQueue created at construction. Both downloadToFile and downloadToMemory attach
 * four headers: the user agent for the application, a fixed numeric version string, the platform
 * name "android" and the OS release string. Creating a download does not queue it; callers hand it
 * to queueDownload or prioritizeDownloadWithCancellationOfPreviousInstances.
 */
package fi.selbenix.common.networking;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import fi.selbenix.common.UserAgent;
import fi.selbenix.common.interfaces.AppdataNetworking;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.interfaces.UrlDownloadFactory;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.common.urldownload.URLDownloadQueue;

import java.io.File;
import java.net.URL;

public class AppdataNetworkingImpl implements AppdataNetworking {
	private final IUrlDownloadQueue mDownloadQueue;
	private Application mApplication;

	public AppdataNetworkingImpl(@NonNull Context context) {
		// Each instance creates its own queue with this fixed name and the given context.
		mDownloadQueue = new URLDownloadQueue("fi.selbenix.appdata.queue", context);
		// The application context is kept instead of the passed one, so an Activity passed in is
		// not retained; the cast assumes getApplicationContext returns the Application.
		mApplication = (Application) context.getApplicationContext();
	}

	/**
	 * Called on every new download before it is returned, so the user agent is looked up again
	 * each time.
	 */
	private void  configureURLDownload(@NonNull URLDownload download) {
		download.setRequestHeader(HEADER_USER_AGENT, getUserAgent());
		download.setRequestHeader(HEADER_SDK_VERSION, getSdkVersion());
		download.setRequestHeader(HEADER_SDK_PLATFORM, getSdkPlatform());
		download.setRequestHeader(HEADER_SDK_PLATFORM_VERSION, getSdkPlatformVersion());
	}

	@Override
	public void cancelAllDownloads() {
		mDownloadQueue.cancelAllDownloads();
	}

	private static String getSdkPlatform() {
		return "android";
	}

	private static String getSdkPlatformVersion() {
		return Build.VERSION.RELEASE;
	}

	private static String getSdkVersion() {
		// A fixed integer, sent in the header as its decimal string.
		return Integer.toString(202411028);
	}

	private  String getUserAgent() {
		return UserAgent.INSTANCE.getUserAgent(mApplication);
	}

	@Override
	public URLDownload downloadToFile(@NonNull URL url, @NonNull File file) {
		// The download is only built and configured here; nothing is queued.
		URLDownload download = new URLDownload(url, file);
		configureURLDownload(download);
		return download;
	}

	@Override
	public URLDownload downloadToMemory(@NonNull URL url) {
		URLDownload download = new URLDownload(url);
		configureURLDownload(download);
		return download;
	}

	@Override
	public @NonNull UrlDownloadFactory getUrlDownloadFactory() {
		// This instance itself builds the configured downloads, so it serves as its own factory.
		return this;
	}

	@Override
	public void prioritizeDownloadWithCancellationOfPreviousInstances(@NonNull URLDownload download) {
		mDownloadQueue.prioritizeDownloadWithCancellationOfPreviousInstances(download);
	}

	@Override
	public void setMaxConcurrentDownloads(int maxConcurrentDownloads) {
		mDownloadQueue.setMaxConcurrentDownloads(maxConcurrentDownloads);
	}

	@Override
	public void queueDownload(@NonNull URLDownload download, boolean prioritize) {
		mDownloadQueue.queueDownload(download, prioritize);
	}

	@Override
	public void queueDownload(@NonNull URLDownload download) {
		mDownloadQueue.queueDownload(download);
	}

	private static final String HEADER_USER_AGENT = "User-Agent";
	private static final String HEADER_SDK_VERSION = "Richie-SDK-Version";
	private static final String HEADER_SDK_PLATFORM = "Richie-SDK-Platform";
	private static final String HEADER_SDK_PLATFORM_VERSION = "Richie-SDK-Platform-Version";
	@SuppressWarnings("UnusedDeclaration")
	private static final String HEADER_SDK_DEBUG = "Richie-SDK-Debug";
}
