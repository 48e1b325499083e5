/*
 * Saves manifest JSON and its base URL as one record through AtomicFileDataStore and reads it back
 * through ManifestParser, so a stored manifest is validated again on each load. A JSON or read
 * failure gives false or null.
 */
package fi.selbenix.common.richiefetch.manifest;

import fi.selbenix.common.files.AtomicFileDataStore;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public class ManifestPersistence {
	private static final String KEY_BASE_URL = "baseUrl";
	private static final String KEY_MANIFEST = "manifest";

	public static boolean writeManifestData(String json, String baseUrl, String path) {
		try {
			// The manifest is kept as a string, not as nested JSON.
			String data = new JSONObject().put(KEY_BASE_URL, baseUrl).put(KEY_MANIFEST, json).toString();
			return new AtomicFileDataStore(new File(path)).write(data);
		} catch (JSONException e) {
			return false;
		}
	}

	public static Manifest parseManifestFromPath(String path) {
		String data = new AtomicFileDataStore(new File(path)).read();
		if (data == null) {
			return null;
		}
		try {
			JSONObject saved = new JSONObject(data);
			return ManifestParser.parseManifest(saved.getString(KEY_MANIFEST), saved.getString(KEY_BASE_URL));
		} catch (JSONException e) {
			return null;
		}
	}
}
