/*
 * A manifest's files, exposed through a read-only view of the list given to the constructor.
 */
package fi.selbenix.common.richiefetch.manifest;

import java.util.Collections;
import java.util.List;

public class Manifest {
	private final List<ManifestFile> mFiles;

	public Manifest(List<ManifestFile> files) {
		mFiles = Collections.unmodifiableList(files);
	}

	public List<ManifestFile> getFiles() {
		return mFiles;
	}
}
