package com.bribeno.signage.webview

import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile

/**
 * Streams exactly [length] bytes of [file] starting at byte [start], for HTTP range responses.
 * Ends early only if the file is shorter than the window.
 */
class BoundedRandomAccessStream(
    file: File,
    start: Long,
    length: Long,
) : InputStream() {
    private val raf = RandomAccessFile(file, "r").apply { seek(start) }
    private var remaining = length.coerceAtLeast(0L)

    override fun read(): Int {
        if (remaining <= 0L) return -1
        val b = raf.read()
        if (b < 0) {
            remaining = 0L
        } else {
            remaining--
        }
        return b
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (off < 0 || len < 0 || len > b.size - off) throw IndexOutOfBoundsException()
        if (len == 0) return 0
        if (remaining <= 0L) return -1
        val n = raf.read(b, off, minOf(len.toLong(), remaining).toInt())
        if (n < 0) {
            remaining = 0L
        } else {
            remaining -= n
        }
        return n
    }

    override fun available(): Int =
        minOf(remaining, (raf.length() - raf.filePointer).coerceAtLeast(0L), Int.MAX_VALUE.toLong()).toInt()

    override fun close() {
        remaining = 0L
        raf.close()
    }
}
