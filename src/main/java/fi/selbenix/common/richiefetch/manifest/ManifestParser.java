/*
 * Turns manifest JSON into a Manifest, or returns null and logs when any entry is invalid.
 */
package fi.selbenix.common.richiefetch.manifest;

import fi.selbenix.common.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/** Manifest JSON: {"files": [{"path": "dir/a.png", "url": "optional, resolved on baseUrl, default path", "size": 123 or omitted}]}. */
public class ManifestParser {
	public static Manifest parseManifest(String json, String baseUrl) {
		try {
			URI base = new URI(baseUrl);
			JSONArray files = new JSONObject(json).getJSONArray("files");
			List<ManifestFile> result = new ArrayList<>();
			for (int i = 0; i < files.length(); i++) {
				JSONObject file = files.getJSONObject(i);
				String path = file.getString("path");
				// Rejects paths that could leave the destination folder; wrapping in slashes
				// catches .. at either end, e.g. "../x" becomes "/../x/".
				if (path.isEmpty() || new File(path).isAbsolute() || ("/" + path + "/").contains("/../")) {
					Log.error("Invalid manifest file path: " + path);
					return null;
				}
				// A missing url falls back to the path, and either is resolved against baseUrl.
				String url = base.resolve(file.optString("url", path)).toString();
				// Size -1 means the manifest gave none.
				result.add(new ManifestFile(url, path, file.optLong("size", -1)));
			}
			return new Manifest(result);
		} catch (JSONException | java.net.URISyntaxException | IllegalArgumentException e) {
			Log.error("Invalid manifest", e);
			return null;
		}
	}
}
