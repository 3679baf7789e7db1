/* Stand-in for media3's ExtractorInput: a byte stream that can be peeked ahead, read and skipped. */
package androidx.media3.extractor

import java.io.EOFException

interface ExtractorInput {
    val position: Long

    /** Peeks [length] bytes; false when the input ends first and [allowEndOfInput] is set. */
    @Throws(EOFException::class)
    fun peekFully(target: ByteArray, offset: Int, length: Int, allowEndOfInput: Boolean): Boolean

    fun resetPeekPosition()

    @Throws(EOFException::class)
    fun readFully(target: ByteArray, offset: Int, length: Int)

    @Throws(EOFException::class)
    fun skipFully(length: Int)
}
