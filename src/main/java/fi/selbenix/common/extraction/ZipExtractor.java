/*
 * Wraps a zip stream in the extractor's entry-by-entry interface. Callers move to an entry with
 * getNextEntry, read its bytes until the end of that entry, then move on. All reads and the close
 * go through one ZipInputStream over the given stream.
 */
package fi.selbenix.common.extraction;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extracts zip archives.
 */
public class ZipExtractor extends Extractor {
	@Override
	public CompressedInputStream getCompressedStream(InputStream inputStream) {
		final ZipInputStream zipInputStream = new ZipInputStream(inputStream);
		return new CompressedInputStream(inputStream) {
			@Override
			public CompressedEntry getNextEntry() throws IOException {
				final ZipEntry entry = zipInputStream.getNextEntry();
				// Null marks the end of the archive.
				if (entry == null) {
					return null;
				}
				return new CompressedEntry() {
					@Override
					public String getRelativePath() {
						return entry.getName();
					}

					@Override
					public boolean isDirectory() {
						return entry.isDirectory();
					}

					@Override
					public long getSize() {
						// May be -1 when the archive doesn't record the size ahead of the data.
						return entry.getSize();
					}
				};
			}

			@Override
			public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
				// Reads only within the current entry and returns -1 at its end.
				return zipInputStream.read(buffer, byteOffset, byteCount);
			}

			@Override
			public void close() throws IOException {
				// Closing the zip stream also closes the wrapped input stream.
				zipInputStream.close();
			}
		};
	}
}
