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

/**
 * Knows which manifest each destination folder holds, so a file that is already on disk in one
 * folder can be copied instead of downloaded again. Manifests registered from a path are kept in
 * the store across runs; ephemeral ones only in memory.
 */
public class ManifestRegistry {
	private final AtomicFileDataStore mStore;
	private final RelativePathFactory mPathFactory;
	/** Destination folder -> manifest file path, both relative to the base directory. */
	private final Map<String, String> mManifestPaths = new LinkedHashMap<>();
	/** Destination folder (absolute) -> manifest, for the ephemeral and the loaded ones. */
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
		mManifests.remove(folder);
		mManifestPaths.put(mPathFactory.relativePath(folder), mPathFactory.relativePath(new File(manifestFilePath).getAbsolutePath()));
		if (!mStore.write(new JSONObject(mManifestPaths).toString())) {
			Log.error("Could not save manifest registry");
		}
	}

	/**
	 * Paths of registered files with the same URL and size as the wanted one, other than
	 * destinationPath itself. They may have been deleted since; callers check.
	 */
	public synchronized List<String> potentialPathsForFile(String url, long size, String destinationPath) {
		for (Map.Entry<String, String> entry : mManifestPaths.entrySet()) {
			String folder = mPathFactory.absolutePath(entry.getKey());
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
				if (file.getUrl().equals(url) && file.getSize() == size) {
					String path = new File(entry.getKey(), file.getPath()).getAbsolutePath();
					if (!path.equals(destination)) {
						paths.add(path);
					}
				}
			}
		}
		return paths;
	}
}
