/*
 * One manifest entry: resolved URL, path under the destination folder, and size, which the parser
 * sets to -1 when omitted.
 */
package fi.selbenix.common.richiefetch.manifest;

public class ManifestFile {
	private final String mUrl;
	private final String mPath;
	private final long mSize;

	public ManifestFile(String url, String path, long size) {
		mUrl = url;
		mPath = path;
		mSize = size;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getPath() {
		return mPath;
	}

	public long getSize() {
		return mSize;
	}
}
