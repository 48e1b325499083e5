/*
 * Maps destination folders to the manifests of the files they hold, so potentialPathsForFile can
 * list on-disk files matching a URL and size. Registered entries are saved as relative folder and
 * manifest paths in a JSON object and parsed lazily into mManifests, keyed by absolute folder;
 * ephemeral manifests exist only in that map. Public methods are synchronized.
 */
package fi.selbenix.common.richiefetch.manifest;

import fi.selbenix.common.Log;
import fi.selbenix.common.files.AtomicFileDataStore;
import fi.selbenix.common.files.RelativePathFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Which manifest each destination folder holds, so files on disk can be copied instead of downloaded. */
public class ManifestRegistry {
	private final AtomicFileDataStore mStore;
	private final RelativePathFactory mPathFactory;
	/**
	 * Maps a relative folder to a relative manifest path, in insertion order; this is what the
	 * store holds.
	 */
	private final Map<String, String> mManifestPaths = new LinkedHashMap<>();
	private final Map<String, Manifest> mManifests = new HashMap<>();

	public ManifestRegistry(AtomicFileDataStore store, RelativePathFactory pathFactory) {
		mStore = store;
		mPathFactory = pathFactory;
		String data = store.read();
		if (data != null) {
			try {
				JSONObject entries = new JSONObject(data);
				for (Iterator<String> it = entries.keys(); it.hasNext(); ) {
					String folder = it.next();
					mManifestPaths.put(folder, entries.getString(folder));
				}
			} catch (JSONException e) {
				Log.error("Invalid manifest registry", e);
			}
		}
	}

	public synchronized void registerEphemeralManifest(Manifest manifest, String filesDestinationFolderPath) {
		mManifests.put(new File(filesDestinationFolderPath).getAbsolutePath(), manifest);
	}

	public synchronized void registerManifestFromPath(String manifestFilePath, String filesDestinationFolderPath) {
		String folder = new File(filesDestinationFolderPath).getAbsolutePath();
		// Dropping the cached manifest makes the next lookup parse the new file.
		mManifests.remove(folder);
		mManifestPaths.put(mPathFactory.relativePath(folder), mPathFactory.relativePath(new File(manifestFilePath).getAbsolutePath()));
		if (!mStore.write(new JSONObject(mManifestPaths).toString())) {
			Log.error("Could not save manifest registry");
		}
	}

	public synchronized List<String> potentialPathsForFile(String url, long size, String destinationPath) {
		for (Map.Entry<String, String> entry : mManifestPaths.entrySet()) {
			String folder = mPathFactory.absolutePath(entry.getKey());
			// Only uncached folders are parsed; a file that fails to parse is retried on every
			// call.
			if (!mManifests.containsKey(folder)) {
				Manifest manifest = ManifestPersistence.parseManifestFromPath(mPathFactory.absolutePath(entry.getValue()));
				if (manifest != null) {
					mManifests.put(folder, manifest);
				}
			}
		}
		String destination = new File(destinationPath).getAbsolutePath();
		List<String> paths = new ArrayList<>();
		for (Map.Entry<String, Manifest> entry : mManifests.entrySet()) {
			for (ManifestFile file : entry.getValue().getFiles()) {
				// Needs the same URL and exact size, so an entry without a size (-1) matches only
				// a request for -1.
				if (file.getUrl().equals(url) && file.getSize() == size) {
					String path = new File(entry.getKey(), file.getPath()).getAbsolutePath();
					// The destination itself is never offered as a source.
					if (!path.equals(destination)) {
						paths.add(path);
					}
				}
			}
		}
		return paths;
	}
}
