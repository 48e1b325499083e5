package fi.selbenix.common.richiefetch.manifest;

import java.util.Collections;
import java.util.List;

/**
 * The files of one download: each with its URL, its path relative to the destination folder and
 * its size.
 */
public class Manifest {
	private final List<ManifestFile> mFiles;

	public Manifest(List<ManifestFile> files) {
		mFiles = Collections.unmodifiableList(files);
	}

	public List<ManifestFile> getFiles() {
		return mFiles;
	}
}
