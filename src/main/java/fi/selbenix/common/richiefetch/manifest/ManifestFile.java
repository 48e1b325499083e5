package fi.selbenix.common.richiefetch.manifest;

public class ManifestFile {
	private final String mUrl;
	private final String mPath;
	private final long mSize;

	/**
	 * @param size the size in bytes, or -1 when unknown
	 */
	public ManifestFile(String url, String path, long size) {
		mUrl = url;
		mPath = path;
		mSize = size;
	}

	public String getUrl() {
		return mUrl;
	}

	/** The path relative to the destination folder. */
	public String getPath() {
		return mPath;
	}

	public long getSize() {
		return mSize;
	}
}
