/*
 * Unpacks an archive stream into a FileReceiver. A subclass supplies getCompressedStream, which
 * yields entries one at a time. extractInternal walks those entries: it passes each directory to
 * foundDirectory and streams each file through beginReceivingFile, takeEphemeralFileData and
 * endReceivingFile, in that order. FileSystemFileReceiver is the default receiver; it writes each
 * file to a temp file beside its target, renames it into place, and rejects entries whose
 * canonical path leaves the destination directory. An optional Listener hears the start, may skip
 * a file by path and size, and is told of each finished file and the overall result. Any false
 * from the receiver stops extraction at once, and the call reports failure.
 */
package fi.selbenix.common.extraction;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public abstract class Extractor {
	/**
	 * Used as both the size of the copy buffer in extractInternal and the BufferedOutputStream
	 * buffer size, 8192 bytes.
	 */
	private static final int BUFFER_MAX = 8192;

	public static abstract class CompressedEntry {
		/**
		 * Returns the part of getRelativePath after the last platform separator, or the whole path
		 * when there is none; for "a/b/c.txt" with '/' as separator, lastIndex is 3 and the result
		 * is substring(4), "c.txt".
		 */
		public String getFileName() {
			String relativePath = getRelativePath();
			int lastIndex = relativePath.lastIndexOf(File.separatorChar);
			if (lastIndex == -1)
				return relativePath;
			return relativePath.substring(lastIndex + 1);
		}

		public abstract String getRelativePath();

		public abstract boolean isDirectory();

		public abstract long getSize();
	}

	/**
	 * The constructor stores nothing, so subclasses keep their own reference to the stream.
	 * extractInternal expects read to return -1 at the end of the entry last returned by
	 * getNextEntry.
	 */
	public static abstract class CompressedInputStream implements Closeable {
		public CompressedInputStream(InputStream in) {}
		public abstract CompressedEntry getNextEntry() throws IOException;
		public abstract int read(byte[] buffer, int byteOffset, int byteCount) throws IOException;
		public abstract void close() throws IOException;
	}

	/**
	 * Every method returns false to abort extraction. prepareReceiving is called once, first; each
	 * file then gets beginReceivingFile, zero or more takeEphemeralFileData calls, and
	 * endReceivingFile. The buffer passed in is refilled by the next read, so its bytes must be
	 * used before returning.
	 */
	public interface FileReceiver {
		boolean foundDirectory(String relativePath);
		boolean beginReceivingFile(String relativePath);
		boolean takeEphemeralFileData(byte[] buffer, int byteOffset, int byteCount);
		boolean endReceivingFile();
		boolean prepareReceiving();
	}

	public static class FileSystemFileReceiver implements FileReceiver {
		/**
		 * The next three fields are set only while a file is being received and are cleared by
		 * endReceivingFile or discardFile; the assertions at the start of each method check this
		 * state.
		 */
		final File mDestinationBaseDir;
		File mTempFile = null;
		File mDestinationFile = null;
		BufferedOutputStream mFileOutputStream = null;

		public FileSystemFileReceiver(File destinationDir) {
			mDestinationBaseDir = destinationDir;
		}

		public boolean foundDirectory(String relativePath) {
			// A directory entry may only arrive between files, never while one is open.
			Assertions.assertTrue(mTempFile == null);
			Assertions.assertTrue(mDestinationFile == null);
			Assertions.assertTrue(mFileOutputStream == null);

			// Create the directory if it doesn't exist
			File destinationDirectory = new File(mDestinationBaseDir, relativePath);
			// The containment check runs before mkdirs, so an entry such as "../x" creates nothing
			// outside the base.
			if (!isInsideDestinationBaseDir(destinationDirectory)) {
				Log.error("Entry is outside of destination directory: " + relativePath);
				return false;
			}
			if (!destinationDirectory.exists() && !destinationDirectory.mkdirs()) {
				Log.error("Couldn't create destination directory for file: " + destinationDirectory);
				return false;
			}
			return true;
		}

		public boolean beginReceivingFile(String relativePath) {
			// Same state rule as for directories: the previous file must have been ended or
			// discarded.
			Assertions.assertTrue(mTempFile == null);
			Assertions.assertTrue(mDestinationFile == null);
			Assertions.assertTrue(mFileOutputStream == null);

			// Write to a temp file next to the destination and rename it when done, so that a failure
			// in the middle of extracting a file doesn't leave a broken file at the destination.
			mDestinationFile = new File(mDestinationBaseDir, relativePath);
			if (!isInsideDestinationBaseDir(mDestinationFile)) {
				Log.error("Entry is outside of destination directory: " + relativePath);
				return false;
			}
			File destinationDir = mDestinationFile.getParentFile();
			if (!createDirectoriesIfNeeded(destinationDir)) {
				Log.error("Could not create directory: " + destinationDir.getAbsolutePath());
				return false;
			}

			try {
				// With a null suffix, createTempFile uses ".tmp" and adds a unique part after the
				// "name-" prefix. Creating the file in the target's own directory keeps the later
				// rename within that directory.
				mTempFile = File.createTempFile(mDestinationFile.getName() + "-", null, destinationDir);
				mFileOutputStream = new BufferedOutputStream(new FileOutputStream(mTempFile), BUFFER_MAX);
			}
			catch (IOException e) {
				Log.error("Couldn't create temp file", e);
				return false;
			}

			return true;
		}

		public boolean takeEphemeralFileData(byte[] buffer, int byteOffset, int byteCount) {
			// beginReceivingFile must have succeeded before any data arrives.
			Assertions.assertTrue(mFileOutputStream != null);

			try {
				// A failed write closes the stream, deletes the temp file and clears the fields.
				mFileOutputStream.write(buffer, byteOffset, byteCount);
			}
			catch (IOException e) {
				Log.error("Couldn't create write data to file", e);
				discardFile();
				return false;
			}
			return true;
		}

		public boolean endReceivingFile() {
			Assertions.assertTrue(mFileOutputStream != null);
			Assertions.assertTrue(mDestinationFile != null);

			// The stream is closed before the rename so that buffered bytes are flushed into the
			// temp file first; a failed flush leaves a truncated temp file, which is deleted. The
			// old destination is deleted because renameTo can fail when the target already exists.
			try {
				mFileOutputStream.close();
			} catch (IOException e) {
				Log.error("Couldn't finish writing " + mTempFile, e);
				discardFile();
				return false;
			}
			mDestinationFile.delete();

			// The fields are cleared before the rename, so even when the rename fails the receiver
			// is ready for the next file; in that case the temp file stays on disk under its temp
			// name.
			File oldTempFile = mTempFile;
			File oldDestinationFile = mDestinationFile;

			mTempFile = null;
			mDestinationFile = null;
			mFileOutputStream = null;

			if (oldTempFile != null) {
				if (!oldTempFile.renameTo(oldDestinationFile)) {
					Log.error("failed to rename " + oldTempFile + " -> " + oldDestinationFile + ", exiting extractInternal");
					return false;
				}
			}

			return true;
		}

		// Drops the file being received after a failed write: its stream is closed, its temp file
		// deleted and the fields cleared for the next entry.
		private void discardFile() {
			IOUtils.closeQuietly(mFileOutputStream);
			mTempFile.delete();
			mTempFile = null;
			mDestinationFile = null;
			mFileOutputStream = null;
		}

		public boolean prepareReceiving() {
			// A base path that exists as a plain file fails; a missing one is created along with
			// its parents.
			if (mDestinationBaseDir.exists() && mDestinationBaseDir.isFile()) {
				Log.error("Cannot extract to destination - path exists and is a file: " + mDestinationBaseDir);
				return false;
			}

			if (!mDestinationBaseDir.exists() && !mDestinationBaseDir.mkdirs()) {
				Log.error("Couldn't create destination directory at " + mDestinationBaseDir);
				return false;
			}

			Log.debug("Extracting to " + mDestinationBaseDir);
			return true;
		}

		private static boolean createDirectoriesIfNeeded(File dir) {
			return dir.exists() || dir.mkdirs();
		}

		// Rejects entry paths that resolve outside the destination directory (e.g. via "..")
		private boolean isInsideDestinationBaseDir(File file) {
			try {
				// Both paths get a trailing separator, so a sibling such as "/data/out2/" does not
				// pass as inside "/data/out/", while the base itself does. Canonical paths resolve
				// ".." segments before the comparison.
				String basePath = mDestinationBaseDir.getCanonicalPath() + File.separator;
				return (file.getCanonicalPath() + File.separator).startsWith(basePath);
			} catch (IOException e) {
				Log.error("Couldn't resolve path: " + file, e);
				return false;
			}
		}
	}

	// Listener
	////////////////////////////////////////////////////////////////////////////////

	public static abstract class Listener {
		public void onStart() {}
		public boolean shouldExtractFile(String relativePath, long size) { return true; }
		public void onExtractedFile(String relativePath) {}
		public void onComplete(Extractor extractor, boolean success) {}
	}

	/**
	 * Each notify method copies this field into a local first, so the null check and the call see
	 * the same object.
	 */
	private Listener mListener;

	public void setListener(Listener listener) {
		mListener = listener;
	}

	// Extract
	////////////////////////////////////////////////////////////////////////////////

	public boolean extract(File zipFile, File destinationDir) {
		// The FileInputStream is closed here too, as extractInternal closes it only after
		// prepareReceiving succeeds.
		try (FileInputStream inputStream = new FileInputStream(zipFile)) {
			return extract(inputStream, destinationDir);
		} catch (IOException ioe) {
			Log.error(ioe);
			return false;
		}
	}

	public boolean extract(InputStream inputStream, File destinationDir) {
		return extract(inputStream, new FileSystemFileReceiver(destinationDir));
	}

	public boolean extract(InputStream inputStream, FileReceiver fileReceiver) {
		// onStart and onComplete bracket every run, including one that fails in prepareReceiving.
		notifyListenerOnStart();
		boolean result = extractInternal(inputStream, fileReceiver);
		notifyListenerOnComplete(this, result);
		return result;
	}

	private boolean extractInternal(InputStream inputStream, FileReceiver fileReceiver) {
		// On this early return getCompressedStream is never called, so the stream is not wrapped
		// or closed here.
		if (!fileReceiver.prepareReceiving()) {
			return false;
		}

		CompressedInputStream compressedInputStream = getCompressedStream(inputStream);
		try {
			// One buffer is reused for every file in the archive.
			byte[] buffer = new byte[BUFFER_MAX];

			while (true) {
				// Get the next entry. If we get null then we're done.
				CompressedEntry entry = compressedInputStream.getNextEntry();
				if (entry == null) {
					Log.verbose("no more entries in stream");
					break;
				}

				// The raw entry path goes to the receiver unchanged; any containment check is the
				// receiver's job, as FileSystemFileReceiver does.
				String destinationFilename = entry.getRelativePath();

				if (entry.isDirectory()) {
					if (!fileReceiver.foundDirectory(destinationFilename)) {
						return false;
					}
				}
				else {
					// The data of a skipped file is not read in this loop; only directories ignore
					// the listener.
					if (!shouldExtractFileEntry(entry)) {
						Log.debug("Skipping file '" + entry.getRelativePath() + "'.");
						continue;
					}

					Log.debug("Extracting file '" + entry.getRelativePath() + "'.");

					// Extract the file, notify the listener
					if (!fileReceiver.beginReceivingFile(destinationFilename)) {
						return false;
					}
					// Each chunk holds bytesRead bytes, which may be fewer than 8192, and a
					// zero-length read simply loops again.
					for (int bytesRead = 0; ((bytesRead = compressedInputStream.read(buffer, 0, buffer.length)) != -1);) {
						if (!fileReceiver.takeEphemeralFileData(buffer, 0, bytesRead)) {
							return false;
						}
					}
					if (!fileReceiver.endReceivingFile()) {
						return false;
					}
					// The listener hears only about files, and only after endReceivingFile has
					// succeeded.
					notifyListenerOnExtractedFile(destinationFilename);
				}
			}
		} catch (IOException e) {
			// An IOException from getNextEntry or read ends the whole extraction with failure.
			Log.error("Extract failed: " + e.getMessage(), e);
			return false;
		} finally {
			// Runs on every exit path, including the early returns inside the loop.
			IOUtils.closeQuietly(compressedInputStream);
		}

		return true;
	}

	/**
	 * The subclass chooses the archive format by wrapping the raw stream here.
	 */
	public abstract CompressedInputStream getCompressedStream(InputStream inputStream);

	// Listener callbacks
	////////////////////////////////////////////////////////////////////////////////

	private void notifyListenerOnStart() {
		Listener listener = mListener;
		if (listener != null) {
			listener.onStart();
		}
	}

	private boolean shouldExtractFileEntry(CompressedEntry entry) {
		Listener listener = mListener;
		// With no listener set, every file is extracted.
		return (listener != null) ? listener.shouldExtractFile(entry.getRelativePath(), entry.getSize()) : true;
	}

	private void notifyListenerOnExtractedFile(String relativePath) {
		Listener listener = mListener;
		if (listener != null) {
			listener.onExtractedFile(relativePath);
		}
	}

	private void notifyListenerOnComplete(Extractor extractor, boolean result) {
		Listener listener = mListener;
		if (listener != null) {
			listener.onComplete(extractor, result);
		}
	}
}
