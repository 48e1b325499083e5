/*
 * Lets a reader open a stream before its content exists, and supplies that content later as an
 * in-memory byte array or a file on disk. Each read waits on a one-shot latch while no source is
 * set, for up to 60 seconds, and then reads from a buffered stream over the most recently set
 * source. If no source arrives in time, reads return -1 as end of stream. Close marks the stream
 * closed, so a file delivered afterwards is not opened.
 */
package fi.selbenix.maggio.library.news.asset

import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class BlockingFileInputStream : InputStream() {
    /**
     * It starts at a count of one, so the first source to arrive releases every waiting reader at
     * once, and later sources find it already at zero.
     */
    private val latch: CountDownLatch = CountDownLatch(1)
    private var bufferedInputStream: BufferedInputStream? = null
    private var closed = false

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (bufferedInputStream == null) {
            // The boolean from await is ignored, so after 60 seconds with no source the read below
            // falls through to -1.
            latch.await(60L, TimeUnit.SECONDS)
        }
        return bufferedInputStream?.read(b, off, len) ?: -1
    }

    override fun read(): Int {
        if (bufferedInputStream == null) {
            latch.await(60L, TimeUnit.SECONDS)
        }
        return bufferedInputStream?.read() ?: -1
    }

    override fun read(b: ByteArray): Int {
        if (bufferedInputStream == null) {
            latch.await(60L, TimeUnit.SECONDS)
        }
        return bufferedInputStream?.read(b) ?: -1
    }

    fun bytesAreInMemory(array: ByteArray) {
        val byteArrayInputStream = ByteArrayInputStream(array)
        bufferedInputStream = BufferedInputStream(byteArrayInputStream)

        if (latch.count > 0) {
            latch.countDown()
        }
    }

    @Synchronized
    override fun close() {
        closed = true
        super.close()
        bufferedInputStream?.close()
    }

    /** A file that arrives after close is not opened; one that replaces an earlier file closes it. */
    @Synchronized
    fun fileIsOnDisk(file: File) {
        if (closed) return
        bufferedInputStream?.close()
        val fileInputStream = FileInputStream(file)
        bufferedInputStream = BufferedInputStream(fileInputStream)

        if (latch.count > 0) {
            latch.countDown()
        }
    }
}
